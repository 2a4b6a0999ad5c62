// Stand-in for Google Play Games services' status codes (not available here).
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
}
