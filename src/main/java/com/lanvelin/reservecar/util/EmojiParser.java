/*
 * Lists the face images in assets, lays them out as paged grids that insert a face into an
 * EditText, and renders face tokens in text as images. loadFaceList feeds both getPageCount and
 * createFacePage. parse caches the same list as a set on first use to decide which bracketed
 * tokens are real faces. Each span decodes its PNG from assets again and scales it to a square the
 * size of the target's text.
 */
package com.lanvelin.reservecar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvelin.reservecar.adapter.FaceImageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：图片在 assets 的 p/ 目录下（如 p/f001.png），在文字中写作 "[f001]"，显示时换成图片
 */
public class EmojiParser {

	private static final String FACE_DIR = "p";
	/**
	 * Matches a bracketed name with no brackets inside: "[f001]" captures "f001", and "[[f001]"
	 * matches only from the inner bracket.
	 */
	private static final Pattern FACE_TOKEN = Pattern.compile("\\[([^\\[\\]]+)\\]");
	/** p/ 下的表情文件名（assets 不会变，读一次） */
	private static Set<String> faceFiles;

	/** p/ 下的表情文件名，按名称排序 */
	public static List<String> loadFaceList(Context context) {
		List<String> faces = new ArrayList<String>();
		try {
			String[] names = context.getAssets().list(FACE_DIR);
			if (names != null) {
				// Sorted so that faces appear in file-name order across the pages.
				Arrays.sort(names);
				for (String name : names) {
					if (name.endsWith(".png")) {
						faces.add(name);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return faces;
	}

	/** 每页 columns x rows 个表情所需的页数 */
	public static int getPageCount(int faceCount, int columns, int rows) {
		int pageSize = columns * rows;
		// Ceiling division: 50 faces at 7 columns by 3 rows gives (50 + 20) / 21 = 3 pages.
		// columns and rows must be positive.
		return (faceCount + pageSize - 1) / pageSize;
	}

	/** 第 page 页的表情网格；点击一个表情把它插入 input 的光标处 */
	public static View createFacePage(final Context context, int page, List<String> faceList, int columns, int rows,
			final EditText input) {
		int pageSize = columns * rows;
		// In that example page 2 takes indices 42 to 50, the last eight faces; the min keeps the
		// last page from running past the list.
		final List<String> faces = faceList.subList(page * pageSize, Math.min(faceList.size(), (page + 1) * pageSize));
		GridView grid = new GridView(context);
		grid.setNumColumns(columns);
		grid.setAdapter(new FaceImageAdapter(faces, context));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String token = "[" + faceName(faces.get(position)) + "]";
				SpannableStringBuilder face = new SpannableStringBuilder(token);
				ImageSpan span = faceSpan(context, faces.get(position), (int) input.getTextSize());
				// Without a decodable image, the plain token text is still inserted, so the
				// message keeps its [name] form.
				if (span != null) {
					face.setSpan(span, 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				Editable text = input.getText();
				// A position can be -1 when there is no cursor, and start can exceed end for a
				// backward selection; both are normalised before replacing.
				int start = Math.max(input.getSelectionStart(), 0);
				int end = Math.max(input.getSelectionEnd(), 0);
				text.replace(Math.min(start, end), Math.max(start, end), face);
			}
		});
		return grid;
	}

	/** 把文字中的表情写法换成图片，其余文字不变 */
	public static SpannableStringBuilder parse(Context context, TextView view, String content) {
		SpannableStringBuilder text = new SpannableStringBuilder(content == null ? "" : content);
		if (faceFiles == null) {
			faceFiles = new HashSet<String>(loadFaceList(context));
		}
		Matcher m = FACE_TOKEN.matcher(text);
		while (m.find()) {
			String file = m.group(1) + ".png";
			// Bracketed text that names no asset file stays plain text.
			if (faceFiles.contains(file)) {
				ImageSpan span = faceSpan(context, file, (int) view.getTextSize());
				if (span != null) {
					text.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return text;
	}

	private static String faceName(String file) {
		int dot = file.lastIndexOf('.');
		return dot < 0 ? file : file.substring(0, dot);
	}

	private static ImageSpan faceSpan(Context context, String file, int size) {
		InputStream in = null;
		try {
			in = context.getAssets().open(FACE_DIR + "/" + file);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			// The image becomes a square of the text size in pixels, at least 1 so that
			// createScaledBitmap gets a valid size.
			int side = Math.max(size, 1);
			return new ImageSpan(context, Bitmap.createScaledBitmap(bitmap, side, side, true));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
