// Stand-in for Google+ sharing (not available here): the builder makes a plain send Intent with the text and the link.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static class Builder
	{
		final Intent mIntent = new Intent(Intent.ACTION_SEND);

		/**
		 * Ignores the activity, which the real builder uses.
		 */
		public Builder(Activity launchingActivity)
		{
		}

		public Builder setType(String mimeType)
		{
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text)
		{
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			mIntent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Intent getIntent()
		{
			return mIntent;
		}
	}
}
