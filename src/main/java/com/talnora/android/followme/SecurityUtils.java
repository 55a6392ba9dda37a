package com.talnora.android.followme;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Lowercase hex MD5 of the UTF-8 bytes: the format of registrants.serverId. */
	public static String md5(String text) {
		StringBuilder hex = new StringBuilder(32);
		for (byte b : digest("MD5", text)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** SHA-256 of the UTF-8 bytes. */
	public static byte[] SHAHash(String text) {
		return digest("SHA-256", text);
	}

	/**
	 * The show server encrypts each registrant's data with AES/ECB/PKCS5Padding under the first
	 * 16 bytes of SHAHash(abbreviation + badgeId) (AES-128); this reverses it.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher.doFinal(data);
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
