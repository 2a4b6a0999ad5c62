// Stand-in for Google Play services' Api token (not available here): names an API given to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api
{
	final String mName;

	public Api(String name)
	{
		mName = name;
	}

	public String toString()
	{
		return mName;
	}
}
