/* Part of the Google Play billing stand-in (see IabHelper): the purchases the store knows of. */
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	List<String> mOwnedSkus = new ArrayList<String>();

	void addPurchase(Purchase p) {
		if (!mOwnedSkus.contains(p.getSku())) {
			mOwnedSkus.add(p.getSku());
		}
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mOwnedSkus);
	}
}
