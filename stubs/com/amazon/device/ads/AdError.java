// Stand-in for Amazon Mobile Ads' AdError (no ad network here): why an ad did not load.
package com.amazon.device.ads;

public class AdError
{
	final String mMessage;

	public AdError(String message)
	{
		mMessage = message;
	}

	public String toString()
	{
		return "AdError: " + mMessage;
	}
}
