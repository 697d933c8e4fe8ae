/*
 * Orders SortModel items by their sort-letter string, with "#" placed after every other value and
 * two "#" items counted equal.
 */
package com.ts.phone.util;

import com.ts.phone.model.SortModel;

import java.util.Comparator;

/***
 * 按拼音首字母排序，"#"排在最后
 *
 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		// Plain compareTo would sort "#" (char 35) before "A" (char 65), hence these two branches.
		if (o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#")) {
			return 1;
		} else if (!o1.getSortLetters().equals("#") && o2.getSortLetters().equals("#")) {
			return -1;
		} else {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
