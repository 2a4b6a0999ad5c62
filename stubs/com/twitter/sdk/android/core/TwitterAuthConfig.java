// Stand-in for the Twitter kit's TwitterAuthConfig (no Twitter here): holds the consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig
{
	public final String consumerKey;
	public final String consumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
