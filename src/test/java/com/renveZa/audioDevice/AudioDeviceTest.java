/*
 * Robolectric tests that drive AudioDevice end to end: samples the phone plays reach
 * AudioJackDevice, which decodes them and plays its answer back through the recorder. Each test
 * gets a newly plugged device and an opened AudioDevice. tearDown resets Config and the logcat
 * switches, because they are static and would otherwise carry over into later tests. Expected
 * codes and byte arrays come from wrap and from the device's echo rules.
 */
package com.renveZa.audioDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.renveZa.audioJack.AudioJackDevice;
import com.renveZa.config.Config;
import com.renveZa.config.PhonePrefer;
import com.renveZa.nativeInterface.NativeAudioDataParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Each job through AudioDevice, with the stand-in for the audio-jack device plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {
	private AudioDevice audioDevice;
	private AudioJackDevice jack;

	@Before
	public void setUp() {
		// Plugging in first makes the new device the recorder's source before open runs.
		jack = AudioJackDevice.plugIn();
		audioDevice = new AudioDevice();
		audioDevice.open();
	}

	@After
	public void tearDown() {
		audioDevice.close();
		audioDevice.setLogcat(false, false);
		Config.isNeedWritePCMFile = false;
		Config.fileSaveDirPath = null;
	}

	private static byte[] message(int length) {
		byte[] message = new byte[length];
		for (int i = 0; i < length; i++) {
			// i*7+1 gives 1, 8, 15 and so on, wrapping past 127; neighbouring bytes always differ
			// by 7 mod 256, so a shifted or reordered echo fails the comparison.
			message[i] = (byte) (i * 7 + 1);
		}
		return message;
	}

	@Test
	public void interacteEchoesAMessageOfSeveralPackagesUntilClosed() {
		// 150 bytes need more than one package, so this covers the multi-package path and the full
		// echo.
		byte[] message = message(150);
		ReadResult result = audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, message);
		assertEquals(AudioDevice.OK, result.flag);
		assertArrayEquals(message, result.data);

		// A null message is expected to give VOID_PACKAGE.
		assertEquals(AudioDevice.VOID_PACKAGE,
				audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, null).flag);

		audioDevice.close();
		// After close, the same call must report INTERRPUTED.
		assertEquals(AudioDevice.INTERRPUTED,
				audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, message).flag);
	}

	@Test
	public void sendAnswersOnePackage() {
		byte[] message = message(20);
		// A 20-byte message fits in one package that is both first and last, so the device echoes
		// at once; the expected answer is the message wrapped again with CMD_RECEIVE_OK.
		ReadResult result = audioDevice.send(
				NativeAudioDataParser.wrap(message, message.length, AudioDevice.CMD_NORMAL_REQUEST));
		assertEquals(AudioDevice.OK, result.flag);
		assertArrayEquals(NativeAudioDataParser.wrap(message, message.length,
				AudioDevice.CMD_RECEIVE_OK), result.data);

		assertEquals(AudioDevice.INPUT_ERROR, audioDevice.send(null).flag);
	}

	@Test
	public void recvInQueuesPullsTheRestOfTheAnswer() {
		byte[] message = message(100);
		byte[] packages = NativeAudioDataParser.wrap(message, message.length,
				AudioDevice.CMD_NORMAL_REQUEST);
		int len = AudioDevice.ENTIRE_PACKAGE_LEN;
		// Both packages are sent by hand. The answer to the second is the first echo package, and
		// the assertion expects it to have carried bytes 0 to 66, leaving 67 to 99 for
		// recvInQueues.
		assertEquals(AudioDevice.OK, audioDevice.send(Arrays.copyOfRange(packages, 0, len)).flag);
		assertEquals(AudioDevice.OK,
				audioDevice.send(Arrays.copyOfRange(packages, len, 2 * len)).flag);

		ReadResult rest = audioDevice.recvInQueues(null, null);
		assertEquals(AudioDevice.OK, rest.flag);
		assertArrayEquals(Arrays.copyOfRange(message, 67, 100), rest.data);
	}

	@Test
	public void setParamsTellsTheListenerAndTheChipSettings() {
		PhonePrefer prefer = new PhonePrefer();
		prefer.headOneNumber = 6;
		PhonePrefer[] heard = new PhonePrefer[1];
		// The one-element array lets the lambda record the object it received.
		audioDevice.setListener(param -> heard[0] = param);
		audioDevice.setParams(prefer);

		assertSame(prefer, heard[0]);
		assertSame(prefer, audioDevice.getParams());
		// Head 6, tail 4, (6+14)/2 = 10 and (16+28)/2 = 22: the same four fields that
		// getCommandToMCU formats.
		assertArrayEquals(new byte[] { 6, 4, 10, 22 }, audioDevice.getSettingToChip());
	}

	@Test
	public void modifyVoiceVolumeSetsTheMusicStream() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		// 5 is applied as it is; 0 stands for the stream's maximum.
		audioDevice.getParams().minVoiceVolume = 5;
		audioDevice.modifyVoiceVolume();
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		audioDevice.getParams().minVoiceVolume = 0;
		audioDevice.modifyVoiceVolume();
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void logAndPcmFilesAreWrittenUnderTheSaveFolder() {
		// The device is closed and reopened so that open sees the mounted storage and the log and
		// PCM switches; the test expects open to have filled Config.fileSaveDirPath.
		audioDevice.close();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audioDevice.setLogcat(true, true);
		Config.isNeedWritePCMFile = true;
		audioDevice.open();
		assertEquals(AudioDevice.OK,
				audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, message(10)).flag);

		// The library's log, the parser's own log and the recording.
		List<String> names = Arrays.asList(new File(Config.fileSaveDirPath).list());
		assertTrue(names.toString(), names.contains("audioDevice.log"));
		assertTrue(names.toString(), names.contains("NativeAudioDataParser.log"));
		assertTrue(names.toString(), names.stream().anyMatch(name -> name.endsWith(".pcm")));
	}

	@Test
	public void theRecorderRecordsAtTheSetFrequency() {
		int[] rate = new int[1];
		// The provider records the sample rate of each recorder that is built and keeps the device
		// as its source.
		ShadowAudioRecord.setSourceProvider(record -> {
			rate[0] = record.getSampleRate();
			return jack;
		});
		audioDevice.close();
		// The frequency is set while the device is closed and is expected on the recorder that
		// open builds.
		audioDevice.setRecordFrequency(22050);
		audioDevice.open();
		// An empty package is enough, since only the recorder's rate is checked.
		assertEquals(AudioDevice.OK, audioDevice.send(NativeAudioDataParser.wrap(null, 0,
				AudioDevice.CMD_NORMAL_REQUEST)).flag);
		assertEquals(22050, rate[0]);
	}

	@Test(timeout = 10000)
	public void sendTimesOutWhenNothingAnswers() {
		// After unplug the microphone hears only zeros, so no head is ever found.
		jack.unplug();
		audioDevice.setSyncTimeout(500, 300);
		long start = System.currentTimeMillis();
		ReadResult result = audioDevice.send(NativeAudioDataParser.wrap(null, 0,
				AudioDevice.CMD_NORMAL_REQUEST));
		long waited = System.currentTimeMillis() - start;

		assertEquals(AudioDevice.READ_WAV_TIMEOUT, result.flag);
		assertNull(result.data);
		// The bounds check that the wait lasted at least 300 ms and that it did not hang.
		assertTrue("waited " + waited, waited >= 300 && waited < 2000);

		// A recorder that gives no data while the phone waits for recording to begin.
		PhonePrefer prefer = new PhonePrefer();
		prefer.doWaitUtilRecordBegan = true;
		audioDevice.setParams(prefer);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
					boolean isBlocking) {
				return 0;
			}
		});
		start = System.currentTimeMillis();
		assertEquals(AudioDevice.READ_WAV_TIMEOUT, audioDevice.send(NativeAudioDataParser.wrap(
				null, 0, AudioDevice.CMD_NORMAL_REQUEST)).flag);
		waited = System.currentTimeMillis() - start;
		// Only an upper bound here: the call must still give up within 2 s.
		assertTrue("waited " + waited, waited < 2000);
	}

	@Test
	public void aGarbledAnswerIsAskedForAgain() {
		// The answer to the second package is the first of the echo: its data would be wrong, and
		// sending the second package again would restart the message.
		byte[] message = message(100);
		// The second answer gets a flipped core byte after the device has saved a clean copy, so
		// its check fails; a CMD_RESEND from the phone gets the clean copy back.
		jack.garbleAnswer(2);
		ReadResult result = audioDevice.interacte(AudioDevice.CMD_NORMAL_REQUEST, message);
		assertEquals(AudioDevice.OK, result.flag);
		assertArrayEquals(message, result.data);
	}

	@Test(timeout = 10000)
	public void aWaveThatIsNoBitAfterTheHeadIsDataLost() {
		// With the default prefer, the preamble and head take 20*22 + 8*10 + 22 = 542 samples and
		// the 72 data bytes at least 5760, so the midpoint lies well after the head. Zeroing 40
		// samples there leaves a gap between rises longer than maxSampleNumOfWavZero.
		short[] samples = NativeAudioDataParser.generateAudioData(message(72), 72);
		Arrays.fill(samples, samples.length / 2, samples.length / 2 + 40, (short) 0);
		NativeAudioDataParser.addAudioData(samples, samples.length);
		// The parser is called directly; the timeout ends the test if the gap is never detected.
		assertEquals(AudioDevice.DATA_LOST, NativeAudioDataParser.startAnalysis().flag);
	}
}
