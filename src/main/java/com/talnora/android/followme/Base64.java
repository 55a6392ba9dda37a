package com.talnora.android.followme;

import java.io.ByteArrayOutputStream;

/** Base64 with the standard alphabet (RFC 4648); whitespace such as line breaks is skipped. */
public class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String s) throws Base64DecoderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int buffer = 0, bits = 0, padding = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) continue;
			if (c == '=') {
				padding++;
				continue;
			}
			int value = ALPHABET.indexOf(c);
			if (value < 0 || padding > 0) {
				throw new Base64DecoderException("Invalid Base64 character '" + c + "' at " + i);
			}
			buffer = (buffer << 6) | value;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xff);
			}
		}
		// One character of a quantum alone carries no whole byte.
		if (bits == 6 || padding > 2) {
			throw new Base64DecoderException("Truncated Base64 input");
		}
		return out.toByteArray();
	}
}
