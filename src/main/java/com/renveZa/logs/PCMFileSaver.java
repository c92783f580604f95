/*
 * Lifecycle is create, then save any number of times, then close. While no stream is open every
 * call returns at once, so a disabled setting or a failed create records nothing.
 */
package com.renveZa.logs;

import com.renveZa.config.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 把录到的采样点存为 16 位小端的 .pcm 文件
 */
public class PCMFileSaver {
	private OutputStream out = null;

	public void create() {
		// Closing first means a second create finishes the earlier file instead of leaving its
		// stream open.
		close();
		if (!Config.isNeedWritePCMFile || Config.fileSaveDirPath == null) {
			return;
		}
		try {
			// createTempFile adds a unique part to the name, so each recording gets its own file.
			File file = File.createTempFile("record", ".pcm", new File(Config.fileSaveDirPath));
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void save(short[] data) {
		if (out == null) {
			return;
		}
		// Two bytes per sample, low byte first: 0x1234 is written as 34 12.
		ByteBuffer bb = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bb.asShortBuffer().put(data);
		try {
			out.write(bb.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
	}
}
