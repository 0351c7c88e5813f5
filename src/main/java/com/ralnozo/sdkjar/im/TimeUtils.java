/*
 * Hands a timestamp and its formatted text to a callback, using the server's values from ImApi
 * when it can and local time otherwise. It also tests whether a millisecond timestamp falls within
 * the last five minutes.
 */
package com.ralnozo.sdkjar.im;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TimeUtils {
	public interface TimeCallback {
		void onTime(String timeStr, long timeStamp);
	}

	/**
	 * 获取服务器时间，取不到时使用本地时间
	 * 
	 * @param callback
	 *            (可空)
	 */
	public static void fetchTime(TimeCallback callback) {
		// A null callback skips the server request entirely.
		if (callback != null) {
			String timeStr = "";
			long timeStmp = 0;

			try {
				String json = ImApi.getServerDateTimeUrl();
				if (!TextUtils.isEmpty(json)) {
					JSONObject obj = new JSONObject(json);
					timeStr = obj.optString("time");
					timeStmp = obj.optLong("timeStmp");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If either field is missing, empty or zero, both values switch to local time, so the
			// pair never mixes sources.
			if (TextUtils.isEmpty(timeStr) || timeStmp == 0) {
				timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date());
				timeStmp = System.currentTimeMillis();
			}

			callback.onTime(timeStr, timeStmp);
		}
	}

	/**
	 * 判断时间戳是否为最近事件（5分钟内）
	 */
	public static boolean isRecent(String stmp) {
		long targetStmp = 0;
		try {
			targetStmp = Long.parseLong(stmp);
			// The window is 300000 ms: 299999 ms old is recent and 300001 is not; future times,
			// and strings that fail to parse, also count as recent.
			return System.currentTimeMillis() - targetStmp > 1000L * 60 * 5 ? false
					: true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public static boolean isRecent(long stmp) {
		try {
			return System.currentTimeMillis() - stmp > 1000L * 60 * 5 ? false
					: true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
