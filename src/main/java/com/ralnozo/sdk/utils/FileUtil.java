/*
 * Reads file sizes and turns byte counts into short size strings and a large-file check. The
 * methods share no state and can be called in any order.
 */
package com.ralnozo.sdk.utils;

import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;
import java.io.FileInputStream;

public class FileUtil {
	/**
	 * 获取文件大小
	 */
	public static long getFileSize(File file) {
		// It is 0 for a missing or unreadable file.
		long result = 0;
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				result = file.length();
				in.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Picks the largest unit whose band the size falls in, dividing by 1024 per step. For example,
	 * 1536 is below 1024*1024, so the result is formatTrimmed(1.5) followed by K. The band limits,
	 * up to 1024*1024*1024, still fit in an int.
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return SdkUtils.formatTrimmed(size) + "B";
		}
		if (size < 1024 * 1024) {
			double size2 = size / 1024.0;
			return SdkUtils.formatTrimmed(size2) + "K";
		}
		if (size < 1024 * 1024 * 1024) {
			double size2 = size / 1024.0 / 1024.0;
			return SdkUtils.formatTrimmed(size2) + "M";
		}
		double size2 = size / 1024.0 / 1024.0 / 1024.0;
		return SdkUtils.formatTrimmed(size2) + "G";
	}
    /**
     * True only when the size is strictly above 500 MiB. Exactly 524288000 bytes gives 500.0 and
     * returns false.
     */
    public static boolean isLargeFile(long size) {
	    double sizeM = size / 1024.0 / 1024.0;

	    if (sizeM > 500)
	        return true;
        return false;
    }
}
