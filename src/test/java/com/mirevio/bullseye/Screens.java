package com.mirevio.bullseye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Test helper: opens screens by their intents as Android would and runs the main looper. */
class Screens
{
	static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen)
	{
		return open(screen, new Intent());
	}

	/** The intent the screen started last, asserted to name the given class. */
	static Intent started(Activity from, Class<?> expected)
	{
		// This takes the intent off the shadow's queue, so a second call sees the next one or
		// null.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens the screen that the given one started. */
	static <T extends Activity> T follow(Activity from, Class<T> expected)
	{
		return open(expected, started(from, expected));
	}

	static void idle()
	{
		// Runs only what is due now; delayed posts wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The billing stand-in keeps the skus a test paid for across tests. */
	static void clearPaidSkus() throws Exception
	{
		// The name must match the field in IabHelper, or this throws NoSuchFieldException.
		java.lang.reflect.Field paid = com.mirevio.bullseye.util.IabHelper.class.getDeclaredField("s_PaidSkus");
		paid.setAccessible(true);
		((java.util.Set)paid.get(null)).clear();
	}

	static SharedPreferences prefs()
	{
		return BullseyeApplication.getSharedPrefs();
	}

	/** Starts a game on the General Knowledge pack as name entry does. */
	static void startGame(int numPlayers)
	{
		// commit() writes at once, so startNewGame reads these values.
		prefs().edit().putString("QuestionPack", "General Knowledge").putInt("NumPlayers", numPlayers)
				.putString("Player1Name", "ANN").putString("Player2Name", "BOB").commit();
		BullseyeApplication.g_App.startNewGame();
	}
}
