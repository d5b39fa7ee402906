/*
 * Loads a whole file into memory 4 KB at a time and decodes the bytes as UTF-8 in one step, so
 * multi-byte characters split across reads stay intact; any exception ends in an empty string.
 */
package com.sydenex.sjtravel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 缓存文件读取
 */
public class FileHandler {

	// 读出整个文件（UTF-8），失败返回 ""
	public static String read(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			return baos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
