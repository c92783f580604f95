/*
 * Finds or creates the audioDevice folder on external storage for saved files.
 */
package com.renveZa.logs;

import android.os.Environment;

import java.io.File;

public class UsableSdcardScaner {
	/**
	 * 在已挂载可写的外部存储上找日志和PCM文件的保存目录, 没有时建立
	 * 
	 * @return 目录路径, 没有可用的外部存储时为null
	 */
	public static String lookForFileSaveDirPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "audioDevice");
		// This reads as (not a directory and mkdirs fails) or not writable, so a plain file with
		// that name also gives null.
		if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
			return null;
		}
		return dir.getAbsolutePath();
	}
}
