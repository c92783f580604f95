/*
 * Stateless hex conversions and an array copy; the two hex methods undo each other for even-length
 * input.
 */
package com.renveZa.audioDevice;

import java.util.Arrays;

public class Utils {
	// 最近一次开始播放或录音的时间
	public static long oldTime = 0;

	public static String bytesToHexString(byte[] src) {
		StringBuilder s = new StringBuilder();
		for (byte b : src) {
			// A Byte is formatted as eight unsigned bits, so -1 prints as ff.
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	public static byte[] parseHexBytesFromHexString(String hex) {
		// An odd length drops the last character; a pair that is not hex throws
		// NumberFormatException.
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	/**
	 * 复制数组, 长出的部分补零
	 */
	public static short[] copyOf(short[] src, int newLength) {
		return Arrays.copyOf(src, newLength);
	}
}
