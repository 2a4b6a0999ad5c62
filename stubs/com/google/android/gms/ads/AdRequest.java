// Stand-in for the Google Mobile Ads request (no ad network here): the test devices it names.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	final Set<String> mTestDevices;

	AdRequest(Set<String> testDevices)
	{
		mTestDevices = testDevices;
	}

	public static final class Builder
	{
		final Set<String> mTestDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId)
		{
			mTestDevices.add(deviceId);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(mTestDevices);
		}
	}
}
