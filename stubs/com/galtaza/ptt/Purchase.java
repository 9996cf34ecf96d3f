/*
 * STAND-IN: a purchase of the billing stand-in IabHelper, which never makes one.
 */
package com.galtaza.ptt;

public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
