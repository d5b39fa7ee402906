/*
 * Deletes app data, either a database by name through Context or a directory tree walked depth
 * first. The single shared instance comes from getCleaner.
 */
package com.sydenex.sjtravel.util;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存（单例）
 */
public class DataCleaner {

	private static DataCleaner cleaner = new DataCleaner();

	public static DataCleaner getCleaner() {
		return cleaner;
	}

	// 删除应用数据库
	public void cleanDatabaseByName(Context context, String dbName) {
		context.deleteDatabase(dbName);
	}

	// 删除目录下的文件；flag 为 false 时保留目录本身
	public void cleanCustomCache(boolean flag, String filePath) {
		File dir = new File(filePath);
		deleteFiles(dir);
		if (flag) {
			dir.delete();
		}
	}

	private void deleteFiles(File dir) {
		// listFiles returns null for a path that is not a readable directory, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file);
			}
			// A subdirectory is emptied by the recursive call first, because File.delete fails on
			// a directory that still has entries.
			file.delete();
		}
	}
}
