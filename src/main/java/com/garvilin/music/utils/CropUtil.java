/*
 * Copies an image file into a new temporary .jpg in the app's cache directory and returns the
 * copy, or null if any step fails.
 */
package com.garvilin.music.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropUtil {
	/** 把图片复制到缓存目录下的临时文件, 失败返回 null */
	public static File makeTempFile(String path, Context context) {
		try (InputStream in = new FileInputStream(path)) {
			// createTempFile adds a unique part between the prefix and the suffix, so repeated
			// calls never overwrite each other's copies.
			File file = File.createTempFile("photo_", ".jpg", context.getCacheDir());
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
