/*
 * Orders contacts by their sortLetters text, with "#" after everything else. Two "#" entries
 * compare equal, and sortLetters must not be null.
 */
package com.solvatro.iznote.util;

import com.solvatro.iznote.entity.EUser;

import java.util.Comparator;

/**
 * 按拼音首字母（sortLetters）排序联系人，"#" 排在最后
 */
public class PinyinComparator implements Comparator<EUser> {

	@Override
	public int compare(EUser o1, EUser o2) {
		String l1 = o1.getSortLetters(), l2 = o2.getSortLetters();
		if ("#".equals(l1) && !"#".equals(l2)) {
			return 1;
		} else if (!"#".equals(l1) && "#".equals(l2)) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
