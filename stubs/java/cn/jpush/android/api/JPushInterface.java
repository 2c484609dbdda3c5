// Stand-in for JPush's Android client, which no registry here serves: no push server, it keeps the
// alias, tags and notification builders in memory and reports every call as a success.
package cn.jpush.android.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import android.content.Context;

public class JPushInterface {
	private static boolean debugMode;
	private static boolean inited;
	private static String alias;
	private static Set<String> tags;
	private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		inited = true;
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
		builders.put(builderId, builder);
	}

	/** 最后设置的别名 (for tests). */
	public static String getAlias() {
		return alias;
	}
}
