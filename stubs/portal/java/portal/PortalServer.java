/*
 * Stand-in for the publishing portal the app talks to (applicationController.php, media/image URLs, issue package
 * downloads), on the JDK's com.sun.net.httpserver, bound to 127.0.0.1. The requests and their logic are in Portal.java,
 * its data in stubs/portal/data (portal.json, covers/, issues/<issueId>/ zipped on request as the package).
 *
 * Start (port on the command line, 8077 by default, which the certificate in src/main/resources points at):
 *   mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=portal.PortalServer -Dexec.arguments=8077
 * (exec.arguments, not exec.args: exec.args would also replace the arguments of the pom's aapt and gcc exec steps).
 *
 * In a test (in-process, on a free port), then point ConnectionHelper at it with a certificate made for that port:
 *   PortalServer server = PortalServer.start(0);
 *   File cert = PortalCertificate.write(new File(dir, "certificat.aveapp"), server.getPort(), new File(PortalServer.DEFAULT_DATA_DIR));
 *   ConnectionHelper.getInstance(context).initialize(cert.getPath(), listener);   // the same call TestActivity makes
 * (the constructor first initializes from the classpath certificate, port 8077, in the background: call initialize(path, ...)
 * once isInitialized() is true, or the classpath one may land last). server.setUnavailable(true) makes the portal answer
 * HTTP 503 (server-unavailable path, ping included) until set back; server.stop() ends it.
 *
 * Wire: POST body "&k=v..." unencoded; data = b64(json{crypt, crypted, envKey}) opened with
 * dpconnect.ProtocolCipher and the keys of portal.json; answer {"result":{"status","message"},"data":{"crypt","seal":{"crypted","envKey"}}}.
 * Status codes: ConnectionError.ConnectionErrorType.getConnectionError(). Keys of the objects it sends:
 *   title    {id, name, description, type, periodicity, creationDate (epoch s, text), enable, products: [{"product": {...}}]}
 *   category {id, name, parentId?}
 *   issue    as IssueInfo reads it; titleBundleId = the title id; resources.coverId = the issue id
 *   product  {id, object (store SKU), label, type, typeOfIssue, interval, kind ("subscription")}; a subscription family
 *            (no SKU, no interval) also has subscriptions: [{"product": {...}}]
 * Simple query entries (TitleQuery.toHashMap()): titleId (or id), beginDate / endDate (epoch s, optional), limit (optional).
 * A store receipt (issue/add, title/subscribe, purchase/restore) is accepted when its "receipt" text is the store's purchase
 * JSON whose productId is the sku or the product's object (and packageName, if given, the app's); the signature
 * can't be checked here (no store key). A tester account may add a priced issue without receipt (KioskKitController's
 * tester bypass). Accounts in portal.json: okur@bihaber.test / okur1234, editor@bihaber.test / editor1234 (tester).
 * Voucher: HEDIYE-EKONOMI (issue ekonomi-002, once).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PortalServer {

	public static final String DEFAULT_DATA_DIR = "stubs/portal/data";
	public static final int DEFAULT_PORT = 8077;

	private final HttpServer _server;
	private final Portal _portal;
	private volatile boolean _unavailable;

	private PortalServer(int port, File dataDir) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		_portal = new Portal(dataDir, "http://127.0.0.1:" + _server.getAddress().getPort() + "/");
		_server.createContext("/applicationController.php", exchange -> handle(exchange, true));
		_server.createContext("/", exchange -> handle(exchange, false));
	}

	public static PortalServer start(int port) throws IOException {
		return start(port, new File(DEFAULT_DATA_DIR));
	}

	/** Starts the portal on 127.0.0.1:port (0: a free port) with the data of dataDir. */
	public static PortalServer start(int port, File dataDir) throws IOException {
		PortalServer server = new PortalServer(port, dataDir);
		server._server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR));
		System.out.println("Portal stand-in on " + server._portal.getBaseUrl());
		Thread.currentThread().join();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public Portal getPortal() {
		return _portal;
	}

	/** true: every request to the portal endpoint answers HTTP 503 until set back to false. */
	public void setUnavailable(boolean unavailable) {
		_unavailable = unavailable;
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange, boolean api) throws IOException {
		try {
			int code = 200;
			String type = "application/json; charset=utf-8";
			byte[] body;
			if (api && _unavailable) {
				code = 503;
				body = "Service Unavailable".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (api) {
				body = _portal.answer(parseForm(readAll(exchange.getRequestBody()))).getBytes(StandardCharsets.UTF_8);
			} else {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getRawQuery();
				body = _portal.file(path, parseForm(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8)));
				type = path.endsWith(".zave") ? "application/zip" : "image/png";
				if (body == null) {
					code = 404;
					body = new byte[0];
				}
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** Splits "&k=v&k2=v2" at '&' and the first '=', with no URL-decoding (HTTPRequest sends the values as they are). */
	static Map<String, String> parseForm(byte[] raw) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
			int equal = pair.indexOf('=');
			if (equal > 0) {
				fields.put(pair.substring(0, equal), pair.substring(equal + 1));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
