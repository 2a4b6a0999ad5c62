// Stand-in for the Parse SDK: its server is gone, and the real library can be initialised only once per process, while Robolectric creates the Application for every test. Holds the keys it is given.
package com.parse;

import android.content.Context;

public final class Parse
{
	public static String applicationId;
	public static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey)
	{
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}
}
