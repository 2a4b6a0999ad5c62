// Stand-in for Flurry analytics (no analytics service here): holds the key it is given and counts open sessions.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent
{
	public static String apiKey;
	public static int openSessions;

	public static void onStartSession(Context context, String key)
	{
		apiKey = key;
		openSessions++;
	}

	public static void onEndSession(Context context)
	{
		openSessions--;
	}
}
