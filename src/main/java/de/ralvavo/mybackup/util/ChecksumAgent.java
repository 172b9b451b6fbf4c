/*
 * Hex digests of a byte array: each public method names an algorithm for digest, which writes each
 * byte as two lowercase hex digits, and logs and returns "" if the algorithm is unavailable.
 */
package de.ralvavo.mybackup.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of a backup entry's bytes, as lowercase hex, for the lines of Checksums.txt.
 */
public class ChecksumAgent {
	public static String md5sum(byte[] data) {
		return digest("MD5", data);
	}

	public static String sha1sum(byte[] data) {
		return digest("SHA-1", data);
	}

	public static String sha256sum(byte[] data) {
		return digest("SHA-256", data);
	}

	private static String digest(String algorithm, byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				// Formatter treats a negative Byte as unsigned, so -1 becomes "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.crit(e);
			return "";
		}
	}
}
