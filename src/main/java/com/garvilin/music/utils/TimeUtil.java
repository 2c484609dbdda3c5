/*
 * Formats a second count as a clock string: 125 gives "02:05" and 3725 gives "01:02:05", and the
 * hour field appears only from 3600 upward.
 */
package com.garvilin.music.utils;

public class TimeUtil {
	/** 秒数转 "mm:ss", 满一小时为 "hh:mm:ss" */
	public static String secToTime(int time) {
		int hour = time / 3600;
		int minute = time % 3600 / 60;
		int second = time % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}
}
