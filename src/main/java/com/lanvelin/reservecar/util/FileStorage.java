/*
 * Returns the app's image folder under external storage, creating it on first use; the path
 * depends only on the storage root.
 */
package com.lanvelin.reservecar.util;

import android.os.Environment;

import java.io.File;

/**
 * 应用在存储卡上的目录
 */
public class FileStorage {

	/** 图片目录（如头像 header.jpg），不存在时创建；路径中不含 "."，调用方按第一个 "." 取后缀 */
	public static String getImageDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DIDA/reservecar/image");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
