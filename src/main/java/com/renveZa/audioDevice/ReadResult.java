/*
 * A mutable holder; the parser pairs every failure flag with null data.
 */
package com.renveZa.audioDevice;

/**
 * 一次读取的结果: flag 为 AudioDevice 的返回码, data 为读到的数据
 */
public class ReadResult {
	public int flag;
	public byte[] data;

	public ReadResult(int flag, byte[] data) {
		this.flag = flag;
		this.data = data;
	}
}
