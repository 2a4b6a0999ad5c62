// Stand-in for the Google Play in-app billing helper (no store here): setup succeeds, the inventory holds no purchase, a purchase flow ends unpaid unless a test recorded that sku; every answer comes later on the main thread.
package com.mirevio.bullseye.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// Skus a test has paid for; nothing in the app adds to it.
	static final Set<String> s_PaidSkus = new HashSet<String>();

	public static void recordPurchaseForTest(String sku)
	{
		s_PaidSkus.add(sku);
	}

	boolean mDisposed;
	int mRequestCode;
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Ignores the key, which the real helper uses to verify purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(() -> { if (!mDisposed) r.run(); });
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		post(() -> listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory()));
	}

	// The store screen closes at once: paid only for a sku a test recorded, otherwise cancelled.
	public void launchPurchaseFlow(Activity act, final String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		// Answers itself with null data instead of waiting for the store activity's result.
		post(() -> handleActivityResult(requestCode, s_PaidSkus.contains(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK && s_PaidSkus.contains(mPurchasingSku))
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingSku));
		else
			listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_USER_CANCELLED, "Purchase not paid."), null);
		return true;
	}

	public void dispose()
	{
		mDisposed = true;
		mPurchaseListener = null;
	}
}
