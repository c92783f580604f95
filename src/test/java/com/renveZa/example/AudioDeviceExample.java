/*
 * A demonstration run: plugs in AudioJackDevice, sends the message property or a built-in sentence
 * through AudioDevice.getInstance, and prints the result flag. When data comes back it also prints
 * the data as hex and as text, then closes the device.
 */
package com.renveZa.example;

import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.audioDevice.ReadResult;
import com.renveZa.audioDevice.Utils;
import com.renveZa.audioJack.AudioJackDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: sends a message to the device and prints its answer. Run under Robolectric, with
 * the stand-in for the audio-jack device at the other end, by
 * mvn -B test -Dtest=AudioDeviceExample [-Dmessage=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceExample {
	@Test
	public void run() {
		AudioJackDevice.plugIn();
		// getBytes here and new String below both use the platform default charset, so an intact
		// echo prints the original text.
		byte[] message = System.getProperty("message",
				"A message for the card reader, long enough that it takes two packages on the line.").getBytes();

		// Unlike AudioDeviceTest, this uses getInstance instead of new AudioDevice().
		AudioDevice audioDevice = AudioDevice.getInstance();
		audioDevice.open();
		ReadResult result = audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, message);
		System.out.println("flag: " + result.flag);
		if (result.data != null) {
			System.out.println("data: " + Utils.bytesToHexString(result.data));
			System.out.println("text: " + new String(result.data));
		}
		audioDevice.close();
	}
}
