/*
 * open and close return int codes; send returns the answer as a ReadResult.
 */
package com.renveZa.audioDevice;

/**
 * 一个可以打开、关闭并发送数据包的设备
 */
public interface Device {
	int open();

	int close();

	ReadResult send(byte[] buffer);
}
