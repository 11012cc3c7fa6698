package com.lanvelin.reservecar.widget.image;

import java.io.File;
import java.util.Locale;

/**
 * 图片目录与文件后缀的判断
 */
public class ImageUtils {

	private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};

	/** 目录存在（不存在则创建）且可写 */
	public static boolean isDirUsable(String dir) {
		if (dir == null) {
			return false;
		}
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.isDirectory() && file.canWrite();
	}

	/** 后缀（如 ".jpg"，或以它结尾的文本）是否为图片格式 */
	public static boolean isImageSuffix(String suffix) {
		if (suffix == null) {
			return false;
		}
		String s = suffix.toLowerCase(Locale.US);
		for (String image : IMAGE_SUFFIXES) {
			if (s.endsWith(image)) {
				return true;
			}
		}
		return false;
	}
}
