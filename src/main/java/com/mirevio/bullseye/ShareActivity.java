/*
 * Builds a Twitter or Facebook share-page address from either a score line or a general app line,
 * and opens it with ACTION_VIEW. The score variants fill the %d in k_ScoreText with the score.
 * Every share method ends in openShareLink, which URL-encodes the share link from resources and
 * appends it.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.net.Uri;

/**
 * Shares a score or the app through the web share pages, which a phone opens in its browser or app.
 */
public class ShareActivity extends TrackingActivity
{
	static final String k_ScoreText = "I scored %d on the Bullseye Gameshow App. You can't beat a bit of Bully! Download the app. #lookwhatyoucouldhavewon";
	static final String k_AppText = "You can't beat a bit of Bully! Download the Bullseye Gameshow App. #lookwhatyoucouldhavewon";

	void shareScoreOnTwitter(int score)
	{
		shareOnTwitter(String.format(k_ScoreText, score));
	}

	void shareScoreOnFacebook(int score)
	{
		shareOnFacebook(String.format(k_ScoreText, score));
	}

	void shareAppOnTwitter()
	{
		shareOnTwitter(k_AppText);
	}

	void shareAppOnFacebook()
	{
		shareOnFacebook(k_AppText);
	}

	void shareOnTwitter(String text)
	{
		openShareLink("https://twitter.com/intent/tweet?text=" + Uri.encode(text) + "&url=");
	}

	void shareOnFacebook(String text)
	{
		openShareLink("https://www.facebook.com/sharer/sharer.php?quote=" + Uri.encode(text) + "&u=");
	}

	void openShareLink(String page)
	{
		// Both page strings end in an empty url or u parameter, so the encoded link appended here
		// becomes that parameter's value.
		String link = getResources().getString(R.string.share_link);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page + Uri.encode(link))));
	}
}
