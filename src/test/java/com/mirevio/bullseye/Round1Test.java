/*
 * Plays round 1 under Robolectric the way a player would. throwAt builds a timed swipe on
 * dartHolder that lands at a chosen angle and ring. answer presses an enabled button according to
 * whether its text matches the question's "Correct Answer". closeMessage dismisses any intro or
 * message box first. Each test calls Screens.startGame, then begin, then alternates throws and
 * answers, checking the shared GameState in BullseyeApplication.g_App and the texts on screen.
 * Round2Test reuses the throw and answer helpers, and the other round tests reuse text.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Round 1 and its rules. The rounds time their timers and swipes by System.currentTimeMillis, so those classes are instrumented to read the looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class Round1Test
{
	// Ring index for a throw off the board: throwAt adds 40 pixels for each ring beyond
	// m_BoardRadii and no half-ring offset.
	private static final int MISS = 9;

	@Test
	public void roundOneAsksTopicQuestionsUntilLivesRunOutThenOpensRoundTwoMovie()
	{
		Screens.startGame(1);
		GameplayRound1Activity a = begin(GameplayRound1Activity.class);
		GameState game = BullseyeApplication.g_App.gameState;
		// A bull opens the General Knowledge question for 200 points, while ring 1 at 0 degrees
		// below opens the first chosen topic for 100.
		throwAt(a, 0, 0);
		assertEquals("General Knowledge FOR 200 POINTS", text(a, R.id.categoryText));
		assertEquals("Bullseye", a.currentQuestion.questionInfo.get("Category"));
		answer(a, true);
		assertEquals("200", text(a, R.id.score));
		throwAt(a, 0, 1);
		assertEquals(game.round1Topics.get(0) + " FOR 100 POINTS", text(a, R.id.categoryText));
		assertEquals(game.round1Topics.get(0), a.currentQuestion.questionInfo.get("Category"));
		// A wrong answer costs a life and scores nothing, which is why the score is still 200 at
		// the end.
		answer(a, false);
		assertEquals(2, game.player1Lives);
		// This ring 2 throw at 10 degrees opens no question and takes a life.
		throwAt(a, 10, 2);
		assertEquals(View.GONE, a.findViewById(R.id.questionOverlay).getVisibility());
		assertEquals(1, game.player1Lives);
		throwAt(a, 0, MISS);
		assertEquals(0, game.player1Lives);
		assertEquals(200, game.player1Score);
		assertEquals("You ran out of lives", text(a, R.id.endOfRoundTitleText));
		Button next = (Button)a.findViewById(R.id.endOfRoundContinueButton);
		assertEquals("CONTINUE TO ROUND 2", next.getText().toString());
		// The idle lets the click's activity start be recorded before it is read.
		next.performClick();
		Screens.idle();
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound2.ordinal(), Screens.started(a, MovieActivity.class).getIntExtra("Movie", -1));
	}

	@Test
	public void roundOneHandsWrongAnswersOverOnceAlternatesAndEndsOnLivesOrTenTopics()
	{
		Screens.startGame(2);
		GameplayRound1Activity a = begin(GameplayRound1Activity.class);
		GameState game = BullseyeApplication.g_App.gameState;
		assertTrue(text(a, R.id.introDescription).endsWith("ANN to play first."));
		// With two players, ANN's wrong answer hands the question to BOB once, and BOB's right
		// answer scores the 100 for BOB.
		throwAt(a, 36, 1);
		answer(a, false);
		assertEquals(1, game.currentPlayer);
		assertEquals(View.VISIBLE, a.findViewById(R.id.questionOverlay).getVisibility());
		assertEquals("It's your turn to answer.", text(a, R.id.messageBoxDescription));
		answer(a, true);
		assertEquals(0, game.player1Score);
		assertEquals(100, game.player2Score);
		assertEquals("BOB", text(a, R.id.messageBoxTitle));
		assertEquals(1, game.currentPlayer);
		throwAt(a, 72, 1);
		// Both players answer wrongly here: the question closes and ANN, who threw, loses the
		// life, so ANN drops to 1 while BOB keeps 2.
		answer(a, false);
		assertEquals(0, game.currentPlayer);
		answer(a, false);
		assertEquals(View.GONE, a.findViewById(R.id.questionOverlay).getVisibility());
		assertEquals(1, game.player1Lives);
		assertEquals(2, game.player2Lives);
		assertEquals(0, game.currentPlayer);
		// ANN's turn ends on running out of lives, and play stays with BOB through BOB's two
		// misses until the round ends.
		throwAt(a, 36, 2);
		assertEquals("ANN is out of lives", text(a, R.id.introTitle));
		assertEquals(1, game.currentPlayer);
		throwAt(a, 0, MISS);
		assertEquals(1, game.currentPlayer);
		throwAt(a, 0, MISS);
		assertEquals("SCORES AT THE END OF ROUND 1", text(a, R.id.endOfRoundTitleText));
		assertEquals("BOB", text(a, R.id.endOfRoundPlayer2Name));
		assertEquals("100", text(a, R.id.endOfRoundPlayer2Points));

		Screens.startGame(1);
		a = begin(GameplayRound1Activity.class);
		// Ten ring 2 throws, 36 degrees apart and each answered right, close the round on topics
		// with no life lost and 500 points.
		for( int segment = 0 ; segment < 10 ; segment++ )
		{
			assertEquals(View.GONE, a.findViewById(R.id.endOfRoundOverlay).getVisibility());
			throwAt(a, segment * 36, 2);
			answer(a, true);
		}
		assertEquals(3, BullseyeApplication.g_App.gameState.player1Lives);
		assertEquals("Well done!\nYour score at the end of round 1", text(a, R.id.endOfRoundTitleText));
		assertEquals("500", text(a, R.id.endOfRoundPlayer1Points));
	}

	@Test
	public void aTapDropsTheDartAndACancelledSwipeLeavesTheNextThrowItsOwn()
	{
		Screens.startGame(1);
		GameplayRound1Activity a = begin(GameplayRound1Activity.class);
		// Pressed and released in the same millisecond: the dart drops straight down, off the board
		touch(a, MotionEvent.ACTION_DOWN, 150, 250);
		touch(a, MotionEvent.ACTION_UP, 150, 250);
		// A tap gives no swipe speed, so the dart's end x is half the holder's width, within one
		// pixel.
		assertEquals(a.dartHolder.getMeasuredWidth() / 2, a.m_CurrentDartEndX, 1);
		// The idle lets the dropped dart fall; the miss takes player 1 from 3 lives to 2.
		Screens.idleFor(2500);
		assertEquals(2, BullseyeApplication.g_App.gameState.player1Lives);
		// A parent taking the gesture cancels it; the next swipe throws from its own start
		touch(a, MotionEvent.ACTION_DOWN, 300, 400);
		touch(a, MotionEvent.ACTION_MOVE, 300, 300);
		touch(a, MotionEvent.ACTION_CANCEL, 300, 300);
		// throwAt starts at (150, 250); had the cancelled swipe's start at (300, 400) been kept,
		// this throw would not reach the bull.
		throwAt(a, 0, 0);
		assertEquals("General Knowledge FOR 200 POINTS", text(a, R.id.categoryText));
	}

	/** Opens the round, presses the intro's Continue and runs the 3-2-1 countdown. */
	static <T extends GameplayActivity> T begin(Class<T> round)
	{
		T a = Screens.open(round);
		a.findViewById(R.id.introContinue).performClick();
		// 4.5 seconds covers the 3-2-1 countdown so that a dart is ready.
		Screens.idleFor(4500);
		return a;
	}

	static String text(GameplayActivity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Swipes on dartHolder so the dart lands at the given angle (clockwise from 12 o'clock) in the middle of the given ring; rings past the last are off the board. */
	static void throwAt(GameplayActivity a, double degrees, int ring)
	{
		closeMessage(a);
		// d is the distance from the centre: the full widths of the inner rings plus half of the
		// target ring, e.g. ring 1 with radii 30 and 20 gives 30 + 10 = 40.
		float d = 0;
		for( int i = 0 ; i < ring ; i++ )
			d += i < a.m_BoardRadii.length ? a.m_BoardRadii[i] : 40;
		if( ring < a.m_BoardRadii.length )
			d += a.m_BoardRadii[ring] / 2;
		float h = a.dartHolder.getMeasuredHeight(), x = 150, y = 250;
		// The horizontal offset is half the target's x; the vertical one is the target's y less
		// half the holder's height, over 1.5. At 0 degrees with d = 40 and h = 300: dx = 0, dy =
		// (-40 - 150) / 1.5 ≈ -126.7.
		float dx = (float)(d * Math.sin(Math.toRadians(degrees))) / 2, dy = ((float)(-d * Math.cos(Math.toRadians(degrees))) - h / 2) / 1.5f;
		// Taken before the down event so that down to up spans exactly 100 ms.
		long up = SystemClock.uptimeMillis() + 100;
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		// The move goes halfway along the swipe, 50 ms in.
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		touch(a, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		// the swipe's speed is taken over exactly 100 ms (laying out the moved dart may tick the clock)
		ShadowSystemClock.advanceBy(Duration.ofMillis(up - SystemClock.uptimeMillis()));
		touch(a, MotionEvent.ACTION_UP, x + dx, y + dy);
		// 2.5 seconds lets the dart fly, land and bring up whatever the hit opens.
		Screens.idleFor(2500);
	}

	static void touch(GameplayActivity a, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Each event gets the current uptime as both its down time and its event time.
		a.dartHolder.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void answer(GameplayActivity a, boolean right)
	{
		closeMessage(a);
		// A button is chosen by comparing its text with this value; disabled buttons are skipped,
		// and the first match is pressed.
		Object correct = a.currentQuestion.questionInfo.get("Correct Answer");
		for( int id : new int[] { R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4 } )
		{
			Button button = (Button)a.findViewById(id);
			if( button.isEnabled() && button.getText().toString().equals(correct) == right )
			{
				button.performClick();
				// 1.5 seconds lets the answer's result play out.
				Screens.idleFor(1500);
				return;
			}
		}
		fail("no answer to press");
	}

	static void closeMessage(GameplayActivity a)
	{
		// Calls the Continue handler directly, so the helpers can be used whether or not a message
		// is up.
		if( a.findViewById(R.id.messageBoxView).getVisibility() == View.VISIBLE || a.findViewById(R.id.introView).getVisibility() == View.VISIBLE )
			a.introContinuePressed(null);
	}
}
