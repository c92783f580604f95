/*
 * Two-level logger whose Config flags are read on every call, so changing a flag takes effect at
 * once. d2 always names the file after TAG and puts the caller's tag inside the line. writeLine is
 * synchronized, so lines written through this class do not interleave.
 */
package com.renveZa.logs;

import android.util.Log;

import com.renveZa.config.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 日志: d1 打印到logcat (Config.DEBUG_1), d2 写到日志文件 (Config.DEBUG_2)
 */
public class O {
	private static final String TAG = "audioDevice";

	public static void d1(String msg) {
		d1(msg, TAG);
	}

	public static void d1(String msg, String tag) {
		if (Config.DEBUG_1) {
			Log.d(tag, msg);
		}
	}

	public static void d2(String msg) {
		d2(msg, TAG);
	}

	public static void d2(String msg, String tag) {
		if (Config.DEBUG_2) {
			writeLine(Config.fileSaveDirPath, TAG + ".log", tag + ": " + msg);
		}
	}

	/**
	 * 在目录下的日志文件末尾加一行, 目录为null时不写
	 */
	public static synchronized void writeLine(String dirPath, String fileName, String line) {
		if (dirPath == null) {
			return;
		}
		// The file is opened in append mode for each line and closed by try-with-resources; on
		// IOException the trace is printed and the line is lost.
		try (FileWriter writer = new FileWriter(new File(dirPath, fileName), true)) {
			writer.write(System.currentTimeMillis() + " " + line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
