/*
 * Global switches that the logging and PCM-saving classes read on every call; all start off.
 */
package com.renveZa.config;

public class Config {
	// 日志和PCM文件的保存目录, 为null时不写文件
	public static String fileSaveDirPath = null;
	// 一级日志: 打印到logcat
	public static boolean DEBUG_1 = false;
	// 二级日志: 写到日志文件
	public static boolean DEBUG_2 = false;
	/**
	 * PCMFileSaver.create opens a file only when this is true and fileSaveDirPath is set.
	 */
	public static boolean isNeedWritePCMFile = false;
	public static boolean isNeedWriteParseLogToFile = false;
	public static String writeBin = null;
}
