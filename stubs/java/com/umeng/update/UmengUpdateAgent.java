// Stand-in for Umeng's Android update SDK, which no registry here serves: there is no update server,
// so update() reports status 1 (no update) to the listener, if one is set.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static boolean autoPopup = true;
	private static boolean onlyWifi = true;
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateOnlyWifi(boolean wifi) {
		onlyWifi = wifi;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(1, null);
		}
	}

	/**
	 * Empty here; Umeng's agent shows a dialog offering the update.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
