// Stand-in for Umeng's Android analytics SDK, which no registry here serves: nothing is reported.
package com.umeng.analytics;

public class MobclickAgent {
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}
}
