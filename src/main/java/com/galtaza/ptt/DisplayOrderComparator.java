/*
 * Orders activities by ascending display order and places those without a display order before all
 * numbered ones. Two null orders compare equal, so orders of 5, null and 1 sort as null, 1, 5.
 */
package com.galtaza.ptt;

import java.util.Comparator;

/**
 * Comparator to sort activity by display order. 
 * 
 */
public class DisplayOrderComparator implements Comparator<TTActivity>{

	@Override
	public int compare(TTActivity lhs, TTActivity rhs) {
		if (lhs.getDisplayOrder() == null && rhs.getDisplayOrder() == null) return 0;
		if (lhs.getDisplayOrder() == null) return -1;
		if (rhs.getDisplayOrder() == null) return 1;
		return lhs.getDisplayOrder().compareTo(rhs.getDisplayOrder());
	}

}
