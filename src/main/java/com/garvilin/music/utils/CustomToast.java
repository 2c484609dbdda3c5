/*
 * Shows short and long toasts: makeToast and showShortText behave identically, netEnable reports
 * that no network is available, and netDisable reports that a request failed.
 */
package com.garvilin.music.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	public static void makeToast(Context context, String text) {
		// Toasts must be shown from a thread with a Looper, normally the main thread.
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showShortText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** 没有网络 */
	public static void netEnable(Context context) {
		showShortText(context, "网络不可用，请检查网络");
	}

	/** 请求失败 */
	public static void netDisable(Context context) {
		showShortText(context, "请求失败，请稍后重试");
	}
}
