/*
 * Opens the mail app on a new message to the feedback address from resources, with the app name as
 * its subject, then finishes at once without waiting for the mail app.
 */
package com.mirevio.bullseye;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Sends feedback through the phone's mail app, then closes.
 */
public class FeedbackActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.feedback_address)));
		mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		startActivity(mail);
		finish();
	}
}
