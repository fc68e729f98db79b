/*
 * Part of the publishing-portal stand-in (stubs/portal): writes the portal certificate (certificat.aveapp) the app reads
 * with CertificateParser, for the stand-in on 127.0.0.1:<port>, with the keys and bundle id of stubs/portal/data/portal.json.
 * It holds no licence (the app stays in its demo mode). Each value is Base64(AES-256-ECB), as ConnectionHelper decodes it.
 *   java ... portal.PortalCertificate <port> <out file> [data dir]
 * The default certificate (src/main/resources/com/ralvavan/dp/connection/resources/certificat.aveapp) is made with port 8077.
 */
package portal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PortalCertificate {

	/** The key ConnectionHelper decodes certificate values with (its COMMON, zero-filled to 32 bytes). */
	private static final byte[] KEY = Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII), 32);

	private PortalCertificate() {
	}

	public static void main(String[] args) throws Exception {
		write(new File(args[1]), Integer.parseInt(args[0]), new File(args.length > 2 ? args[2] : PortalServer.DEFAULT_DATA_DIR));
	}

	/** Writes the certificate for the stand-in listening on 127.0.0.1:port, with the application of dataDir/portal.json. */
	public static File write(File out, int port, File dataDir) throws Exception {
		JsonObject app;
		try (Reader reader = new FileReader(new File(dataDir, "portal.json"), StandardCharsets.UTF_8)) {
			app = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("application");
		}
		String base = "http://127.0.0.1:" + port + "/";
		String xml = "<!-- Portal certificate for the portal stand-in on 127.0.0.1:" + port + ", written by stubs/portal PortalCertificate -->\n"
				+ "<certificate>\n"
				+ element("accessCoreUrl", base + "applicationController.php")
				+ element("accessMediaUrl", base + "media/")
				+ element("accessPortalUrl", base + "wsapi/KyashuDownload.php")
				+ element("applicationKey", app.get("applicationKey").getAsString())
				+ element("serverKey", app.get("serverKey").getAsString())
				+ "  <applications>\n    <application>\n"
				+ "    " + element("bundleId", app.get("bundleId").getAsString())
				+ "    " + element("name", app.get("name").getAsString())
				+ "      <licences/>\n    </application>\n  </applications>\n</certificate>\n";
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		Files.write(out.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return out;
	}

	private static String element(String name, String value) throws Exception {
		byte[] plain = value.getBytes(StandardCharsets.UTF_8);
		plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return "  <" + name + ">" + Base64.getEncoder().encodeToString(cipher.doFinal(plain)) + "</" + name + ">\n";
	}
}
