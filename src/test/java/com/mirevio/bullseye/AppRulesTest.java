/*
 * Robolectric tests of app-wide rules kept in BullseyeApplication and its preferences: the
 * twenty-entry high-score table, the bought-all check behind advert removal and the pack list, the
 * news feed title, and which prize unlocks go to this device's players. Each test reads its
 * results back through the app or through Screens.prefs().
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest
{
	@Test
	public void highScoresStaySortedAndKeepTwenty()
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// Because 7 and 22 share no factor, i * 7 % 22 takes each value from 0 to 21 exactly once,
		// giving scores 0 to 210 in a scrambled order: i = 1, 2, 3, 4 give 70, 140, 210, 60.
		for( int i = 0 ; i < 22 ; i++ )
			app.saveHighScore(i * 7 % 22 * 10, "N" + i * 7 % 22 * 10);
		// A second 150 goes in above the earlier 150. Then 5 falls below twentieth place, so it
		// and the existing 20, 10 and 0 are dropped, leaving 210 down to 30 plus TIE.
		app.saveHighScore(150, "TIE");
		app.saveHighScore(5, "LOW");
		String[] names = new String[20];
		for( int i = 0 ; i < 20 ; i++ )
			names[i] = Screens.prefs().getInt("HighScore" + i, -1) + Screens.prefs().getString("HighScoreName" + i, "");
		assertEquals("[210N210, 200N200, 190N190, 180N180, 170N170, 160N160, 150TIE, 150N150, 140N140, 130N130, 120N120, 110N110, 100N100, 90N90, 80N80, 70N70, 60N60, 50N50, 40N40, 30N30]", Arrays.toString(names));
		// Only the keys HighScore0 to HighScore19 are written; there is no twenty-first slot.
		assertFalse(Screens.prefs().contains("HighScore20"));
	}

	@Test
	public void boughtAllFollowsPackOrderAndRemovesAdverts() throws Exception
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		assertBoughtAll(false);
		// Asset order: the bundle comes first, so owning it alone counts as all bought.
		app.unlockIAP("com.mirevio.bullseye.allpacks");
		assertBoughtAll(true);
		// A pack update that lists the locked Sport pack before the bundle.
		NSArray packs = (NSArray)PropertyListParser.parse(app.getAssets().open("questions/QuestionPacks.plist"));
		// Writes the asset packs back in the order 1, 2, 0 to a file in the files directory, so
		// the bundle is no longer first; setupQuestionPacks then reads that file.
		PropertyListParser.saveAsXML(new NSArray(packs.objectAtIndex(1), packs.objectAtIndex(2), packs.objectAtIndex(0)), new File(app.getFilesDir(), "QuestionPacks.plist"));
		app.setupQuestionPacks();
		// Once the bundle is no longer first, owning it alone no longer counts as all bought.
		assertBoughtAll(false);
		app.unlockIAP("com.mirevio.bullseye.sport");
		assertBoughtAll(true);
	}

	private static void assertBoughtAll(boolean all)
	{
		// Checks that advert removal moves in step with hasBoughtAllIAPs in both states.
		assertEquals(all, BullseyeApplication.g_App.hasBoughtAllIAPs());
		assertEquals(all, BullseyeApplication.g_App.advertsRemoved());
		// The pack screen hides one row when everything is bought.
		ListView list = (ListView)Screens.open(QuestionPacks.class).findViewById(R.id.questions);
		assertEquals(all ? 2 : 3, list.getAdapter().getCount());
	}

	@Test
	public void feedTitleReplacedOnlyByNewerOrEqualDate()
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// Before any update, the feed shows the default_feed_item string.
		assertEquals(app.getString(R.string.default_feed_item), app.getFeedItem());
		long t = 1700000000000L;
		String[] titles = { "A", "B", "C", "D" };
		// Trace: A at t is shown. B at t - 1000 is older and ignored, so A stays. C at the same t
		// replaces A. D is newer and replaces C.
		long[] dates = { t, t - 1000, t, t + 1000 };
		String[] shown = { "A", "A", "C", "D" };
		for( int i = 0 ; i < 4 ; i++ )
		{
			app.updateFeed(titles[i], new Date(dates[i]));
			assertEquals(shown[i], app.getFeedItem());
		}
	}

	@Test
	public void prizesUnlockForThePlayersOfThisDevice()
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// 1P, pass-and-play, online as player 1, online as player 2
		int[] players = { 1, 2, 2, 2 };
		boolean[] online = { false, false, true, true };
		// Case c owns prizes 2c and 2c + 1. One player unlocks only prize 0. Pass-and-play unlocks
		// 2 and 3. Online player 1 unlocks 4 but not the opponent's 5. Online player 2 unlocks 7
		// but not 6.
		String expected = "[true, false, true, true, true, false, false, true]";
		for( int c = 0 ; c < 4 ; c++ )
		{
			// Each case uses a fresh GameState, while unlocks made in earlier cases must still
			// hold for the final check of all eight.
			GameState game = app.gameState = new GameState();
			game.numPlayers = players[c];
			game.isOnlineGame = online[c];
			game.isPlayer2 = c == 3;
			game.player1PrizeIndices = Arrays.asList(2 * c);
			game.player2PrizeIndices = Arrays.asList(2 * c + 1);
			app.unlockPrizes();
		}
		boolean[] unlocked = new boolean[8];
		for( int i = 0 ; i < 8 ; i++ )
			unlocked[i] = app.isPrizeUnlocked(i);
		assertEquals(expected, Arrays.toString(unlocked));
	}
}
