/*
 * Static helpers for the SDK: external-storage lookup, uppercase-hex MD5, JSON wrapping of message
 * lists, speaker or earpiece audio routing, number formatting, Chinese-to-pinyin conversion and
 * request parameter lists. buildAuthParams signs the app id and the current timestamp through md5.
 * buildAsrParams reads an audio file through encodeFileBase64, which stores the byte count in the
 * shared audioLength field that the same call then reports. Many methods catch their own
 * exceptions and return an empty string or a default instead of throwing.
 */
package com.ralnozo.sdkjar.im;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnozo.sdkjar.SdkAuthenticator;
import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.http.NameValuePair;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class SdkUtils {
	/**
	 * Byte count of the last file read by encodeFileBase64; every caller shares it, so it only
	 * holds the right value straight after that call.
	 */
	private static int audioLength;
	/**
	 * Indexed by a 4-bit nibble (0 to 15) to give uppercase hex digits.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Gives an empty string, not null, when storage is not mounted, so callers must handle "".
	 */
	public static String getStoragePath() {
		return isStorageMounted() ? Environment.getExternalStorageDirectory()
				.getPath() : "";
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Null or empty input gives "" with no hashing. Bytes come from the platform default charset,
	 * and each digest byte becomes two uppercase hex chars, high nibble first (0x3C gives "3C"),
	 * for 32 chars in all.
	 */
	public static String md5(String string) {
		String hash = "";
		try {
			if (!TextUtils.isEmpty(string)) {
				byte[] hashTemp = string.getBytes();
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(hashTemp);
				byte[] messageDigest = digest.digest();
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < messageDigest.length; i++) {
					builder.append(""
							+ HEX_DIGITS[(messageDigest[i] & 0xf0) >> 4]
							+ HEX_DIGITS[messageDigest[i] & 0xf]);
				}
				hash = builder.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * Gives {"thMSGKey":"atMSGFunction","thMSGValue":[...]} with the list order kept; an empty
	 * list, or a null one whose isEmpty call throws into the catch, gives "".
	 */
	public static String buildMessageJson(List<String> msgList) {
		try {
			if (!msgList.isEmpty()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("thMSGKey", "atMSGFunction");
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < msgList.size(); i++) {
					jsonArray.put(msgList.get(i));
				}
				jsonObject.put("thMSGValue", jsonArray);
				return jsonObject.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 听筒，免提
	 */
	public static void switchAudioMode(boolean isSpeaker, Context context) {
		try {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (isSpeaker) { // 打开免提
				audioManager.setMicrophoneMute(false);// 取消静音
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else { // 听筒
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				// The music stream is set to three times the current voice-call volume, so a level
				// of 4 becomes 12.
				int maxVolumeNum = audioManager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolumeNum * 3, AudioManager.FLAG_PLAY_SOUND);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only strings with a dot after the first position are trimmed, so "100" keeps its zeros;
	 * "12.50" becomes "12.5", and "3.00" loses both zeros and then the bare dot to give "3".
	 */
	public static String trimTrailingZeros(String currentStr) {
		if (currentStr.indexOf(".") > 0) {
			// 去掉多余的0
			currentStr = currentStr.replaceAll("0+?$", "");
			// 如果最后一位是.则去掉
			currentStr = currentStr.replaceAll("[.]$", "");
		}
		return currentStr;
	}

	/**
	 * 二位小数格式化
	 */
	public static String formatTwoDecimals(double arg0) {
		String formatNum = "";
		try {
			// The pattern keeps at least one integer digit and exactly two decimals: 0.5 gives
			// "0.50" and 3.456 gives "3.46".
			DecimalFormat decimalformat = new DecimalFormat("#0.00");
			formatNum = decimalformat.format(arg0);// 返回的是String类型
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatNum;
	}

	/**
	 * 格式化（整数不带小数点）
	 */
	public static String formatTrimmed(double arg0) {
		String formatNum = "";
		try {
			// Rounds to two decimals first, then strips trailing zeros: 2.5 gives "2.50" and then
			// "2.5", and 3.0 gives "3".
			formatNum = formatTwoDecimals(arg0);
			formatNum = SdkUtils.trimTrailingZeros(formatNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatNum;
	}

	/**
	 * 汉字转拼音
	 */
	public static String toPinyin(String strChinese) {
		StringBuffer buffer = new StringBuffer();
		// A null input fails inside this try, so the result is an empty string.
		try {
			char[] arr = strChinese.toCharArray();
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
			for (int i = 0; i < arr.length; i++) {
				// Characters above 128 are looked up and the first reading is used, lowercase,
				// with no tone marks and ü kept as a Unicode letter. Characters with no reading,
				// failed lookups and ASCII are copied as they are, so "张a" gives "zhanga".
				if (arr[i] > 128) {
					try {
						String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(arr[i],
								defaultFormat);
						if (pinyinArray != null && pinyinArray.length > 0) {
							buffer.append(pinyinArray[0]);
						} else {
							buffer.append(arr[i]);
						}
					} catch (Throwable e) {
						buffer.append(arr[i]);
						e.printStackTrace();
					}
				} else {
					buffer.append(arr[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * 汉字转化为汉语拼音首字母
	 */
	public static String getFirstLetter(String strChinese) {
		// Null or blank input gives "#" before any lookup.
		String firstLetter = "#";
		try {
			if (strChinese == null) {
				return firstLetter;
			} else if (strChinese.trim().length() == 0) {
				return firstLetter;
			}

			// Only the first character of the trimmed string is looked at.
			char[] arr = strChinese.trim().substring(0, 1).toCharArray();

			char ch = arr[0];
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
			try {
				// When a reading comes back, its first letter, already uppercase, replaces ch;
				// otherwise ch stays the original character.
				String[] pinyinArr = PinyinHelper.toHanyuPinyinStringArray(ch, defaultFormat);
				if (pinyinArr != null && pinyinArr.length > 0) {
					ch = pinyinArr[0].charAt(0);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// Only a Latin letter is kept, uppercased, so "李" gives "L", "abc" gives "A" and "1x"
			// gives "#".
			Pattern p = Pattern.compile("^[A-Za-z]+$");
			if (p.matcher(ch + "").matches()) {
				firstLetter = (ch + "").toUpperCase();
			} else {
				firstLetter = "#";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstLetter;
	}

	public static List<NameValuePair> buildAuthParams() {
		// The sign is the MD5 of the app id followed by the millisecond timestamp, so id "abc" at
		// 1700000000000 hashes "abc1700000000000"; the same timestamp value is sent alongside it.
		long timeStamp = System.currentTimeMillis();
		String sign = md5(AuthStore
				.getAppId(SdkAuthenticator.appContext) + timeStamp);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new NameValuePair("appid", ""
						+ AuthStore.getAppId(SdkAuthenticator.appContext)));
		nameValuePairs.add(new NameValuePair("sign", sign));
		nameValuePairs.add(new NameValuePair("timestamp", "" + timeStamp));
		return nameValuePairs;
	}

	public static List<NameValuePair> buildAsrParams(String FileName) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Fixed audio description: AMR at 8000 Hz with one channel.
		nameValuePairs.add(new NameValuePair("format", "amr"));
		nameValuePairs.add(new NameValuePair("rate", "8000"));
		nameValuePairs.add(new NameValuePair("channel", "1"));
		// This entry must be built before "len", because encodeFileBase64 sets audioLength;
		// swapping the two lines would report the previous file's size.
		nameValuePairs.add(new NameValuePair("speech", encodeFileBase64(FileName)));
		nameValuePairs.add(new NameValuePair("len", "" + audioLength));
		return nameValuePairs;
	}

	public static String encodeFileBase64(String fileName) {
		FileInputStream fis = null;
		try {
			// A missing file leaves fis null, so the read loop is skipped, audioLength becomes 0
			// and the result is an empty Base64 string.
			fis = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while (fis != null && (len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Raw byte count before encoding: a 1500-byte file gives 1500, while its Base64 text is
		// 2000 characters.
		audioLength = baos.size();
		String base64Str = Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);
		// Base64.DEFAULT wraps lines, so line separators and spaces are removed to give one
		// continuous string.
		if (base64Str != null) {
			base64Str = base64Str.replaceAll(
					System.getProperty("line.separator"), "");
			base64Str = base64Str.replaceAll(" ", "");
		}
		return base64Str;
	}
}
