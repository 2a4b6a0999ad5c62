// Stand-in for the Google Mobile Ads interstitial (no ad network here): it never loads; loadAd reports onAdFailedToLoad (no fill) later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
	static final int ERROR_CODE_NO_FILL = 3;

	String mAdUnitId;
	AdListener mAdListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		mAdListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (mAdListener != null)
				mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
		});
	}

	// Nothing is ever loaded, so there is nothing to show.
	public void show()
	{
	}
}
