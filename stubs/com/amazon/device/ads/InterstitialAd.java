// Stand-in for Amazon Mobile Ads' interstitial (no ad network here): no ad is ever found; loadAd reports onAdFailedToLoad later on the main thread.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
	AdListener mListener;
	int mTimeout;

	public InterstitialAd(Context context)
	{
	}

	public void setListener(AdListener listener)
	{
		mListener = listener;
	}

	public boolean loadAd()
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (mListener != null)
				mListener.onAdFailedToLoad(this, new AdError("No ad found."));
		});
		return true;
	}

	// Nothing is ever loaded, so nothing can be shown.
	public boolean showAd()
	{
		return false;
	}

	public void setTimeout(int timeout)
	{
		mTimeout = timeout;
	}
}
