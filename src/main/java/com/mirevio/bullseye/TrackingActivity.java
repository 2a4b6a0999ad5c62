/*
 * Opens a Flurry analytics session with the key from a string resource in onStart and ends it in
 * onStop, for every subclass.
 */
package com.mirevio.bullseye;

import com.flurry.android.FlurryAgent;

public class TrackingActivity extends IAPActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		
		FlurryAgent.onStartSession(getApplicationContext(), getResources().getString(R.string.flurry_id));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(getApplicationContext());
	}
}
