// Stand-in for the in-app billing helper's Purchase (no store here): the sku that was paid for.
package com.mirevio.bullseye.util;

public class Purchase
{
	final String mSku;

	public Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
