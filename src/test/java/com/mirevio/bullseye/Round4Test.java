/*
 * Plays round 4, the gamble of six darts for the star prize, and the end of game after it.
 * playRound4 swipes real darts, while the other tests call dartHitSegment and run continueTimer
 * once per dart. The tests check the 101-point threshold and the points and prize it pays, and the
 * end text for each player count, seat, thrower and gamble choice. They also check the twenty high
 * scores kept in SharedPreferences, and the leaderboard score and achievements recorded in
 * Games.Leaderboards.scores and Games.Achievements.unlocked, both cleared before the tests that
 * read them.
 */
package com.mirevio.bullseye;

import static com.mirevio.bullseye.Round1Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The rounds time their timers and swipes by System.currentTimeMillis: instrumented, those classes read the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class Round4Test
{
	@Test
	public void sixDartsOver100WinTheStarPrizeAndGameOverOffersItsButtons()
	{
		Screens.startGame(1);
		GameState gs = BullseyeApplication.g_App.gameState;
		gs.player1Score = 250;
		// Six single 20s make 120, over the 100 needed.
		GameplayRound4Activity act = playRound4();
		assertEquals("120", text(act, R.id.dartScoreTotal));
		assertEquals("You won Bully's Mystery Star Prize and 500 points!", text(act, R.id.endOfRoundTitleText));
		// The star prize adds 500 to the 250 held.
		assertEquals(750, gs.player1Score);
		assertEquals(View.VISIBLE, act.findViewById(R.id.endOfRoundPrizeImage).getVisibility());
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		assertEquals("Well done! You have 750 points and " + gs.player1Prizes.get(0), text(act, R.id.endOfRoundTitleText));
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		// The end text names ANN twice, with 750 points and 1 prize.
		assertEquals(act.getString(R.string.round4_end_win, "ANN", "ANN", 750, 1, "prize"), text(act, R.id.endOfGameText));
		assertEquals(750, Screens.prefs().getInt("HighScore0", 0));
		// The star prize has an index of 16 or more and is stored as a true PRIZE_ preference.
		int star = gs.player1PrizeIndices.get(0);
		assertTrue(star >= 16 && Screens.prefs().getBoolean("PRIZE_" + star, false));

		// Each end-of-game button is pressed in turn: the Facebook share's text and the Twitter
		// link both hold the score, the leaderboard button opens ChooseLeaderboardActivity, and
		// play again starts round 1's movie.
		act.endOfGameShareFacebookPressed(null);
		assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("750"));
		act.endOfGameShareTwitterPressed(null);
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().contains("750"));
		act.leaderboardPressed(null);
		Screens.started(act, ChooseLeaderboardActivity.class);
		act.showAchievementsPressed(null);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(act).getNextStartedActivity().getAction());
		act.endOfGameMainMenuPressed(null);
		Screens.started(act, MainMenuActivity.class);
		act.endOfGamePlayAgainPressed(null);
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound1.ordinal(), Screens.started(act, MovieActivity.class).getIntExtra("Movie", -1));
	}

	@Test
	public void gameOverKeepsTheBestTwentyScoresAndSendsScoreAndAchievementsToPlayGames()
	{
		SharedPreferences.Editor prefs = Screens.prefs().edit();
		// Seeds a full table of scores from 2000 down to 100 in steps of 100, each named X.
		for( int i = 0 ; i < 20 ; i++ )
			prefs.putInt("HighScore" + i, 2000 - 100 * i).putString("HighScoreName" + i, "X");
		prefs.putInt("StarPrizeWins", 2).putInt("ConsecutiveStarPrizeWins", 2).commit();
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.scores.clear();
		// Pass and play: ANN led after round 3 and did not gamble, so BOB throws for the star prize
		Screens.startGame(2);
		GameState gs = BullseyeApplication.g_App.gameState;
		gs.player1Score = 600;
		gs.player2Score = 400;
		gs.currentPlayer = 1;
		// BOB's 400 plus the 500 won makes 900, and ANN keeps 600.
		GameplayRound4Activity act = playRound4();
		assertTrue(BullseyeApplication.g_App.getGoogleClient().isConnected());
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		act.findViewById(R.id.endOfRoundContinueButton).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.endGameView).getVisibility());
		String[] names = new String[20];
		int[] scores = new int[20];
		for( int i = 0 ; i < 20 ; i++ )
		{
			scores[i] = Screens.prefs().getInt("HighScore" + i, 0);
			names[i] = Screens.prefs().getString("HighScoreName" + i, "");
			assertTrue(i == 0 || scores[i] <= scores[i - 1]);
		}
		// 2000 to 1000 fill places 0 to 10, so BOB's 900 goes ahead of the seeded 900 at 11 and
		// ANN's 600 ahead of the seeded 600 at 15. That leaves 300 last, drops 200 and 100, and
		// keeps the table at twenty.
		assertEquals(900, scores[11]);
		assertEquals("BOB", names[11]);
		assertEquals(600, scores[15]);
		assertEquals("ANN", names[15]);
		assertEquals(300, scores[19]);
		assertFalse(Screens.prefs().contains("HighScore20"));
		assertEquals(Long.valueOf(900), Games.Leaderboards.scores.get(act.getString(R.string.leaderboard_id)));
		// Exactly these four achievements are unlocked by this game, given the seeded star prize
		// counts.
		assertEquals(new HashSet<String>(Arrays.asList(act.getString(R.string.BE_ACH_01), act.getString(R.string.BE_ACH_02),
				act.getString(R.string.BE_ACH_14), act.getString(R.string.BE_ACH_15))), Games.Achievements.unlocked);
	}

	@Test
	public void round4Wins101AndLoses100()
	{
		// Runs the same round at a total of 100 and of 101 to check the threshold from both sides.
		for( int total = 100 ; total <= 101 ; total++ )
		{
			Games.Achievements.unlocked.clear();
			Screens.startGame(1);
			GameState gs = BullseyeApplication.g_App.gameState;
			gs.player1Score = 200;
			GameplayRound4Activity act = Screens.open(GameplayRound4Activity.class);
			assertEquals("200", text(act, R.id.score));
			// Ring 0 is the 50 bull; segment 1's single ring (2) scores 1; ring 6 is off the board
			int[][] darts = { { 0, 0 }, { 0, 0 }, { 1, total == 101 ? 2 : 6 }, { 0, 6 }, { 0, 6 }, { 0, 6 } };
			for( int[] dart : darts )
			{
				act.dartHitSegment(act.new DartSegment(dart[0], dart[1]));
				act.continueTimer.run();
			}
			assertEquals(total, gs.round4Score);
			// A win adds 500 to the 200 held along with one prize; a total of 100 adds nothing.
			assertEquals(total == 101 ? 700 : 200, gs.player1Score);
			assertEquals(total == 101 ? 1 : 0, gs.player1Prizes.size());
			assertEquals(total == 101 ? "You won Bully's Mystery Star Prize and 500 points!" : "Oh dear, you didn't reach the score. Here's what you could have won...", text(act, R.id.endOfRoundTitleText));
			// 101 within three darts is an achievement
			assertEquals(total == 101, Games.Achievements.unlocked.contains(act.getString(R.string.BE_ACH_03)));
			if( total == 100 )
			{
				// A lost gamble loses the points and prizes
				act.findViewById(R.id.endOfRoundContinueButton).performClick();
				// The lost gamble's text states the 200 points and 0 prizes lost.
				assertEquals("Hard luck, ANN, the star prize got away, and you lose the lot: your 200 points and 0 prizes.", text(act, R.id.endOfGameText));
			}
		}
	}

	@Test
	public void endTextFollowsTheRound4EndRules()
	{
		Screens.startGame(2);
		GameState gs = BullseyeApplication.g_App.gameState;
		// ANN holds one prize, so the expected text gives 1 "prize" when ANN threw and 0 "prizes"
		// when BOB did.
		gs.player1Prizes.add("A TV");
		GameplayRound4Activity act = Screens.open(GameplayRound4Activity.class);
		// With shownEndOfRound already true, each endOfRoundContinuePressed call below is expected
		// to fill endOfGameText.
		act.shownEndOfRound = true;
		// players, online, this device is player 2, thrower, gambled, round 4 score, scores -> text, score it names
		Object[][] cases = {
			{ 1, false, false, 0, false, 101, 700, 0, R.string.round4_end_win, 700 },
			{ 1, false, false, 0, false, 100, 700, 0, R.string.round4_end_lose, 700 },
			{ 2, false, false, 0, true, 101, 900, 300, R.string.round4_end_passplay_gamble_wins, 900 },
			{ 2, false, false, 0, true, 100, 900, 300, R.string.round4_end_passplay_gamble_loses, 300 },
			{ 2, false, false, 1, false, 101, 600, 800, R.string.round4_end_passplay_nogamble_wins_player2, 800 },
			{ 2, false, false, 1, false, 101, 600, 550, R.string.round4_end_passplay_nogamble_winsbehind_player2, 550 },
			{ 2, false, false, 1, false, 101, 600, 600, R.string.round4_end_passplay_nogamble_tie, 600 },
			{ 2, false, false, 1, false, 100, 600, 100, R.string.round4_end_passplay_nogamble_loses_player2, 600 },
			{ 2, true, true, 0, true, 100, 900, 300, R.string.round4_end_online_playergambles_loses_player1, 300 },
			{ 2, true, false, 1, false, 101, 600, 800, R.string.round4_end_online_playernogamble_wins_player1, 800 },
			{ 2, true, true, 1, false, 101, 600, 550, R.string.round4_end_online_playernogamble_winsbehind_player2, 550 },
			{ 2, true, true, 1, false, 100, 600, 100, R.string.round4_end_online_playernogamble_loses_player2, 600 },
		};
		// One activity is reused, with only GameState changed between cases.
		for( Object[] c : cases )
		{
			gs.numPlayers = (Integer)c[0];
			gs.isOnlineGame = (Boolean)c[1];
			gs.isPlayer2 = (Boolean)c[2];
			gs.currentPlayer = (Integer)c[3];
			gs.choseGamble = (Boolean)c[4];
			gs.round4Score = (Integer)c[5];
			gs.player1Score = (Integer)c[6];
			gs.player2Score = (Integer)c[7];
			act.endOfRoundContinuePressed(null);
			boolean first = gs.currentPlayer == 0;
			// Example for the pass-and-play lost gamble: ANN threw, so the arguments are "ANN",
			// "BOB", BOB's 300, 1 and "prize".
			String expected = act.getString((Integer)c[8], first ? "ANN" : "BOB", gs.numPlayers == 1 || !first ? "ANN" : "BOB", c[9], first ? 1 : 0, first ? "prize" : "prizes");
			assertEquals(expected, text(act, R.id.endOfGameText));
		}
	}

	/** Opens round 4, presses the intro's Continue and throws six darts at single 20s, 40 pixels above the bull. */
	private static GameplayRound4Activity playRound4()
	{
		GameplayRound4Activity act = Screens.open(GameplayRound4Activity.class);
		act.findViewById(R.id.introContinue).performClick();
		for( int dart = 0 ; dart < 6 ; dart++ )
			Round3Test.throwAt(act, 0, -40);
		// Three seconds lets the last dart land and the round's end show.
		Screens.idleFor(3000);
		return act;
	}
}
