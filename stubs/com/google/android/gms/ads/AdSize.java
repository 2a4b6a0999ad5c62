// Stand-in for the Google Mobile Ads banner size (no ad network here).
package com.google.android.gms.ads;

public final class AdSize
{
	// Full width, automatic height.
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	final int mWidth;
	final int mHeight;

	public AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}
}
