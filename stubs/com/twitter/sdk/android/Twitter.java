// Stand-in for the Twitter kit (no Twitter here): holds its auth config.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter
{
	public final TwitterAuthConfig authConfig;

	public Twitter(TwitterAuthConfig authConfig)
	{
		this.authConfig = authConfig;
	}
}
