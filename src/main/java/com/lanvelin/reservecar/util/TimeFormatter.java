package com.lanvelin.reservecar.util;

/**
 * 时长格式化：秒数 → "x小时y分z秒"
 */
public class TimeFormatter {

	/** 非数字（或空）原样返回，空值返回 "" */
	public static String formatTime(String seconds) {
		if (seconds == null) {
			return "";
		}
		long total;
		try {
			total = (long) Double.parseDouble(seconds.trim());
		} catch (NumberFormatException e) {
			return seconds;
		}
		long hours = total / 3600;
		long minutes = total % 3600 / 60;
		long secs = total % 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append("分");
		}
		sb.append(secs).append("秒");
		return sb.toString();
	}
}
