// Stand-in for the Presage ad SDK (no ad network here): adToServe never finds an ad and reports onAdNotFound later on the main thread.
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.utils.IADHandler;

public class Presage
{
	static final Presage s_Instance = new Presage();

	public static Presage getInstance()
	{
		return s_Instance;
	}

	Context mContext;
	boolean mStarted;

	public void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Only sets a flag; nothing connects.
	 */
	public void start()
	{
		mStarted = true;
	}

	public void adToServe(String type, final IADHandler handler)
	{
		new Handler(Looper.getMainLooper()).post(() -> handler.onAdNotFound());
	}
}
