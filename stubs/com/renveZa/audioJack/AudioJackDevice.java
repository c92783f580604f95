package com.renveZa.audioJack;

import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePreferManager;
import com.renveZa.nativeInterface.NativeAudioDataParser;
import com.renveZa.posAudioDevice.PosPackageHelper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A stand-in for the audio-jack card-reader device, for tests and the example under Robolectric;
 * it is not the device. It decodes the package the phone played (handed in by
 * ShadowAudioJackTrack) and plays one package back into the phone's microphone as
 * ShadowAudioRecord's source: CMD_RESEND for a package whose check fails, its last answer again
 * for CMD_RESEND, CMD_RECEIVE_OK for a package of a message that is not the last, the whole
 * message echoed back for the last one, and the next package of that echo for a package with no
 * data.
 */
public class AudioJackDevice implements ShadowAudioRecord.AudioRecordSource {
	private static AudioJackDevice current = null;

	private final PhonePrefer prefer = PhonePreferManager.getPhonePrefer(1);
	private final ByteBuffer message = ByteBuffer.allocate(1024);
	private final LinkedList<byte[]> pending = new LinkedList<byte[]>();
	private byte[] lastAnswer = null;
	private int answersUntilGarbled = 0;
	private short[] answer = new short[0];
	private int answerPosition = 0;

	public static AudioJackDevice plugIn() {
		current = new AudioJackDevice();
		ShadowAudioRecord.setSource(current);
		return current;
	}

	/**
	 * Nothing answers any more: the microphone hears silence.
	 */
	public void unplug() {
		current = null;
	}

	/**
	 * The answer with this number, 1 for the next, gets a wrong byte, so that its check fails.
	 */
	public synchronized void garbleAnswer(int number) {
		answersUntilGarbled = number;
	}

	static void hear(short[] samples, int offset, int size) {
		AudioJackDevice device = current;
		if (device != null) {
			device.answer(device.decode(Arrays.copyOfRange(samples, offset, offset + size)));
		}
	}

	/**
	 * Each wave begins where the signal rises through zero; a wave shorter than the middle
	 * between the longest one and the shortest zero is a one.
	 * 
	 * @return the package after the head, or null when the samples hold no whole package
	 */
	private byte[] decode(short[] samples) {
		int split = (prefer.maxSampleNumOfWavOne + prefer.minSampleNumOfWavZero) / 2;
		StringBuilder bits = new StringBuilder();
		for (int i = 1, start = -1; i < samples.length; i++) {
			if (samples[i - 1] < 0 && samples[i] >= 0) {
				if (start >= 0) {
					bits.append(i - start < split ? '1' : '0');
				}
				start = i;
			}
		}
		String head = "1".repeat(prefer.headOneNumber) + "0";
		int begin = bits.indexOf(head) + head.length();
		int end = begin + AudioDevice.ENTIRE_PACKAGE_LEN * 8;
		if (begin < head.length() || end > bits.length()) {
			return null;
		}
		byte[] pkg = new byte[AudioDevice.ENTIRE_PACKAGE_LEN];
		for (int i = 0; i < pkg.length; i++) {
			pkg[i] = (byte) Integer.parseInt(bits.substring(begin + 8 * i, begin + 8 * i + 8), 2);
		}
		return pkg;
	}

	private synchronized void answer(byte[] heard) {
		PosPackageHelper in = new PosPackageHelper(heard);
		byte[] reply;
		if (!in.isQualified()) {
			reply = NativeAudioDataParser.wrap(null, 0, AudioDevice.CMD_RESEND);
		} else if (in.isRequireResend()) {
			reply = lastAnswer;
		} else if (in.getCoreDataLength() > 0) {
			in.getCoreData(message);
			if (in.getCurrentGroupId() < in.getEntireGroupNumber()) {
				reply = NativeAudioDataParser.wrap(null, 0, AudioDevice.CMD_RECEIVE_OK);
			} else {
				byte[] echo = NativeAudioDataParser.wrap(message.array(), message.position(),
						AudioDevice.CMD_RECEIVE_OK);
				message.clear();
				pending.clear();
				for (int i = 0; i < echo.length; i += AudioDevice.ENTIRE_PACKAGE_LEN) {
					pending.add(Arrays.copyOfRange(echo, i, i + AudioDevice.ENTIRE_PACKAGE_LEN));
				}
				reply = pending.poll();
			}
		} else {
			reply = pending.isEmpty()
					? NativeAudioDataParser.wrap(null, 0, AudioDevice.CMD_RECEIVE_OK)
					: pending.poll();
		}
		lastAnswer = reply;
		if (--answersUntilGarbled == 0) {
			reply = reply.clone();
			reply[PosPackageHelper.CORE_DATA_INDEX] ^= 0xff;
		}
		answer = NativeAudioDataParser.generateAudioData(reply, reply.length);
		answerPosition = 0;
	}

	/**
	 * The queued answer, then silence after a short pause; at once when the thread is
	 * interrupted.
	 */
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
			boolean isBlocking) {
		synchronized (this) {
			if (answerPosition < answer.length) {
				int n = Math.min(sizeInShorts, answer.length - answerPosition);
				System.arraycopy(answer, answerPosition, audioData, offsetInShorts, n);
				answerPosition += n;
				return n;
			}
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
		return sizeInShorts;
	}
}
