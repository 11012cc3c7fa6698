/*
 * Turns a gallery result into a content Uri and a file path, then decodes, scales and saves chat
 * images as JPEG. getImageUri and getPath both query MediaStore on the DATA column: one maps a
 * path to a row id, and the other maps a Uri back to a path. decodeImage and compressToFile form
 * the shrink-and-store step. Each cursor is closed in a finally block.
 */
package com.lanvelin.reservecar.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 聊天图片：相册返回的 Uri 与文件路径互转，解码与压缩
 */
public class ImageUtils {

	/**
	 * 相册返回的 Uri；file:// 形式的换成媒体库中同一文件的 content:// Uri（找不到时原样返回）
	 */
	public static Uri getImageUri(Context context, Intent data) {
		Uri uri = data.getData();
		if (uri == null || !"file".equals(uri.getScheme())) {
			return uri;
		}
		// Looks up the image row whose stored path equals the file Uri's path, reading only its
		// _ID.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
				new String[] {uri.getPath()}, null);
		if (cursor == null) {
			return uri;
		}
		try {
			if (cursor.moveToFirst()) {
				// Appending the row id to the images collection gives the content Uri for that
				// row.
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(cursor.getLong(0)));
			}
		} finally {
			cursor.close();
		}
		return uri;
	}

	/** Uri 对应的文件路径；找不到返回 null */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA},
				null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * 解码图片文件，按 percent 缩放（100 为原尺寸）；无法解码返回 null
	 */
	public static Bitmap decodeImage(String path, int percent) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null || percent >= 100) {
			return bitmap;
		}
		// Example: 1000x750 at 50 percent gives 500x375; max(1, ...) keeps a very small percent
		// from producing a zero size, which createScaledBitmap rejects.
		int width = Math.max(1, bitmap.getWidth() * percent / 100);
		int height = Math.max(1, bitmap.getHeight() * percent / 100);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 以 quality（0-100）压缩成 JPEG 写入 file；bitmap 为空或写入失败返回 null
	 */
	public static File compressToFile(Bitmap bitmap, int quality, File file) {
		if (bitmap == null) {
			return null;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// Flushed before returning, so the bytes are written out before the caller gets the
			// file; close follows in finally.
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
