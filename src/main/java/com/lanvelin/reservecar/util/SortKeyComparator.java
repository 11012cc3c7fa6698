package com.lanvelin.reservecar.util;

import java.util.Comparator;

/**
 * 联系人排序：按首字母 A-Z，非字母（#）排在最后，同一字母内按排序键
 */
public class SortKeyComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact c1, Contact c2) {
		String l1 = c1.getSortLetter() == null ? "#" : c1.getSortLetter();
		String l2 = c2.getSortLetter() == null ? "#" : c2.getSortLetter();
		boolean letter1 = l1.matches("[A-Z]");
		boolean letter2 = l2.matches("[A-Z]");
		if (letter1 != letter2) {
			return letter1 ? -1 : 1;
		}
		int byLetter = l1.compareTo(l2);
		if (byLetter != 0) {
			return byLetter;
		}
		String k1 = c1.getSortKey() == null ? "" : c1.getSortKey();
		String k2 = c2.getSortKey() == null ? "" : c2.getSortKey();
		return k1.compareToIgnoreCase(k2);
	}
}
