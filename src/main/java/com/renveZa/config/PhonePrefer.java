/*
 * Holds one phone's wave lengths, thresholds and frame sizes as public fields, defaulting to the
 * values the default phone uses. getCommandToMCU packs four of them into the hex settings string
 * for the device chip.
 */
package com.renveZa.config;

/**
 * 一种手机的音频适配参数
 */
public class PhonePrefer {
	public enum RecordPositon {
		UP, MIDDLE, DOWN
	}

	/**
	 * Read when each PhonePrefer is constructed, so changing it affects only objects made
	 * afterwards.
	 */
	public static RecordPositon defaultRecordPosition = RecordPositon.UP;

	public String phoneName = "default";
	public RecordPositon recordPosition = defaultRecordPosition;
	public boolean doWaitUtilRecordBegan = false;
	public boolean advanceRecord = false;
	public int recordBufferVolume = 2;
	public boolean isNeedConverseAnalasisWave = false;
	public boolean isNeedConverseOutputWave = false;
	public int headOneNumber = 8;
	public int tailOneNumber = 4;
	public int analysisAlgorithmId = 0;
	// 44100Hz 下一个"1"约10个采样点(4.4kHz), 一个"0"约22个采样点(2kHz)
	public int minSampleNumOfWavOne = 6;
	public int maxSampleNumOfWavOne = 14;
	public int minSampleNumOfWavZero = 16;
	public int maxSampleNumOfWavZero = 28;
	public int minThresholdValueOfTopWave = 3000;
	public int maxThresholdValueOfBottomWave = -3000;
	// 0 表示音量开到最大
	public int minVoiceVolume = 0;
	public int valueIfOnlyHalfWave = 0;
	public int outputNumberOfZero = 20;
	public boolean isNotNeedCalcInflectionPoint = false;

	/**
	 * 发给设备芯片的设置: 头部"1"的个数, 尾部"1"的个数, "1"和"0"的采样点数, 各占一个字节
	 */
	public String getCommandToMCU() {
		// With the defaults this gives 8 as 08, 4 as 04, (6+14)/2 = 10 as 0a and (16+28)/2 = 22 as
		// 16, so "08040a16"; a field above 255 prints three or more digits and shifts every later
		// field.
		return String.format("%02x%02x%02x%02x", headOneNumber, tailOneNumber,
				(minSampleNumOfWavOne + maxSampleNumOfWavOne) / 2,
				(minSampleNumOfWavZero + maxSampleNumOfWavZero) / 2);
	}
}
