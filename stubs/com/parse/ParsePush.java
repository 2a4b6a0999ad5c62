// Stand-in for Parse push (no push server here): keeps the channels this device is subscribed to; each change is reported later on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class ParsePush
{
	public static final Set<String> channels = new HashSet<String>();

	public static void subscribeInBackground(final String channel, final SaveCallback callback)
	{
		// Never fails; callback gets null.
		new Handler(Looper.getMainLooper()).post(() -> { channels.add(channel); callback.done(null); });
	}

	public static void unsubscribeInBackground(final String channel)
	{
		new Handler(Looper.getMainLooper()).post(() -> channels.remove(channel));
	}
}
