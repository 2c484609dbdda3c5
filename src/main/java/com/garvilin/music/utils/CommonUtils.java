/*
 * Holds stateless helpers for hex encoding and decoding, network availability and the app's
 * version name; the string helpers return an empty string on bad input or failure.
 */
package com.garvilin.music.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.Charset;

public class CommonUtils {

	/** 字节数组转小写十六进制串 */
	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			// Masking with 0xf drops the sign extension of negative bytes: byte -1 gives (b >> 4)
			// & 0xf = 15, so it is written as "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** 十六进制串转文本: unicode 为 true 时按 UTF-16LE (两字节一字), 否则按 GBK */
	public static String hexToStringGBK(String hex, boolean unicode) {
		// Null, an odd length or any non-hex digit yields an empty string; for example, "4100"
		// with unicode true becomes bytes 0x41 0x00, which decode as "A".
		if (hex == null || hex.length() % 2 != 0) {
			return "";
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return "";
			}
			bytes[i] = (byte) (hi << 4 | lo);
		}
		return new String(bytes, Charset.forName(unicode ? "UTF-16LE" : "GBK"));
	}

	public static String decodeHexStrToGBK(String hex) {
		return hexToStringGBK(hex, false);
	}

	/** 是否有可用网络 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// This needs the ACCESS_NETWORK_STATE permission, and with no active network it returns
		// false.
		return info != null && info.isAvailable() && info.isConnected();
	}

	/** 当前版本名 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
