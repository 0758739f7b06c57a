// Stand-in for Google Play billing: what the account owns.
package com.eq4096.up.google.google;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	List<Purchase> purchases = new ArrayList<Purchase>();

	/**
	 * Returns the live list; Google's returns a copy holding one purchase per SKU.
	 */
	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
