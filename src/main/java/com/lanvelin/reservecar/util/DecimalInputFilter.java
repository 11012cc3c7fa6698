/*
 * Rejects EditText edits that would leave a value outside the decimal pattern or above max.
 */
package com.lanvelin.reservecar.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 金额输入过滤：只允许数字和一个小数点，小数点后最多两位，数值不超过 max
 */
public class DecimalInputFilter implements InputFilter {

	private final int max;

	public DecimalInputFilter(int max) {
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Builds the text as it would read after the edit, so the checks apply to the whole value
		// rather than only to the typed characters.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length()).toString();
		if (result.length() == 0) {
			return null;
		}
		// 拒绝这次输入：返回空串时原内容保持不变
		if (!result.matches("\\d*(\\.\\d{0,2})?") || result.startsWith(".")) {
			return dest.subSequence(dstart, dend);
		}
		if (new java.math.BigDecimal(result).compareTo(java.math.BigDecimal.valueOf(max)) > 0) {
			return dest.subSequence(dstart, dend);
		}
		return null;
	}
}
