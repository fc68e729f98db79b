/*
 * Stand-in for the protocol cipher of the missing native library libdpconnect (loaded by ConnectionHelper).
 * stubs/native/dpconnect.c hands both JNI calls over to this class; the portal stand-in (stubs/portal) uses it too.
 *
 * Scheme (an envelope): kek = SHA-256(serverKey + "\n" + applicationKey); a random 256-bit content key seals the
 * UTF-8 data with AES-GCM under a random 12-byte nonce; the content key itself is sealed with AES-GCM under kek.
 *   cyphered = AES-GCM(contentKey, nonce, data)
 *   crypted  = nonce
 *   envKey   = keyNonce (12 bytes) + AES-GCM(kek, keyNonce, contentKey)
 */
package dpconnect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProtocolCipher {

	private static final int NONCE = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private ProtocolCipher() {
	}

	/** Seals data; returns {cyphered, crypted, envKey}. */
	public static Object[] seal(String serverKey, String applicationKey, String data) {
		try {
			byte[] contentKey = random(32);
			byte[] nonce = random(NONCE);
			byte[] keyNonce = random(NONCE);
			byte[] cyphered = gcm(Cipher.ENCRYPT_MODE, contentKey, nonce, data.getBytes(StandardCharsets.UTF_8));
			byte[] sealedKey = gcm(Cipher.ENCRYPT_MODE, kek(serverKey, applicationKey), keyNonce, contentKey);
			byte[] envKey = new byte[NONCE + sealedKey.length];
			System.arraycopy(keyNonce, 0, envKey, 0, NONCE);
			System.arraycopy(sealedKey, 0, envKey, NONCE, sealedKey.length);
			return new Object[] {cyphered, nonce, envKey};
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens what seal made with the same keys; null when keys or data don't match. */
	public static String open(String serverKey, String applicationKey, byte[] cyphered, byte[] crypted, byte[] envKey) {
		try {
			byte[] contentKey = gcm(Cipher.DECRYPT_MODE, kek(serverKey, applicationKey), Arrays.copyOf(envKey, NONCE),
					Arrays.copyOfRange(envKey, NONCE, envKey.length));
			return new String(gcm(Cipher.DECRYPT_MODE, contentKey, crypted, cyphered), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] kek(String serverKey, String applicationKey) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest((serverKey + "\n" + applicationKey).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return cipher.doFinal(input);
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
