// Stand-in for the in-app billing helper's SkuDetails (no store here): a sku's price text.
package com.mirevio.bullseye.util;

public class SkuDetails
{
	final String mPrice;

	public SkuDetails(String price)
	{
		mPrice = price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
