// Stand-in for the in-app billing helper's Inventory (no store here): the store knows no prices and holds no purchase.
package com.mirevio.bullseye.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing here fills either map.
 */
public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}
}
