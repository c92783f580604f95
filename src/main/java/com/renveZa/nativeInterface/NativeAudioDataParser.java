/*
 * Turns bytes into a sine-wave PCM signal and decodes such a signal back into one package. The
 * wave and frame settings sit in static fields that setAdapterParams fills, and the logging
 * settings in fields that setLogSavePath and setLogcat fill; generation and decoding read them on
 * every call. Recorded chunks move one way: addAudioData queues copies under the audioData lock,
 * startAnalysis waits on that lock and consumes them, and stopAnalysis or clearAudioData discard
 * what remains. wrap builds the packages that PosPackageHelper reads.
 */
package com.renveZa.nativeInterface;

import android.util.Log;

import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.audioDevice.ReadResult;
import com.renveZa.logs.O;
import com.renveZa.posAudioDevice.PosPackageHelper;

import java.util.LinkedList;

/**
 * 音频线路编码: 每一位是一个完整的正弦波, "1"比"0"短. 一帧依次为 outputNumberOfZero 个"0",
 * headOneNumber 个"1", 一个标志开始的"0", 各字节的位(高位在前), 最后 tailOneNumber 个"1".
 * 解析时以波形上升越过上阈值的点为一个波的开始, 两点间的采样点数决定是"1"还是"0".
 */
public class NativeAudioDataParser {
	private static final String TAG = "NativeAudioDataParser";
	/**
	 * Peak of each sine wave, well inside the short range of ±32767.
	 */
	private static final int AMPLITUDE = 20000;
	/**
	 * Used only for the millisecond figure in the log; wave lengths are counted in samples.
	 */
	private static final int FREQUENCY = 44100;

	private static boolean isNeedConverseAnalasisWave, isNeedConverseOutputWave;
	private static int headOneNumber, tailOneNumber, outputNumberOfZero;
	private static int minSampleNumOfWavOne, maxSampleNumOfWavOne;
	private static int minSampleNumOfWavZero, maxSampleNumOfWavZero;
	private static int minThresholdValueOfTopWave, maxThresholdValueOfBottomWave;

	private static String logSavePath = null;
	private static boolean isPrint = false, isWriteToFile = false;

	// 录音线程加入, 解析线程取出的采样点
	private static final LinkedList<short[]> audioData = new LinkedList<short[]>();
	private static boolean isStopped = false;

	/**
	 * Until the first call every stored count and threshold is 0 and both inversions are off.
	 * These are plain static writes, so call this before generation or analysis starts on another
	 * thread.
	 */
	public static void setAdapterParams(String phoneName, boolean isNeedConverseAnalasisWave,
			boolean isNeedConverseOutputWave, int headOneNumber, int tailOneNumber,
			int analysisAlgorithmId, int minSampleNumOfWavOne, int minSampleNumOfWavZero,
			int minThresholdValueOfTopWave, int maxThresholdValueOfBottomWave, int minVoiceVolume,
			int valueIfOnlyHalfWave, int outputNumberOfZero, boolean isNotNeedCalcInflectionPoint,
			int maxSampleNumOfWavOne, int maxSampleNumOfWavZero) {
		NativeAudioDataParser.isNeedConverseAnalasisWave = isNeedConverseAnalasisWave;
		NativeAudioDataParser.isNeedConverseOutputWave = isNeedConverseOutputWave;
		NativeAudioDataParser.headOneNumber = headOneNumber;
		NativeAudioDataParser.tailOneNumber = tailOneNumber;
		NativeAudioDataParser.minSampleNumOfWavOne = minSampleNumOfWavOne;
		NativeAudioDataParser.minSampleNumOfWavZero = minSampleNumOfWavZero;
		NativeAudioDataParser.minThresholdValueOfTopWave = minThresholdValueOfTopWave;
		NativeAudioDataParser.maxThresholdValueOfBottomWave = maxThresholdValueOfBottomWave;
		NativeAudioDataParser.outputNumberOfZero = outputNumberOfZero;
		NativeAudioDataParser.maxSampleNumOfWavOne = maxSampleNumOfWavOne;
		NativeAudioDataParser.maxSampleNumOfWavZero = maxSampleNumOfWavZero;
		log("params of " + phoneName + " applied");
	}

	public static void setLogSavePath(String path) {
		logSavePath = path;
	}

	public static void setLogcat(boolean isPrint, boolean isWriteToFile) {
		NativeAudioDataParser.isPrint = isPrint;
		NativeAudioDataParser.isWriteToFile = isWriteToFile;
	}

	private static void log(String msg) {
		if (isPrint) {
			Log.d(TAG, msg);
		}
		if (isWriteToFile) {
			O.writeLine(logSavePath, TAG + ".log", msg);
		}
	}

	/**
	 * 把数据切成若干个包, 首尾相接. 没有数据时为一个序号为 0/0、长度为 0 的包
	 */
	public static byte[] wrap(byte[] src, int len, int cmd) {
		// Ceiling division with a floor of one: len 0 gives one package, len MAX_CORE_DATA_LEN
		// gives one, and MAX_CORE_DATA_LEN + 1 gives two, the second carrying a single byte.
		int count = Math.max(1, (len + PosPackageHelper.MAX_CORE_DATA_LEN - 1)
				/ PosPackageHelper.MAX_CORE_DATA_LEN);
		byte[] data = new byte[count * AudioDevice.ENTIRE_PACKAGE_LEN];
		for (int i = 0; i < count; i++) {
			int offset = i * AudioDevice.ENTIRE_PACKAGE_LEN;
			data[offset + PosPackageHelper.CMD_INDEX] = (byte) cmd;
			// With no data the count, number and length bytes stay 0 and src is never read, so it
			// may be null.
			if (len > 0) {
				// The last package takes whatever remains; its unused core bytes stay zero from
				// the new array.
				int coreLen = Math.min(PosPackageHelper.MAX_CORE_DATA_LEN,
						len - i * PosPackageHelper.MAX_CORE_DATA_LEN);
				data[offset + PosPackageHelper.ENTIRE_GROUP_INDEX] = (byte) count;
				data[offset + PosPackageHelper.CURRENT_GROUP_INDEX] = (byte) (i + 1);
				data[offset + PosPackageHelper.CORE_DATA_LENGTH_INDEX] = (byte) coreLen;
				System.arraycopy(src, i * PosPackageHelper.MAX_CORE_DATA_LEN, data,
						offset + PosPackageHelper.CORE_DATA_INDEX, coreLen);
			}
			// Written last because it XORs all the other bytes of this package.
			data[offset + PosPackageHelper.CHECK_INDEX] = PosPackageHelper.checkByte(data, offset);
		}
		return data;
	}

	/**
	 * 把字节转为 44100Hz 16 位的 PCM 采样点
	 */
	public static short[] generateAudioData(byte[] buf, int len) {
		// The generator uses the middle of each accepted range: with the default prefer, (6+14)/2
		// = 10 samples for a one and (16+28)/2 = 22 for a zero.
		int one = (minSampleNumOfWavOne + maxSampleNumOfWavOne) / 2;
		int zero = (minSampleNumOfWavZero + maxSampleNumOfWavZero) / 2;
		// One entry per bit, holding that bit's length in samples.
		int[] waves = new int[outputNumberOfZero + headOneNumber + 1 + len * 8 + tailOneNumber];
		int n = 0;
		while (n < outputNumberOfZero) {
			waves[n++] = zero;
		}
		while (n < outputNumberOfZero + headOneNumber) {
			waves[n++] = one;
		}
		// The single zero after the ones marks where the data begins.
		waves[n++] = zero;
		for (int i = 0; i < len * 8; i++) {
			// Most significant bit first: bit i = 9 tests byte 1 with mask 0x40.
			waves[n++] = (buf[i / 8] & (0x80 >> (i % 8))) != 0 ? one : zero;
		}
		while (n < waves.length) {
			waves[n++] = one;
		}

		// With those defaults, the single byte 0x80 takes 20*22 + 8*10 + 22 + 10 + 7*22 + 4*10 =
		// 746 samples, which the log shows as 16 ms.
		int total = 0;
		for (int wave : waves) {
			total += wave;
		}
		short[] samples = new short[total];
		int sign = isNeedConverseOutputWave ? -1 : 1;
		int position = 0;
		for (int wave : waves) {
			for (int i = 0; i < wave; i++) {
				// Each bit is one full sine period starting at 0 and rising (falling when
				// inverted), so every wave starts at a zero crossing and its length alone carries
				// the bit.
				samples[position++] = (short) (sign * AMPLITUDE * Math.sin(2 * Math.PI * i / wave));
			}
		}
		log("generated " + total + " samples (" + total * 1000 / FREQUENCY + " ms) for " + len
				+ " bytes");
		return samples;
	}

	public static void clearAudioData() {
		synchronized (audioData) {
			audioData.clear();
		}
	}

	/**
	 * Copies the first len shorts so the caller can reuse its buffer; a len beyond data.length
	 * throws. notifyAll wakes a startAnalysis that is blocked on an empty queue.
	 */
	public static void addAudioData(short[] data, int len) {
		short[] samples = new short[len];
		System.arraycopy(data, 0, samples, 0, len);
		synchronized (audioData) {
			audioData.add(samples);
			audioData.notifyAll();
		}
	}

	/**
	 * 结束正在进行的解析, 并释放采样点
	 */
	public static void stopAnalysis() {
		synchronized (audioData) {
			// The flag is read under the same lock as the queue, so a waiting analysis wakes, sees
			// it and stops. A stop made before startAnalysis takes the lock is undone, because
			// startAnalysis clears the flag.
			isStopped = true;
			audioData.clear();
			audioData.notifyAll();
		}
	}

	/**
	 * 等待采样点, 找到头后解出一个完整的数据包即返回. stopAnalysis 或线程被中断时提前返回
	 */
	public static ReadResult startAnalysis() {
		synchronized (audioData) {
			isStopped = false;
		}
		// With inversion on, the decoder measures between the falling edges of the raw signal
		// instead of the rising ones.
		int sign = isNeedConverseAnalasisWave ? -1 : 1;
		byte[] pkg = new byte[AudioDevice.ENTIRE_PACKAGE_LEN];
		boolean isHigh = false, headFound = false;
		// position counts samples across all chunks, so a wave split between two chunks is still
		// measured whole; lastRise of -1 means no rise seen yet. All of this state is local, so
		// each call starts a new head search.
		int position = 0, lastRise = -1, ones = 0, bits = 0;
		try {
			while (true) {
				short[] samples;
				synchronized (audioData) {
					while (audioData.isEmpty() && !isStopped) {
						audioData.wait();
					}
					if (isStopped) {
						break;
					}
					samples = audioData.removeFirst();
				}
				// Samples left in a chunk after a package is complete are discarded; later chunks
				// stay queued.
				for (short sample : samples) {
					int s = sign * sample;
					// Hysteresis: a rise counts only after the signal has dropped to the bottom
					// threshold, so noise between the two thresholds never makes a second edge.
					if (s <= maxThresholdValueOfBottomWave) {
						isHigh = false;
					} else if (s >= minThresholdValueOfTopWave && !isHigh) {
						isHigh = true;
						if (lastRise >= 0) {
							// The distance from one rise to the next is the length of the wave
							// before it: with the defaults, 6 to 14 is a one, 16 to 28 is a zero,
							// and anything else, such as 15 or 30, is neither.
							int wave = position - lastRise;
							boolean isOne = wave >= minSampleNumOfWavOne && wave <= maxSampleNumOfWavOne;
							boolean isZero = wave >= minSampleNumOfWavZero
									&& wave <= maxSampleNumOfWavZero;
							if (!headFound) {
								// 足够多的"1"之后的"0"标志数据开始
								headFound = isZero && ones >= headOneNumber;
								// Updated after the head test, so the zero is judged against the
								// ones before it; any wave that is not a one, including the
								// leading zeros, resets the count.
								ones = isOne ? ones + 1 : 0;
							} else if (isOne || isZero) {
								if (isOne) {
									// Bits fill pkg most significant first, matching
									// generateAudioData; a zero leaves its bit clear in the new
									// array.
									pkg[bits / 8] |= 0x80 >> (bits % 8);
								}
								// Returns at exactly ENTIRE_PACKAGE_LEN * 8 bits; the length of
								// the last data bit is known only at the rise of the first tail
								// one.
								if (++bits == pkg.length * 8) {
									log("package decoded");
									return new ReadResult(AudioDevice.OK, pkg);
								}
							} else {
								log("wave of " + wave + " samples after the head is no bit");
								// After the head, a single wave outside both ranges, such as a
								// stretch of silence, ends the read.
								return new ReadResult(AudioDevice.DATA_LOST, null);
							}
						}
						// Set for every rise, the first included, so the next rise measures from
						// here.
						lastRise = position;
					}
					position++;
				}
			}
		} catch (InterruptedException e) {
			// wait clears the thread's interrupt status when it throws this.
			log("analysis interrupted");
		}
		// Both a stop and an interrupt end here: DATA_INCOMPLETE if the head was found, otherwise
		// CAPTRUE_HEAD_FAILED.
		log(headFound ? "analysis ended before the package was whole" : "no head found");
		return new ReadResult(headFound ? AudioDevice.DATA_INCOMPLETE
				: AudioDevice.CAPTRUE_HEAD_FAILED, null);
	}
}
