package com.garvilin.music.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录信息
 */
public class SharePreference {
	private static final String NAME = "music_preference";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static String getMobile(Context context) {
		return sp(context).getString("mobile", "");
	}

	public static void putMobile(Context context, String mobile) {
		put(context, "mobile", mobile);
	}

	public static String getPassword(Context context) {
		return sp(context).getString("password", "");
	}

	public static void putPassword(Context context, String password) {
		put(context, "password", password);
	}

	public static String getMemberID(Context context) {
		return sp(context).getString("memberID", "");
	}

	public static void putMemberID(Context context, String memberID) {
		put(context, "memberID", memberID);
	}

	public static void putMemberName(Context context, String memberName) {
		put(context, "memberName", memberName);
	}

	public static void putVersionCode(Context context, int versionCode) {
		sp(context).edit().putInt("versionCode", versionCode).commit();
	}

	public static void clear(Context context) {
		sp(context).edit().clear().commit();
	}
}
