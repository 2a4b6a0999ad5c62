/*
 * Launches the splash screen the way the system launcher would and checks the first-run preference
 * defaults. It then walks through three splash screens, asserting that each one hands over after
 * about its expected delay, and finally taps the intro video to reach the main menu.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launcherWritesDefaultsAndRunsSplashesIntoMainMenu() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		long start = System.currentTimeMillis();
		SplashActivity splash = Screens.open(SplashActivity.class, launch);
		assertEquals("Player", Screens.prefs().getString("DefaultName", null));
		assertEquals(1.0f, Screens.prefs().getFloat("SFX", 0), 0);
		assertEquals(1.0f, Screens.prefs().getFloat("Music", 0), 0);
		assertTrue(Screens.prefs().getBoolean("PushEnabled", false));

		// These are the minimum delays for each splash hop. Each measured wait must fall in [wait,
		// wait + 2900) ms, so the 4000 ms splash passes anywhere from 4000 to 6899 ms.
		long[] waits = { 4000, 1000, 1000 };
		for( long wait : waits )
		{
			Intent next = Start.waitForNextScreen(splash, 20000);
			long waited = System.currentTimeMillis() - start;
			assertTrue("waited " + waited, waited >= wait && waited < wait + 2900);
			// Restarting the clock after each hop makes the next bound time only that hop, not the
			// total since launch.
			start = System.currentTimeMillis();
			splash = Screens.open(SplashActivity.class, next);
		}
		VideoView video = (VideoView)splash.findViewById(R.id.videoView);
		assertEquals("android.resource://com.mirevio.bullseye/" + 0x7f05003d, shadowOf(video).getVideoURIString());
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Screens.follow(splash, MainMenuActivity.class);
	}
}
