/*
 * Runs round 2 on Robolectric's looper clock. It checks that pausing freezes play, that the pause
 * menu's settings, help, new-game and quit paths behave, and that the end-of-round advert step
 * falls back to the round 3 movie when no advert loads. begin sets up a new game and opens round 2
 * through Round1Test's helper.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pause menu and interstitials in round 2, whose clock reads the looper time as in Round1Test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class PauseAndAdvertsTest
{
	@Test
	public void pauseStopsTheClockAndOffersResumeSettingsHelpNewGameAndQuit()
	{
		Screens.startGame(1);
		GameplayRound2Activity a = Screens.open(GameplayRound2Activity.class);
		GameState game = BullseyeApplication.g_App.gameState;
		a.findViewById(R.id.introContinue).performClick();
		// While paused, five seconds pass and the get-ready overlay stays up; four seconds after
		// resuming it is gone, so the clock only runs when play is not paused.
		Screens.idleFor(1000);
		a.pausePressed(null);
		assertEquals(View.VISIBLE, a.pauseView.getVisibility());
		Screens.idleFor(5000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.getReadyOverlay).getVisibility());
		a.resumePressed(null);
		assertEquals(View.GONE, a.pauseView.getVisibility());
		Screens.idleFor(4000);
		assertEquals(View.GONE, a.findViewById(R.id.getReadyOverlay).getVisibility());
		float left = game.round2Time;
		assertTrue(left < 90);
		// Pressing back during play also pauses: the remaining round time is unchanged after five
		// more seconds.
		a.onBackPressed();
		Screens.idleFor(5000);
		assertEquals(left, game.round2Time, 0);

		a.settingsPressed(null);
		Screens.started(a, SettingsActivity.class);
		a.helpPressed(null);
		TextView help = (TextView)a.findViewById(R.id.helpText);
		assertEquals(a.getString(R.string.help_oneplayer), help.getText().toString());
		a.closeHowToPlayPressed(null);
		assertNull(a.findViewById(R.id.helpText));

		// Confirming a new game is expected to replace the stored UUID, reset round 2 to its 90
		// seconds and play the round 1 intro, while answering no starts nothing.
		String uuid = Screens.prefs().getString("UUID", "");
		a.newGamePressed(null);
		assertEquals(View.VISIBLE, a.confirmQuitView.getVisibility());
		a.quitNoPressed(null);
		assertEquals(View.GONE, a.confirmQuitView.getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.newGamePressed(null);
		a.quitYesPressed(null);
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound1.ordinal(), Screens.started(a, MovieActivity.class).getIntExtra("Movie", -1));
		assertNotEquals(uuid, Screens.prefs().getString("UUID", ""));
		assertEquals(90, BullseyeApplication.g_App.gameState.round2Time, 0);

		// A new round for the quit path, which must go to the main menu and finish the round
		// screen.
		a = begin();
		a.pausePressed(null);
		a.quitPressed(null);
		assertEquals(View.VISIBLE, a.confirmQuitView.getVisibility());
		a.quitYesPressed(null);
		Screens.started(a, MainMenuActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void endOfRoundInterstitialFindsNoAdRemovesItsOverlayAndMovesOn()
	{
		GameplayRound2Activity a = begin();
		// 91 seconds outlasts the 90-second round, so the end-of-round panel shows.
		Screens.idleFor(91000);
		assertEquals("Well done!\nYour score at the end of round 2", ((TextView)a.findViewById(R.id.endOfRoundTitleText)).getText().toString());
		a.findViewById(R.id.endOfRoundContinueButton).performClick();
		// Continue first adds an advert loading view and starts nothing. Once the looper runs and
		// no advert is found, the view is removed and the round 3 intro starts.
		assertNotNull(a.findViewById(R.id.loading_advert));
		assertNull(shadowOf(a).getNextStartedActivity());
		Screens.idle();
		assertNull(a.findViewById(R.id.loading_advert));
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound3.ordinal(), Screens.started(a, MovieActivity.class).getIntExtra("Movie", -1));
	}

	// Starts a new game and opens round 2 through Round1Test.begin, which both tests reuse.
	private static GameplayRound2Activity begin()
	{
		Screens.startGame(1);
		return Round1Test.begin(GameplayRound2Activity.class);
	}
}
