/*
 * Returns false if either map is null. Otherwise it returns true unless some key of map1 holds
 * non-null, unequal floats in both maps. Keys missing from map2 are skipped, so {a=1} against an
 * empty map is true.
 */
package com.app.elralio.copter.utils;

import java.util.Map;

public class CollectionUtil {

	/**
	 * 比较两个map的entrySet
	 */
	public static boolean compareMapByEntrySet(Map<String, Float> map1, Map<String, Float> map2) {
		boolean mIsSame = true;
		if (null == map1 || null == map2) {
			return false;
		} else {
			for (String key : map1.keySet()) {
				if (null != map1.get(key) && null != map2.get(key)) {
					float str1Value = map1.get(key);
					float str2Value = map2.get(key);
					if (str1Value != str2Value) {
						mIsSame = false;
					}
				}
			}
		}
		return mIsSame;
	}

}
