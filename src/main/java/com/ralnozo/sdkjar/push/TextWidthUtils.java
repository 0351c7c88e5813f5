/*
 * Measures, cuts and pads strings by display width, where wide characters take two columns, to
 * build fixed-layout packets. buildPacket0100 and buildPacket0200 pad two fields to 20 columns
 * with padToWidth. padToWidth prefixes spaces using getDisplayWidth and then cuts with
 * substringByWidth, where isWideChar decides which characters take two columns.
 */
package com.ralnozo.sdkjar.push;

import java.io.UnsupportedEncodingException;

/**
 * 文字显示宽度工具类
 */
public class TextWidthUtils {
	public static int count = 0;
	public static String text = "";

	/**
	 * Code points up to 255 count as 1 and all others as 2, so "ab中" measures 4.
	 */
	public static int getDisplayWidth(String str) {
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			int currentChar = Character.codePointAt(str, i);
			if (currentChar >= 0 && currentChar <= 255) {
				len += 1;
			} else {
				len += 2;
			}
		}
		return len;
	}

	/**
	 * Removes only leading ' '; an empty or all-space string comes back unchanged.
	 */
	public static String trimLeadingSpaces(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ') {
				str = str.substring(i, str.length());
				break;
			}
		}
		return str;
	}

	/**
	 * 截取子字符串
	 */
	public static String substringByWidth(String source, int startIndex,
			int toCount) throws UnsupportedEncodingException {
		String result = source;
		int wideCount = 0;

		if (source == null || "".equals(source)) {
			return result;
		}

		source = new String(source.getBytes("UTF-8"), "UTF-8");

		// A width of zero or less, or one at least the UTF-8 byte length, returns the whole
		// string.
		if (toCount <= 0 || toCount >= source.getBytes("UTF-8").length) {
			return source;
		}
		StringBuffer tempSB = new StringBuffer();
		if (startIndex != 0) {
			int count2 = startIndex;
			for (int j = 0; j < count2; j++) {
				char dd = source.charAt(j);
				if (isWideChar(dd)) {
					wideCount++;
					count2--;
				}
			}
		}

		// Each wide character appended lowers toCount, which shrinks the bound so that character
		// uses two columns; "  中文" at width 6 stops right after 文.
		for (int i = startIndex - wideCount; i < toCount + startIndex - wideCount; i++) {
			char eachValue = source.charAt(i);
			tempSB.append(eachValue);
			if (isWideChar(eachValue)) {
				toCount--;
			}
		}

		result = tempSB.toString();
		return result;
	}

	/**
	 * 填充内容以对齐
	 */
	public static String padToWidth(String source, int toCount) {
		String mTmpStr = "";
		// A source already wider than toCount gets no spaces and is cut instead, so "abcdefgh" at
		// 5 gives "abcde".
		int mPadSpaceCount = toCount - TextWidthUtils.getDisplayWidth(source);
		for (int i = 0; i < mPadSpaceCount; i++) {
			mTmpStr += " ";
		}

		try {
			return substringByWidth(mTmpStr + source, 0, toCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String substringTrimmed(String source, int startIndex,
			int toCount) throws UnsupportedEncodingException {
		String result = source;

		if (source == null || "".equals(source)) {
			return result;
		}

		source = new String(source.getBytes("UTF-8"), "UTF-8");

		if (toCount <= 0 || toCount >= source.getBytes("UTF-8").length) {
			return source;
		}
		StringBuffer tempSB = new StringBuffer();
		int count2 = 0;
		if (startIndex != 0) {
			for (int j = 0; j < startIndex; j++) {
				source.charAt(j);
			}
		}

		// Counts plain chars from startIndex rather than width, then strips leading spaces from
		// the cut.
		for (int i = startIndex + count2; i < toCount + startIndex + count2; i++) {
			char eachValue = source.charAt(i);
			tempSB.append(eachValue);
		}

		result = TextWidthUtils.trimLeadingSpaces(tempSB.toString());
		return result;
	}

	/**
	 * 拼接以0100开头的报文，前两段各填充到20宽度
	 */
	public static String buildPacket0100(String ip, String userId, String userName) {

		// An 8-character ip gets 12 leading spaces to reach 20 columns; userName follows unpadded.
		return "0100" + padToWidth(ip, 20) + padToWidth(userId, 20) + userName;

	}

	public static String buildPacket0200(String ip, String userId, String userName,
			String contents) {

		return "0200" + padToWidth(ip, 20) + padToWidth(userId, 20) + userName
				+ "," + contents;

	}

	public static boolean isWideChar(char chr)
			throws UnsupportedEncodingException {
		// Any char at U+0080 or above needs two or more UTF-8 bytes, so it counts as wide.
		if (String.valueOf(chr).getBytes("UTF-8").length > 1) {
			return true;
		}
		return false;
	}
}
