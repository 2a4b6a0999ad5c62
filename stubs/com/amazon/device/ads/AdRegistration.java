// Stand-in for Amazon Mobile Ads' AdRegistration (no ad network here): holds the app key it is given.
package com.amazon.device.ads;

public final class AdRegistration
{
	public static String appKey;

	public static void setAppKey(String key)
	{
		appKey = key;
	}
}
