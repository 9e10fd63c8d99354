package com.jalrorel.sdk.google;

/**
 * Standard Base64, as the purchase verification request carries it.
 */
public class Base64 {

	public static String encode(byte[] data) {
		// Uses '=' padding and no line breaks, unlike MIME Base64.
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
