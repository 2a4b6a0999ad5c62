/*
 * Plays round 3 two ways. The first test swipes real darts with the local throwAt, which aims at
 * pixel offsets from the board's centre. The others call dartHitSegment directly through hit,
 * which plays each hit's overlay out by running continueTimer until it clears. The tests check
 * which segments pay prizes, the alternation of throwers and the nine darts a player gets. They
 * also check the gamble offer that each mix of player count, seat and scores gets, and the end of
 * a game whose gamble is declined. GameState is read from BullseyeApplication.g_App after each
 * Screens.startGame.
 */
package com.mirevio.bullseye;

import static com.mirevio.bullseye.Round1Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The rounds time their timers and swipes by System.currentTimeMillis: instrumented, those classes read the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class Round3Test
{
	@Test
	public void round3PaysPrizesOnceListsThemAndDecliningTheGambleEndsTheGame()
	{
		Screens.startGame(1);
		GameState gs = BullseyeApplication.g_App.gameState;
		GameplayRound3Activity act = Screens.open(GameplayRound3Activity.class);
		// No countdown idle here: throwAt itself waits for a dart to be ready.
		act.findViewById(R.id.introContinue).performClick();
		throwAt(act, 0, 0);
		throwAt(act, 0, 0);
		// After two throws at the centre and the overlay delay, bullyFail shows an image and
		// player 1 has 25 points.
		Screens.idleFor(2500);
		assertNotNull(((ImageView)act.findViewById(R.id.bullyFail)).getDrawable());
		assertEquals(25, gs.player1Score);
		// One throw 19 pixels right and 46 up, then six 50 up, make nine darts in all, the count a
		// player throws, and end the round on 50 points and two prizes.
		throwAt(act, 19, -46);
		for( int i = 0 ; i < 6 ; i++ )
			throwAt(act, 0, -50);
		Screens.idleFor(5000);
		assertEquals(50, gs.player1Score);
		List prizes = gs.player1Prizes;
		assertEquals(2, prizes.size());
		assertEquals("Your score at the end of round 3", text(act, R.id.endOfRoundTitleText));
		// Two prizes are listed joined by " and ".
		assertEquals(prizes.get(0) + " and " + prizes.get(1), text(act, R.id.endOfRoundPointsText));

		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		assertEquals(act.getString(R.string.choose_gamble_1player), text(act, R.id.endOfRoundTitleText));
		assertEquals(View.VISIBLE, act.findViewById(R.id.endOfRoundGambleButton).getVisibility());
		assertEquals("Don't Gamble", text(act, R.id.endOfRoundContinueButton));
		// Declining the gamble ends the game with the points and the number of prizes.
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		assertEquals("Didn't you do well. You leave today with 50 points and 2 prizes!", text(act, R.id.endOfRoundTitleText));
		// Each prize won is stored as a true "PRIZE_" + index preference.
		for( Integer i : gs.player1PrizeIndices )
			assertTrue(Screens.prefs().getBoolean("PRIZE_" + i, false));
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.endGameView).getVisibility());
		assertEquals("You can't beat a bit of bully!", text(act, R.id.endOfGameText));
		assertEquals(50, Screens.prefs().getInt("HighScore0", 0));
	}

	@Test
	public void prizeSegmentsPayOncePerGameAndEachPlayerThrowsNine()
	{
		Screens.startGame(2);
		GameState gs = BullseyeApplication.g_App.gameState;
		GameplayRound3Activity act = Screens.open(GameplayRound3Activity.class);
		// Rings: 0 the bull, 1 the prize ring, 2 off the board
		List<Integer> paying = new ArrayList<Integer>();
		// Every segment is hit in every ring, with hitRound3Segments cleared before each hit so
		// that each check sees only that one dart.
		for( int segment = 0 ; segment < 24 ; segment++ )
			for( int ring = 0 ; ring < 3 ; ring++ )
			{
				gs.hitRound3Segments.clear();
				act.dartHitSegment(act.new DartSegment(segment, ring));
				act.continueTimer.run();
				// The bull records entry 0; a paying prize segment records the count of prize
				// segments paid so far, 1 up to 8.
				if( ring == 0 )
					assertEquals(Arrays.asList(0), gs.hitRound3Segments);
				else if( !gs.hitRound3Segments.isEmpty() )
				{
					assertEquals(1, ring);
					paying.add(segment);
					assertEquals(Arrays.asList(paying.size()), gs.hitRound3Segments);
				}
			}
		// Only every third segment from 1 pays, and only in ring 1.
		assertEquals(Arrays.asList(1, 4, 7, 10, 13, 16, 19, 22), paying);
		// 24 bulls and 8 prize segments at 25 each: 25 × 32 = 800.
		assertEquals(25 * (24 + 8), gs.player1Score);

		Screens.startGame(2);
		gs = BullseyeApplication.g_App.gameState;
		act = Screens.open(GameplayRound3Activity.class);
		// Players alternate: ANN takes segment 10 (prize 4), BOB and then ANN hit it again for
		// nothing, and BOB takes segment 13 (prize 5), so each has 25 points.
		hit(act, 10, 1);
		hit(act, 10, 1);
		hit(act, 10, 1);
		hit(act, 13, 1);
		assertEquals(Arrays.asList(4, 5), gs.hitRound3Segments);
		assertEquals(25, gs.player1Score);
		assertEquals(25, gs.player2Score);
		// Darts 4 to 17 miss while players alternate, and the round stays open until both have
		// thrown nine.
		for( int dart = 4 ; dart < 18 ; dart++ )
		{
			assertEquals(View.GONE, act.findViewById(R.id.endOfRoundOverlay).getVisibility());
			assertEquals(dart % 2, gs.currentPlayer);
			hit(act, 0, 2);
		}
		assertEquals(View.VISIBLE, act.findViewById(R.id.endOfRoundOverlay).getVisibility());
		assertEquals(9, gs.round3Player1Darts);
		assertEquals(9, gs.round3Player2Darts);
		assertEquals("+ 1 PRIZE", text(act, R.id.endOfRoundPlayer2Prizes));

		// Player 2 leads after round 2, so throws first; player 1 still gets nine
		Screens.startGame(2);
		gs = BullseyeApplication.g_App.gameState;
		gs.player2Score = 10;
		act = Screens.open(GameplayRound3Activity.class);
		for( int dart = 0 ; dart < 18 ; dart++ )
		{
			assertEquals(View.GONE, act.findViewById(R.id.endOfRoundOverlay).getVisibility());
			// With BOB leading, BOB throws every even dart, yet ANN still gets nine.
			assertEquals(1 - dart % 2, gs.currentPlayer);
			hit(act, 0, 2);
		}
		assertEquals(View.VISIBLE, act.findViewById(R.id.endOfRoundOverlay).getVisibility());
		assertEquals(9, gs.round3Player1Darts);

		// The nine prize segments win nine prizes; over a few games the first prize comes up too
		boolean teaSet = false;
		for( long game = 0 ; game < 8 ; game++ )
		{
			// Each pass stores another UUID before starting the game, and at least one of the
			// eight games has to hand out A TEA SET.
			Screens.prefs().edit().putString("UUID", new UUID(0, game).toString()).commit();
			Screens.startGame(1);
			gs = BullseyeApplication.g_App.gameState;
			act = Screens.open(GameplayRound3Activity.class);
			// Segments 1, 4, ..., 22 are the eight prize segments and the bull below is the ninth,
			// so nine distinct prizes are expected.
			for( int segment = 1 ; segment < 24 ; segment += 3 )
				hit(act, segment, 1);
			hit(act, 0, 0);
			assertEquals(9, new HashSet<Object>(gs.player1Prizes).size());
			teaSet |= gs.player1Prizes.contains("A TEA SET");
		}
		assertTrue(teaSet);
	}

	@Test
	public void gambleIsOfferedByScoreAndSeat()
	{
		// players, online, this device is player 2, scores -> offer text, gamble offered, who throws in round 4
		Object[][] cases = {
			{ 1, false, false, 0, 0, R.string.choose_gamble_1player, true, 0 },
			{ 2, true, false, 60, 40, R.string.choose_gamble_2player_win, true, 0 },
			{ 2, true, true, 60, 40, R.string.choose_gamble_2player_lose, false, 0 },
			{ 2, true, true, 40, 60, R.string.choose_gamble_2player_win, true, 1 },
			{ 2, true, false, 50, 50, R.string.choose_gamble_tie, false, 1 },
			{ 2, false, false, 40, 60, R.string.choose_gamble_2playerpassplay, true, 1 },
			{ 2, false, false, 60, 40, R.string.choose_gamble_2playerpassplay, true, 0 },
		};
		// Kept outside the loop so that the last case, pass and play with ANN leading 60 to 40, is
		// used for the gamble after it.
		GameplayRound3Activity act = null;
		for( Object[] c : cases )
		{
			Screens.startGame((Integer)c[0]);
			GameState gs = BullseyeApplication.g_App.gameState;
			gs.isOnlineGame = (Boolean)c[1];
			gs.isPlayer2 = (Boolean)c[2];
			gs.player1Score = (Integer)c[3];
			gs.player2Score = (Integer)c[4];
			act = Screens.open(GameplayRound3Activity.class);
			// Called directly to move from the end-of-round scores to the gamble offer.
			act.endOfRoundContinuePressed(null);
			boolean p1Leads = gs.player1Score > gs.player2Score;
			// The offer text names the leader first; on a tie, p1Leads is false and BOB comes
			// first.
			assertEquals(act.getString((Integer)c[5], p1Leads ? "ANN" : "BOB", p1Leads ? "BOB" : "ANN"), text(act, R.id.endOfRoundTitleText));
			assertEquals(c[6], act.findViewById(R.id.endOfRoundGambleButton).getVisibility() == View.VISIBLE);
			assertEquals(c[7], gs.currentPlayer);
		}
		// Pass and play: the leader gambles and round 4's movie follows the interstitial
		act.findViewById(R.id.endOfRoundGambleButton).performClick();
		// Ten seconds covers the interstitial before round 4's movie starts.
		Screens.idleFor(10000);
		assertTrue(BullseyeApplication.g_App.gameState.choseGamble);
		Intent movie = Screens.started(act, MovieActivity.class);
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound4.ordinal(), movie.getIntExtra("Movie", -1));
	}

	/** Lands a dart in the given segment and ring and plays the overlay through to the next dart. */
	private static void hit(GameplayActivity act, int segment, int ring)
	{
		act.dartHitSegment(act.new DartSegment(segment, ring));
		// Loops because some hits chain further overlay steps, each setting a new continueTimer.
		while( act.continueTimer != null )
			act.continueTimer.run();
	}

	/** Once a dart is ready, swipes it on dartHolder so that it lands x, y pixels from the board's centre. */
	static void throwAt(GameplayActivity act, float x, float y)
	{
		DartHolderLayout holder = act.dartHolder;
		// Waits up to 100 × 100 ms of looper time for a dart to be ready to throw.
		for( int i = 0 ; i < 100 && holder.dartThrowListener == null ; i++ )
			Screens.idleFor(100);
		int h = holder.getHeight();
		// The swipe starts at the holder's bottom centre, 20 pixels above its bottom edge.
		float sx = holder.getWidth() / 2, sy = h - 20;
		// Both events carry time 0; only the 100 ms idle between them separates them.
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
		Screens.idleFor(100);
		// 100 ms at the layout's velocity scales (0.2, 0.15), aimed from the holder's bottom centre
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sx + x / 2, sy + (y - h + h / 2) / 1.5f, 0));
	}
}
