/*
 * Hex-encodes the SHA-1 digest of a string's UTF-8 bytes. The static method creates a new instance
 * on each call.
 */
package com.solvatro.iznote.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要，结果为 40 位小写十六进制文本（UTF-8 编码后计算）。密码以其摘要发送。
 */
public class SHA1 {

	public String Digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking with 0xff turns negative bytes into 0-255 and %02x pads to two chars, so
				// the byte 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String SHA1Digest(String text) {
		return new SHA1().Digest(text);
	}
}
