/*
 * STAND-IN: the purchases that the billing stand-in IabHelper knows of, which are none.
 */
package com.galtaza.ptt;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
