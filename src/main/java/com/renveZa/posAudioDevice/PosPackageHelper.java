/*
 * Reads the fields at fixed offsets of one package and checks it; wrap uses the same offsets and
 * checkByte, so the builder and the reader agree. Set the raw array before using any getter:
 * isQualified handles null or a wrong length, but the getters read the array directly and throw.
 */
package com.renveZa.posAudioDevice;

import com.renveZa.audioDevice.AudioDevice;

import java.nio.ByteBuffer;

/**
 * 解析一个 AudioDevice.ENTIRE_PACKAGE_LEN 字节的数据包:
 * 命令码, 总包数, 本包序号(从1起), 核心数据长度, 核心数据(补零), 最后一个字节为前面所有字节的异或校验
 */
public class PosPackageHelper {
	public static final int CMD_INDEX = 0;
	public static final int ENTIRE_GROUP_INDEX = 1;
	public static final int CURRENT_GROUP_INDEX = 2;
	public static final int CORE_DATA_LENGTH_INDEX = 3;
	public static final int CORE_DATA_INDEX = 4;
	public static final int CHECK_INDEX = AudioDevice.ENTIRE_PACKAGE_LEN - 1;
	/**
	 * This equals ENTIRE_PACKAGE_LEN - 5: one byte each for command, count, number, length and
	 * check.
	 */
	public static final int MAX_CORE_DATA_LEN = CHECK_INDEX - CORE_DATA_INDEX;

	private byte[] rawPackageData = null;

	public PosPackageHelper() {
	}

	public PosPackageHelper(byte[] rawPackageData) {
		setRawPackageData(rawPackageData);
	}

	public void setRawPackageData(byte[] rawPackageData) {
		this.rawPackageData = rawPackageData;
	}

	public static byte checkByte(byte[] data, int offset) {
		byte check = 0;
		// XORs the CHECK_INDEX bytes that come before the check byte of the package starting at
		// offset; for example, bytes 01 02 03 followed by zeros give 00.
		for (int i = offset; i < offset + CHECK_INDEX; i++) {
			check ^= data[i];
		}
		return check;
	}

	/**
	 * 长度正确且校验字节相符
	 */
	public boolean isQualified() {
		return rawPackageData != null && rawPackageData.length == AudioDevice.ENTIRE_PACKAGE_LEN
				&& checkByte(rawPackageData, 0) == rawPackageData[CHECK_INDEX];
	}

	public int getCommandCode() {
		// The byte is sign-extended, so codes 0x80 and above come back negative.
		return rawPackageData[CMD_INDEX];
	}

	/**
	 * 设备要求手机重发
	 */
	public boolean isRequireResend() {
		return getCommandCode() == AudioDevice.CMD_RESEND;
	}

	public byte getEntireGroupNumber() {
		return rawPackageData[ENTIRE_GROUP_INDEX];
	}

	public byte getCurrentGroupId() {
		return rawPackageData[CURRENT_GROUP_INDEX];
	}

	public int getCoreDataLength() {
		return rawPackageData[CORE_DATA_LENGTH_INDEX];
	}

	/**
	 * 把核心数据放进 buffer
	 * 
	 * @return 核心数据的长度, 长度不可能或 buffer 放不下时为负数
	 */
	public int getCoreData(ByteBuffer buffer) {
		int len = getCoreDataLength();
		// A length byte of 0xC8 reads as -56 and gives -1; whenever -1 is returned the buffer is
		// left unchanged.
		if (len < 0 || len > MAX_CORE_DATA_LEN || len > buffer.remaining()) {
			return -1;
		}
		// put advances the buffer's position by len, so successive packages are appended.
		buffer.put(rawPackageData, CORE_DATA_INDEX, len);
		return len;
	}
}
