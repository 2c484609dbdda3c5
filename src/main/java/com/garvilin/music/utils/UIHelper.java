/*
 * Starts activities from a given activity, either by class or from a ready Intent, optionally with
 * slide animations.
 */
package com.garvilin.music.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * 页面跳转
 */
public class UIHelper {
	public static void jump(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static void jump(Activity activity, Class<?> cls, boolean animate) {
		jump(activity, cls);
		if (animate) {
			// This works only because it directly follows startActivity, which is when the
			// platform applies a pending transition.
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	public static void jump(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
