/*
 * Keeps the user's input mode, voice or text, in one static field shared by the whole process,
 * starting as voice, and saves or restores it through a private preferences file; loadHabit must
 * run first for a saved choice to show.
 */
package com.ralnozo.sdkdemo.accounts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户输入模式：语音、文本
 *
 */
public class InputHabit {

	private static String habit = "voicetype";

	public static void setVoiceMode() {
		habit = "voicetype";
	}

	public static void setTextMode() {
		habit = "texttype";
	}

	public static boolean isVoiceMode() {
		// Only the exact voice value counts, so any other stored string reads as text mode.
		return habit.equals("voicetype");
	}

	// 存储输入习惯
	public static void saveHabit(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences("habit", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = sp.edit();
			et.putString("habit", habit);
			et.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载输入习惯
	public static void loadHabit(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences("habit", Context.MODE_PRIVATE);
			habit = sp.getString("habit", "voicetype");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
