/*
 * A Robolectric walk through game setup. Taps and list picks drive PlayActivity, QuestionPacks,
 * SelectDifficultyActivity, EnterNameActivity, MainMenuActivity and MovieActivity, and each step
 * is checked through the preferences it writes, the GameState it builds and the next activity it
 * starts. Purchases go through IabHelper and are cleared before and after each test. The helpers
 * tap, pick, remaining and labels press and read on-screen views.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirevio.bullseye.util.IabHelper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** From the Play menu through packs, difficulty and names to the round movies. */
@RunWith(RobolectricTestRunner.class)
public class GameSetupTest
{
	static final String ALL = "com.mirevio.bullseye.allpacks";
	static final String SPORT = "com.mirevio.bullseye.sport";

	@Before
	@After
	public void unpaid() throws Exception
	{
		// Runs both before and after each test, so paid SKUs from one test do not carry into
		// another.
		Screens.clearPaidSkus();
	}

	@Test
	public void playMenuQuickStandardAndTwoPlayer()
	{
		PlayActivity play = Screens.open(PlayActivity.class);
		for( String mode : new String[] { "Quick Play", "Standard Play" } )
		{
			// NumPlayers is set to 2 first, so that a one-player mode's reset to 1 is visible.
			Screens.prefs().edit().putInt("NumPlayers", 2).commit();
			tap(play, mode);
			assertTrue(Screens.started(play, QuestionPacks.class).getBooleanExtra("StartingGame", false));
			assertEquals(1, Screens.prefs().getInt("NumPlayers", 0));
		}
		// Two Player skips the pack list and stores the free pack, difficulty 1 and two players.
		tap(play, "Two Player");
		Screens.started(play, TwoPlayerActivity.class);
		assertEquals("General Knowledge", Screens.prefs().getString("QuestionPack", null));
		assertEquals(1, Screens.prefs().getInt("Difficulty", 0));
		assertEquals(2, Screens.prefs().getInt("NumPlayers", 0));
	}

	@Test
	public void questionPacksBuyLockedAndPlayFreeIntoNameEntry() throws Exception
	{
		// The list takes its prices from the IAP_Price_<sku> keys; Difficulty is set to 2 so its
		// change on picking a pack can be seen.
		Screens.prefs().edit().putString("IAP_Price_" + ALL, "£2.99").putString("IAP_Price_" + SPORT, "£0.99").putInt("Difficulty", 2).commit();
		QuestionPacks packs = Screens.open(QuestionPacks.class, new Intent().putExtra("StartingGame", true).putExtra("TwoPlayer", true));
		// Locked packs show their price, the free pack shows PLAY, and the bundle comes first.
		assertEquals("All Packs:£2.99,General Knowledge:PLAY,Sport:£0.99", labels(packs));
		pick(packs, 2);
		// mPurchasingSku is private in IabHelper, so it is read by reflection to see which
		// purchase was started.
		java.lang.reflect.Field sku = IabHelper.class.getDeclaredField("mPurchasingSku");
		sku.setAccessible(true);
		assertEquals(SPORT, sku.get(packs.mHelper));
		Screens.idle();
		// With no purchase recorded, the flow ends unpaid: nothing unlocks and no screen opens.
		assertFalse(packs.m_Purchasing);
		assertEquals("All Packs:£2.99,General Knowledge:PLAY,Sport:£0.99", labels(packs));
		assertNull(shadowOf(packs).getNextStartedActivity());

		pick(packs, 1);
		assertEquals("General Knowledge", Screens.prefs().getString("QuestionPack", null));
		// Picking the pack here stores Difficulty 0, replacing the 2 set above.
		assertEquals(0, Screens.prefs().getInt("Difficulty", -1));
		assertTrue(Screens.started(packs, EnterNameActivity.class).getBooleanExtra("TwoPlayer", false));

		// Buying the bundle takes its row off the list at once: a scroll before the next frame finds it in step
		IabHelper.recordPurchaseForTest(ALL);
		pick(packs, 0);
		// Runs main-looper tasks one at a time, up to 1000, only until m_Purchasing clears,
		// leaving any later queued work unrun.
		for( int task = 0 ; packs.m_Purchasing && task < 1000 ; task++ )
			shadowOf(Looper.getMainLooper()).runOneTask();
		ListView list = (ListView)packs.findViewById(R.id.questions);
		// A down then a 100-pixel move scrolls the list, and ListView lays out its rows again,
		// which fails if the adapter's count changed without the list being notified.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
		assertEquals(2, list.getCount());
	}

	@Test
	public void boughtBundleHidesItsRowUnlocksAllAndShiftsTheRows()
	{
		// Setting IAP_<sku> to true marks the bundle as owned before the screen opens.
		Screens.prefs().edit().putBoolean("IAP_" + ALL, true).commit();
		QuestionPacks packs = Screens.open(QuestionPacks.class);
		// With the bundle owned, its row is gone and every pack shows PLAY.
		assertEquals("General Knowledge:PLAY,Sport:PLAY", labels(packs));
		// Row 1 is now Sport, because the rows shifted up by one.
		pick(packs, 1);
		assertEquals("Sport", Screens.prefs().getString("QuestionPack", null));
		Screens.started(packs, EnterNameActivity.class);
	}

	@Test
	public void nameEntryStartsOnePlayerGameIntoRoundOneMovie()
	{
		Screens.prefs().edit().putString("DefaultName", "ANN").putString("QuestionPack", "General Knowledge").commit();
		EnterNameActivity entry = Screens.open(EnterNameActivity.class, new Intent().putExtra("StartingGame", true));
		EditText name = (EditText)entry.findViewById(R.id.nameEntry);
		// The name box starts filled with DefaultName.
		assertEquals("ANN", name.getText().toString());
		// The remaining count is 10 minus the name's length, so ANN leaves 7.
		assertEquals("7 REMAINING", remaining(entry));
		name.setText("ANNIE");
		tap(entry, "Continue");
		assertEquals(1, Screens.prefs().getInt("NumPlayers", 0));
		// Continue also stores a UUID for this device.
		assertNotNull(Screens.prefs().getString("UUID", null));
		GameState game = BullseyeApplication.g_App.gameState;
		assertEquals("ANNIE", game.player1Name);
		assertEquals(1, game.numPlayers);
		// Round 1 questions are loaded from the chosen pack.
		assertFalse(game.round1Questions.isEmpty());

		Intent menu = Screens.started(entry, MainMenuActivity.class);
		assertTrue(menu.getBooleanExtra("StartGame", false));
		// Android runs no further lifecycle for an activity that finishes in onCreate.
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, menu).create().get();
		assertTrue(main.isFinishing());
		// The main menu passes the game on to the round 1 intro movie.
		assertEquals(MovieActivity.MovieToPlay.GameIntroRound1.ordinal(), Screens.started(main, MovieActivity.class).getIntExtra("Movie", -1));
	}

	@Test
	public void nameCountdownAndTwoPlayerOrder()
	{
		Screens.prefs().edit().putString("QuestionPack", "General Knowledge").commit();
		EnterNameActivity entry = Screens.open(EnterNameActivity.class, new Intent().putExtra("StartingGame", true).putExtra("TwoPlayer", true));
		TextView title = (TextView)entry.findViewById(R.id.titleLabel);
		EditText name = (EditText)entry.findViewById(R.id.nameEntry);
		assertEquals("PLAYER 1 NAME", title.getText().toString());
		// With no DefaultName stored, player 1's box still holds a six-character default, so 10 -
		// 6 = 4.
		assertEquals("4 REMAINING", remaining(entry));
		name.setText("ELEVENCHARS");
		// The count is not clamped: 11 letters show -1.
		assertEquals("-1 REMAINING", remaining(entry));
		name.setText("ANN");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done for player 1 starts nothing; it moves on to player 2 with PLAYER 2 prefilled, so 10
		// - 8 = 2 remain.
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals("PLAYER 2 NAME", title.getText().toString());
		assertEquals("PLAYER 2", name.getText().toString());
		assertEquals("2 REMAINING", remaining(entry));
		name.setText("BOB");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.started(entry, MainMenuActivity.class);
		assertEquals("ANN", BullseyeApplication.g_App.gameState.player1Name);
		assertEquals("BOB", BullseyeApplication.g_App.gameState.player2Name);
		assertEquals(2, BullseyeApplication.g_App.gameState.numPlayers);
	}

	@Test
	public void roundMoviesPlayTheirIntroThenOpenTheRound()
	{
		// Movie extra n, from 1 to 4, plays round n's intro and then opens round n.
		Class<?>[] rounds = { GameplayRound1Activity.class, GameplayRound2Activity.class, GameplayRound3Activity.class, GameplayRound4Activity.class };
		int[] videos = { R.raw.round_1_intro, R.raw.round_2_intro, R.raw.round_3_intro, R.raw.round_4_intro };
		for( int n = 1 ; n <= 4 ; n++ )
		{
			MovieActivity movie = Screens.open(MovieActivity.class, new Intent().putExtra("Movie", n));
			VideoView video = (VideoView)movie.findViewById(R.id.videoView);
			// The video is loaded from the raw resource by its id under the app's package.
			assertEquals("android.resource://com.mirevio.bullseye/" + videos[n - 1], shadowOf(video).getVideoURIString());
			// Each way out of the movie is tried: completion for rounds 1 and 2, a touch for 3 and
			// Back for 4. Every one must open the round and finish the movie screen.
			if( n == 3 )
				video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			else if( n == 4 )
				movie.onBackPressed();
			else
				shadowOf(video).getOnCompletionListener().onCompletion(null);
			Screens.started(movie, rounds[n - 1]);
			assertTrue(movie.isFinishing());
		}
	}

	@Test
	public void selectDifficultyStoresLevelAndOpensNameEntry() throws Exception
	{
		SelectDifficultyActivity select = Screens.open(SelectDifficultyActivity.class, new Intent().putExtra("TwoPlayer", true));
		// getActivityInfo throws NameNotFoundException unless the activity is declared in the
		// manifest.
		select.getPackageManager().getActivityInfo(select.getComponentName(), 0);
		String[] levels = { "Easy", "Medium", "Hard" };
		for( int d = 0 ; d < 3 ; d++ )
		{
			tap(select, levels[d]);
			// Easy, Medium and Hard store 0, 1 and 2.
			assertEquals(d, Screens.prefs().getInt("Difficulty", -1));
			Intent next = Screens.started(select, EnterNameActivity.class);
			assertTrue(next.getBooleanExtra("StartingGame", false) && next.getBooleanExtra("TwoPlayer", false));
		}

		// No pack was chosen on this way in: the game is played on the free pack
		tap(select, "Easy");
		EnterNameActivity entry = Screens.follow(select, EnterNameActivity.class);
		// Two taps of Continue enter both players' names, each keeping its prefilled default.
		tap(entry, "Continue");
		tap(entry, "Continue");
		Screens.started(entry, MainMenuActivity.class);
		assertEquals("General Knowledge", Screens.prefs().getString("QuestionPack", null));
		assertFalse(BullseyeApplication.g_App.gameState.round1Questions.isEmpty());
	}

	private static void tap(Activity screen, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Presses the first view whose text matches. performClick returns true only when a click
		// listener ran, so a label with no action fails under its own name.
		assertTrue(label, found.get(0).performClick());
	}

	private static String remaining(Activity entry)
	{
		return ((TextView)entry.findViewById(R.id.remainingChars)).getText().toString();
	}

	private static void pick(QuestionPacks packs, int row)
	{
		ListView list = (ListView)packs.findViewById(R.id.questions);
		// Builds the row's view with getView and clicks it, passing the row as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Each row of the pack list as "title:label". */
	private static String labels(QuestionPacks packs)
	{
		ListView list = (ListView)packs.findViewById(R.id.questions);
		String rows = "";
		for( int i = 0 ; i < list.getAdapter().getCount() ; i++ )
		{
			View cell = list.getAdapter().getView(i, null, list);
			rows += (i > 0 ? "," : "") + ((TextView)cell.findViewById(R.id.packName)).getText() + ":" + ((TextView)cell.findViewById(R.id.packPrice)).getText();
		}
		return rows;
	}
}
