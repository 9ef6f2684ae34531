/*
 * Collects the purchases IabHelper adds, in order and with duplicates kept; getAllPurchases hands
 * out a fresh copy on each call.
 */
package net.jp.sorairo.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有中(未消費)の購入データ
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) { mPurchases.add(purchase); }

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }
}
