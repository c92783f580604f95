package com.renveZa.audioJack;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Part of the stand-in for the audio-jack device, not the device: Robolectric's ShadowAudioTrack
 * drops the samples written as shorts, so this shadow hands what the phone plays to
 * AudioJackDevice. Registered in src/test/resources/robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioJackTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
			int format, boolean isBlocking) {
		AudioJackDevice.hear(audioData, offsetInShorts, sizeInShorts);
		// Always reports all shorts written; a real AudioTrack may write fewer.
		return sizeInShorts;
	}
}
