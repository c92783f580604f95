/*
 * Sets the music stream's volume through the application's AudioManager. getDefault is the only
 * way to build one: it takes the Context by reflection and returns null on any failure, so callers
 * must check for null before using either setter.
 */
package com.renveZa.audioDevice;

import android.content.Context;
import android.media.AudioManager;

/**
 * 设置媒体音量
 */
public class AudioVolumeModifier {
	private final AudioManager audioManager;

	private AudioVolumeModifier(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	/**
	 * AudioDevice hands no Context in, so the running application's is taken from ActivityThread.
	 * 
	 * @return null where the volume can't be set
	 */
	public static AudioVolumeModifier getDefault() {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// If currentApplication returns null, getSystemService throws a NullPointerException,
			// and the catch below turns that into null as well.
			return audioManager == null ? null : new AudioVolumeModifier(audioManager);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setRandomVolume(int volume) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public void setMediaVolumeToMax() {
		setRandomVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}
}
