// Stand-in for Google Play services' Scope (not available here): an OAuth scope URI given to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Scope
{
	final String mScopeUri;

	public Scope(String scopeUri)
	{
		mScopeUri = scopeUri;
	}

	public String toString()
	{
		return mScopeUri;
	}
}
