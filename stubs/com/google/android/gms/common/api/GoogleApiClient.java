// Stand-in for Google Play services' GoogleApiClient (not available here): sign-in always works; connect() reports onConnected later on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static final class Builder
	{
		final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener)
		{
			mCallbacks.add(listener);
			return this;
		}

		// Connecting never fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		/**
		 * build never checks that an API was added, unlike Play services, which throws
		 * IllegalStateException when addApi was never called.
		 */
		public GoogleApiClient build()
		{
			return new GoogleApiClient(mCallbacks);
		}
	}

	final List<ConnectionCallbacks> mCallbacks;
	boolean mConnected;
	boolean mConnecting;

	GoogleApiClient(List<ConnectionCallbacks> callbacks)
	{
		mCallbacks = callbacks;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}

	public void connect()
	{
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (!mConnecting)
				return; // disconnect() came first
			mConnecting = false;
			mConnected = true;
			for (ConnectionCallbacks c : mCallbacks)
				c.onConnected(null);
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}
}
