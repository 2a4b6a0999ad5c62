/*
 * Drives the main menu, Options, Settings, leaderboard, prize, more-games and feedback screens
 * under Robolectric. Views are tapped by their visible text, and each test checks which screen a
 * tap starts, what preferences it writes and how views change. Purchase state is reset before and
 * after every test, so a bought pack never carries over to the next test. The helpers at the end
 * find views by label, read leaderboard rows as flat strings and judge whether a prize icon is
 * drawn in grey.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mirevio.bullseye.util.IabHelper;
import com.parse.ParsePush;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu, Options and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	static final String ALL = "com.mirevio.bullseye.allpacks";

	/**
	 * Runs both before and after each test, so a SKU recorded as paid by one test, such as the
	 * purchase in the Options test, is cleared for the next.
	 */
	@Before
	@After
	public void unpaid() throws Exception
	{
		Screens.clearPaidSkus();
	}

	@Test
	public void mainMenuButtonsAnimationFifthLaunchAndError()
	{
		Crouton.cancelAllCroutons(); // its queue outlives the screens of earlier tests
		// A stored count of 4 makes this opening the fifth launch. The dialog check below expects
		// that prompt, and the last assertion sees the count raised to 5.
		Screens.prefs().edit().putInt("NumLaunches", 4).commit();
		// The error text passed in the MultiplayerErrror extra is expected to appear somewhere on
		// screen once the looper has run.
		MainMenuActivity menu = Screens.open(MainMenuActivity.class, new Intent().putExtra("MultiplayerErrror", "Peer left"));
		Screens.idle();
		assertFalse(texts(menu, "Peer left").isEmpty());
		// Each tap starts another screen while the menu stays open, so the same menu can be tapped
		// three times in a row.
		tap(menu, "Play");
		Screens.started(menu, PlayActivity.class);
		tap(menu, "Options");
		Screens.started(menu, OptionsActivity.class);
		tap(menu, "Question Packs");
		Screens.started(menu, QuestionPacks.class);

		AnimationDrawable block = (AnimationDrawable)((ImageView)menu.findViewById(R.id.block_anim)).getDrawable();
		// Gaining and losing window focus alone starts and stops the block animation.
		menu.onWindowFocusChanged(true);
		assertTrue(block.isRunning());
		menu.onWindowFocusChanged(false);
		assertFalse(block.isRunning());

		// The fifth-launch dialog was shown while the menu opened; its positive button leads to
		// the Question Packs screen.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Screens.started(menu, QuestionPacks.class);
		assertEquals(5, Screens.prefs().getInt("NumLaunches", 0));
	}

	@Test
	public void fifthLaunchOnlyAndNotWhenAllBought()
	{
		// With no launch count stored, no dialog appears. With a count of 4 but the all-packs
		// purchase already recorded, the fifth launch shows none either.
		Screens.open(MainMenuActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Screens.prefs().edit().putInt("NumLaunches", 4).putBoolean("IAP_" + ALL, true).commit();
		Screens.open(MainMenuActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void moreGamesButtonBuysAllPacksUntilAdvertsRemoved() throws Exception
	{
		MainMenuActivity menu = Screens.open(MainMenuActivity.class);
		menu.findViewById(R.id.moreGames).performClick();
		// The helper's private pending SKU is read by reflection to confirm that the button began
		// a purchase of the all-packs SKU.
		java.lang.reflect.Field sku = IabHelper.class.getDeclaredField("mPurchasingSku");
		sku.setAccessible(true);
		assertEquals(ALL, sku.get(menu.mHelper));
		// After the purchase flow settles, the pack is still locked and nothing was started, so
		// the button only opened the purchase.
		Screens.idle();
		assertFalse(BullseyeApplication.g_App.isIAPUnlocked(ALL));
		assertNull(shadowOf(menu).getNextStartedActivity());

		// Once the all-packs purchase is recorded in preferences, the same button opens the
		// more-games screen instead.
		Screens.prefs().edit().putBoolean("IAP_" + ALL, true).commit();
		menu.findViewById(R.id.moreGames).performClick();
		Screens.started(menu, MoreGamesActivity.class);
	}

	@Test
	public void howToPlayTabsAndClose()
	{
		MainMenuActivity menu = Screens.open(MainMenuActivity.class);
		// The content frame first holds only the screen's layout; the help overlay is added as a
		// second child and removed again on Close.
		ViewGroup content = (ViewGroup)menu.findViewById(android.R.id.content);
		tap(menu, "How To Play");
		assertEquals(2, content.getChildCount());
		String[] tabs = { "1 Player", "Online", "Pass & Play" };
		int[] help = { R.string.help_oneplayer, R.string.help_twoplayer, R.string.help_twoplayerpassplay };
		// Tabs are visited from last to first, so the first tab is checked only after another tab
		// was selected, which proves that tapping it switches back.
		for( int i = 2 ; i >= 0 ; i-- )
		{
			tap(menu, tabs[i]);
			assertEquals(menu.getString(help[i]), ((TextView)menu.findViewById(R.id.helpText)).getText().toString());
			// Only the selected tab's label is yellow; the other two must be grey.
			for( String other : tabs )
				assertEquals(menu.getColor(other.equals(tabs[i]) ? R.color.yellow : R.color.grey), ((TextView)texts(menu, other).get(0)).getCurrentTextColor());
		}
		tap(menu, "Close");
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void analyticsSessionOpenOnStartClosedOnStop()
	{
		// The count is compared with its value on entry because it is static and other tests in
		// the same run may have left sessions open.
		int before = FlurryAgent.openSessions;
		ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
		assertEquals(before + 1, FlurryAgent.openSessions);
		assertEquals("FLURRY_KEY_PLACEHOLDER", FlurryAgent.apiKey);
		// Pausing and then stopping the screen closes the session and brings the count back down.
		options.pause().stop();
		assertEquals(before, FlurryAgent.openSessions);
	}

	@Test
	public void optionsOpensScreensCreditsAchievementsAndRemovesAdverts()
	{
		OptionsActivity options = Screens.open(OptionsActivity.class);
		tap(options, "Leaderboards");
		Screens.started(options, ChooseLeaderboardActivity.class);
		tap(options, "Settings");
		Screens.started(options, SettingsActivity.class);
		tap(options, "Prizes");
		Screens.started(options, PrizesActivity.class);
		ViewGroup content = (ViewGroup)options.findViewById(android.R.id.content);
		tap(options, "Credits");
		assertEquals(2, content.getChildCount());
		tap(options, "Close");
		assertEquals(1, content.getChildCount());
		tap(options, "Achievements");
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(options).getNextStartedActivity().getAction());

		// The first tap starts a purchase that completes without buying, so adverts stay on and
		// the button stays visible. Once a purchase of the all-packs SKU is recorded, a second tap
		// hides the button, showing that this SKU also removes adverts.
		View removeAds = tap(options, "Remove Ads");
		assertTrue(options.m_Purchasing);
		Screens.idle();
		assertFalse(BullseyeApplication.g_App.advertsRemoved());
		assertEquals(View.VISIBLE, removeAds.getVisibility());
		IabHelper.recordPurchaseForTest(ALL);
		tap(options, "Remove Ads");
		Screens.idle();
		assertEquals(View.GONE, removeAds.getVisibility());
	}

	@Test
	public void settingsStoreNameVolumesAndPush()
	{
		SettingsActivity settings = Screens.open(SettingsActivity.class);
		EditText name = (EditText)settings.findViewById(R.id.nameEntry);
		assertEquals("Player", name.getText().toString());
		name.setText("ZED");
		// The test relies on firing the editor's done action to store the typed name.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("ZED", Screens.prefs().getString("DefaultName", null));
		((SeekBar)settings.findViewById(R.id.sfxVolume)).setProgress(25);
		((SeekBar)settings.findViewById(R.id.musicVolume)).setProgress(0);
		// The bars' progress is stored as floats: a progress of 25 becomes 0.25 and 0 becomes 0.0.
		assertEquals(0.25f, Screens.prefs().getFloat("SFX", -1), 0);
		assertEquals(0.0f, Screens.prefs().getFloat("Music", -1), 0);

		ImageButton push = (ImageButton)settings.findViewById(R.id.pushEnabled);
		// Each tap toggles the stored flag, the button's drawable and membership of the channel
		// with the empty name. The first tap turns push off and the second turns it back on.
		push.performClick();
		Screens.idle();
		assertFalse(Screens.prefs().getBoolean("PushEnabled", true));
		assertEquals(R.drawable.settings_push_off, shadowOf(push.getDrawable()).getCreatedFromResId());
		assertFalse(ParsePush.channels.contains(""));
		push.performClick();
		Screens.idle();
		assertTrue(Screens.prefs().getBoolean("PushEnabled", false));
		assertEquals(R.drawable.settings_push_on, shadowOf(push.getDrawable()).getCreatedFromResId());
		assertTrue(ParsePush.channels.contains(""));
	}

	@Test
	public void leaderboardsLocalInOrderOrEmptyAndOnline()
	{
		ChooseLeaderboardActivity choose = Screens.open(ChooseLeaderboardActivity.class);
		tap(choose, "Local Scores");
		// With no stored scores, the first row is the placeholder, which row() reads as "empty".
		assertEquals("empty", row(Screens.follow(choose, LocalLeaderboardActivity.class), 0));
		// Scores are stored under indexed keys. Index 0 is listed first as 1.ANN300, which is its
		// position, name and score joined together.
		Screens.prefs().edit().putInt("HighScore0", 300).putString("HighScoreName0", "ANN").putInt("HighScore1", 120).putString("HighScoreName1", "BOB").commit();
		tap(choose, "Local Scores");
		LocalLeaderboardActivity local = Screens.follow(choose, LocalLeaderboardActivity.class);
		assertEquals("1.ANN300", row(local, 0));
		assertEquals("2.BOB120", row(local, 1));

		tap(choose, "Online Scores");
		Intent online = shadowOf(choose).getNextStartedActivity();
		// Online scores open the Play Games leaderboard intent, naming the app's leaderboard ID as
		// an extra.
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", online.getAction());
		assertEquals(choose.getString(R.string.leaderboard_id), online.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void prizesGreyPadlockedUntilUnlockedAndLockedViewCloses()
	{
		// Only prize 0 is unlocked.
		Screens.prefs().edit().putBoolean("PRIZE_0", true).commit();
		PrizesActivity prizes = Screens.open(PrizesActivity.class);
		ViewGroup tiles = (ViewGroup)prizes.findViewById(R.id.scrollContent);
		// Of the 20 tiles, an unlocked tile holds just its icon. A locked tile has a second,
		// clickable child, and its icon is drawn in grey.
		assertEquals(20, tiles.getChildCount());
		ViewGroup open = (ViewGroup)tiles.getChildAt(0);
		ViewGroup locked = (ViewGroup)tiles.getChildAt(5);
		assertEquals(1, open.getChildCount());
		assertEquals(2, locked.getChildCount());
		assertFalse(grey(open));
		assertTrue(grey(locked));

		// Tapping a locked tile's second child shows the locked-prize panel with that tile's own
		// drawable. For prize 5, the panel's button only closes it and starts nothing.
		locked.getChildAt(1).performClick();
		View lockedView = prizes.findViewById(R.id.mascotLockedView);
		assertEquals(View.VISIBLE, lockedView.getVisibility());
		assertEquals("THIS PRIZE IS STILL LOCKED", ((TextView)prizes.findViewById(R.id.mascotLockedText)).getText().toString());
		assertSame(((ImageView)locked.getChildAt(0)).getDrawable(), ((ImageView)prizes.findViewById(R.id.mascotLockedImage)).getDrawable());
		prizes.findViewById(R.id.mascotLockedButton).performClick();
		assertEquals(View.GONE, lockedView.getVisibility());
		assertNull(shadowOf(prizes).getNextStartedActivity());
	}

	@Test
	public void lockedPrizeButtonRatesForThreeAndSharesForEightAndNine()
	{
		PrizesActivity prizes = Screens.open(PrizesActivity.class);
		ViewGroup tiles = (ViewGroup)prizes.findViewById(R.id.scrollContent);
		// For prizes 3, 8 and 9, the locked panel's button opens a link instead: the store page
		// for 3 and share pages for 8 and 9. Only the start of each URI is checked.
		int[] prize = { 3, 8, 9 };
		String[] link = { "market://details?id=com.mirevio.bullseye", "https://twitter.com/intent/tweet", "https://www.facebook.com/sharer/" };
		for( int i = 0 ; i < 3 ; i++ )
		{
			((ViewGroup)tiles.getChildAt(prize[i])).getChildAt(1).performClick();
			prizes.findViewById(R.id.mascotLockedButton).performClick();
			String opened = shadowOf(prizes).getNextStartedActivity().getDataString();
			assertTrue(opened, opened.startsWith(link[i]));
		}
	}

	@Test
	public void moreGamesCarouselTitleSnapLinkAndNoGames()
	{
		MoreGamesActivity more = Screens.open(MoreGamesActivity.class);
		// A short idle lets the carousel fill and lay out its row before the children are counted.
		Screens.idleFor(100);
		ViewGroup row = (ViewGroup)more.findViewById(R.id.scrollViewContents);
		assertEquals(4, row.getChildCount());
		TextView title = (TextView)more.findViewById(R.id.gameName);
		assertEquals("Quiz Night", title.getText().toString());
		MoreGamesScroller scroller = (MoreGamesScroller)more.findViewById(R.id.scrollView);
		// Dragging from x 250 to x 100, a move of 150 pixels to the left, changes the title to the
		// next game as soon as the move event arrives. The up event then lets the scroller settle.
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 80, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 100, 80, 0));
		assertEquals("Pub Darts", title.getText().toString());
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 100, 80, 0));
		Screens.idleFor(1000);
		scroller.computeScroll(); // the animation frame Robolectric does not draw
		View second = row.getChildAt(2);
		// Settling centres child 2 in the view: its centre (left plus half its width) minus half
		// the scroller's width gives the expected scroll offset.
		assertEquals(second.getLeft() + second.getWidth() / 2 - scroller.getWidth() / 2, scroller.getScrollX());
		second.performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.mirevio.pubdarts", shadowOf(more).getNextStartedActivity().getDataString());

		// With the shared game list emptied, a newly opened screen shows the no-games view.
		BullseyeApplication.g_App.moreGames.clear();
		more = Screens.open(MoreGamesActivity.class);
		Screens.idleFor(100);
		assertEquals(View.VISIBLE, more.findViewById(R.id.noGamesView).getVisibility());
	}

	@Test
	public void feedbackMailsTheAddressWithAppNameAndFinishes()
	{
		OptionsActivity options = Screens.open(OptionsActivity.class);
		tap(options, "Feedback");
		FeedbackActivity feedback = Screens.follow(options, FeedbackActivity.class);
		// The feedback screen at once starts a SENDTO mail intent with the app name as subject,
		// and then finishes itself.
		Intent mail = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mirevio.com", mail.getDataString());
		assertEquals("Bullseye", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(feedback.isFinishing());
	}

	/**
	 * Samples the icon's centre pixel and counts it as grey when red and green, and green and
	 * blue, each differ by less than 8. That tolerance absorbs the coarse channel steps of a
	 * 16-bit bitmap.
	 */
	private static boolean grey(ViewGroup tile)
	{
		Bitmap icon = ((BitmapDrawable)((ImageView)tile.getChildAt(0)).getDrawable()).getBitmap();
		int c = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		return Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8; // RGB_565
	}

	/**
	 * Builds row i through the list adapter without adding it to the list, then flattens it. The
	 * result is "empty" if the row has a title view, followed by the text of whichever position,
	 * name and score views it has, so "1.", "ANN" and "300" give 1.ANN300.
	 */
	private static String row(Activity board, int i)
	{
		ListView list = (ListView)board.findViewById(R.id.leaderboardTable);
		View cell = list.getAdapter().getView(i, null, list);
		String text = cell.findViewById(R.id.title) != null ? "empty" : "";
		for( int id : new int[] { R.id.position, R.id.name, R.id.score } )
			if( cell.findViewById(id) != null )
				text += ((TextView)cell.findViewById(id)).getText();
		return text;
	}

	/**
	 * Collects every view in the window whose text contains the label, searching from the decor
	 * view so that overlays such as the help panel are found too.
	 */
	private static ArrayList<View> texts(Activity screen, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/**
	 * Clicks the first match and fails, with the label as the message, when performClick returns
	 * false because the view has no click listener.
	 */
	private static View tap(Activity screen, String label)
	{
		View button = texts(screen, label).get(0);
		assertTrue(label, button.performClick());
		return button;
	}
}
