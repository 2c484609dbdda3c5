package com.garvilin.music;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

	// 认作音乐的扩展名
	private static final String[] MUSIC_EXTS = { ".mp3", ".wav", ".wma", ".ogg", ".m4a", ".aac", ".flac", ".amr" };

	/**
	 * 目录下(不含子目录)的音乐文件, 按文件名排序; 目录为空、不存在或没有音乐时返回空列表。
	 */
	public static List<File> getListMusicFiles(String dir) {
		List<File> list = new ArrayList<File>();
		if (dir == null) return list;
		File[] files = new File(dir).listFiles();
		if (files == null) return list;
		for (File f : files) {
			if (!f.isFile()) continue;
			String name = f.getName().toLowerCase();
			for (String ext : MUSIC_EXTS) {
				if (name.endsWith(ext)) {
					list.add(f);
					break;
				}
			}
		}
		Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return list;
	}
}
