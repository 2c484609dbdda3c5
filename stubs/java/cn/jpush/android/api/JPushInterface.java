// Stand-in for JPush's Android client, which no registry here serves: no push server, it keeps the
// alias it is given and reports every call as a success.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

public class JPushInterface {
	private static String alias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		// Calls back at once with 0; JPush itself answers later, asynchronously.
		JPushInterface.alias = alias;
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
	}

	/** 最后设置的别名 (for tests). */
	public static String getAlias() {
		return alias;
	}
}
