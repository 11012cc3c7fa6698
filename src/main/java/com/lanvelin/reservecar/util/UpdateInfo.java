package com.lanvelin.reservecar.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * 版本信息，来自版本文件 CarReserveVersion.xml：
 * &lt;update&gt;&lt;versionCode&gt;&lt;versionName&gt;&lt;url&gt;（安装包地址）&lt;updateLog&gt;（更新说明）&lt;/update&gt;
 */
public class UpdateInfo {

	private int versionCode;
	private String versionName = "";
	private String url = "";
	private String updateLog = "";

	public static UpdateInfo parse(InputStream in) throws Exception {
		UpdateInfo info = new UpdateInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("versionCode".equals(name)) {
				info.versionCode = Integer.parseInt(parser.nextText().trim());
			} else if ("versionName".equals(name)) {
				info.versionName = parser.nextText().trim();
			} else if ("url".equals(name)) {
				info.url = parser.nextText().trim();
			} else if ("updateLog".equals(name)) {
				info.updateLog = parser.nextText().trim();
			}
		}
		return info;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUrl() {
		return url;
	}

	public String getUpdateLog() {
		return updateLog;
	}
}
