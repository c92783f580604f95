/*
 * Keeps no state, so close can be called any number of times.
 */
package com.renveZa.logs;

/**
 * 波形的 csv 文件. 本库没有打开 csv 文件的地方, 所以 close 无事可做
 */
public class CsvFileSaver {
	public void close() {
	}
}
