/*
 * Plays round 2 with Round1Test's helpers, where three darts set a stake that a right answer banks
 * and a wrong one loses, each player's turn being timed. The looper clock drives the throws and
 * the turn timers.
 */
package com.mirevio.bullseye;

import static com.mirevio.bullseye.Round1Test.answer;
import static com.mirevio.bullseye.Round1Test.begin;
import static com.mirevio.bullseye.Round1Test.closeMessage;
import static com.mirevio.bullseye.Round1Test.text;
import static com.mirevio.bullseye.Round1Test.throwAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Round 2 and its rules; timers and swipes read the looper clock as in Round1Test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class Round2Test
{
	@Test
	public void roundTwoScoresThreeDartsAndBanksTheStakeOnARightAnswer()
	{
		Screens.startGame(1);
		GameplayRound2Activity a = begin(GameplayRound2Activity.class);
		GameState game = BullseyeApplication.g_App.gameState;
		assertEquals("WELCOME TO ROUND 2", text(a, R.id.introTitle));
		// Ring 3 at 0 degrees scores 60, ring 5 at 90 scores 12 and the bull 50, so the stake is
		// 60 + 12 + 50 = 122.
		throwAt(a, 0, 3);
		throwAt(a, 90, 5);
		assertEquals("60", text(a, R.id.dartScore1));
		assertEquals("12", text(a, R.id.dartScore2));
		throwAt(a, 0, 0);
		assertEquals("50", text(a, R.id.dartScore3));
		assertEquals("122", text(a, R.id.dartScoreTotal));
		assertEquals("FOR 122 POINTS", text(a, R.id.categoryText));
		// The right answer banks 122 into both the score and round2Score and resets the dart total
		// to "-".
		answer(a, true);
		assertEquals("122", text(a, R.id.score));
		assertEquals(122, game.round2Score);
		assertEquals("-", text(a, R.id.dartScoreTotal));
		// Between 70 and 90 whole seconds remain after these throws, shown as m:ss, e.g. 80 as
		// "1:20".
		int left = (int)game.round2Time;
		assertTrue(left > 70 && left < 90);
		assertEquals(String.format("%d:%02d", left / 60, left % 60), text(a, R.id.timeText));
	}

	@Test
	public void roundTwoLeaderThrowsFirstStakeLostOnWrongAnswerTimeUpHandsOverOnceThenEnds()
	{
		Screens.startGame(2);
		GameState game = BullseyeApplication.g_App.gameState;
		// BOB leads on 10 points and so throws first.
		game.player2Score = 10;
		GameplayRound2Activity a = begin(GameplayRound2Activity.class);
		assertTrue(text(a, R.id.introDescription).startsWith("BOB throws first."));
		assertEquals(1, game.currentPlayer);
		throwAt(a, 0, 1);
		throwAt(a, 180, 2);
		throwAt(a, 270, 4);
		assertEquals("25", text(a, R.id.dartScore1));
		assertEquals("3", text(a, R.id.dartScore2));
		assertEquals("11", text(a, R.id.dartScore3));
		assertEquals("FOR 39 POINTS", text(a, R.id.categoryText));
		// 25 + 3 + 11 = 39 is staked and lost: BOB stays on 10.
		answer(a, false);
		assertEquals(10, game.player2Score);
		assertEquals(0, game.round2Score);
		// Ninety seconds of idling runs out BOB's clock, so the turn passes to ANN with a fresh
		// 1:30 and the round goes on.
		Screens.idleFor(90000);
		assertEquals("Time's Up!", text(a, R.id.messageBoxTitle));
		assertEquals("It's ANN's turn.", text(a, R.id.messageBoxDescription));
		assertEquals(0, game.currentPlayer);
		assertEquals("1:30", text(a, R.id.timeText));
		assertEquals(View.GONE, a.findViewById(R.id.endOfRoundOverlay).getVisibility());
		closeMessage(a);
		// ANN's 91 seconds end the round.
		Screens.idleFor(91000);
		assertEquals("Your score at the end of round 2", text(a, R.id.endOfRoundTitleText));
		assertEquals("BOB", text(a, R.id.endOfRoundPlayer2Name));
		assertEquals(0, game.currentPlayer);
	}
}
