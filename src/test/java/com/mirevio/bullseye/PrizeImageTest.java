package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Prizes screen scales the prize bitmaps that Resources shares with the other screens; round 4 then draws a star prize. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrizeImageTest
{
	@Test
	public void starPrizeStillDrawsAfterThePrizesScreen()
	{
		// This UUID's game draws star prize 0, round4_starprize_01, which round 4's layout holds already
		Screens.prefs().edit().putString("UUID", "00000000-0000-0000-0000-000000000004").commit();
		Screens.startGame(1);
		GameplayRound4Activity act = Screens.open(GameplayRound4Activity.class);
		// Opened after round 4 has loaded its layout, so the Prizes screen scales the shared prize
		// bitmaps while round 4 still shows them.
		Screens.open(PrizesActivity.class);
		// Three bulls score 150, over the 100 needed, and three darts off the board use up the
		// six.
		for( int ring : new int[] { 0, 0, 0, 6, 6, 6 } )
		{
			act.dartHitSegment(act.new DartSegment(0, ring));
			act.continueTimer.run();
		}
		assertEquals("A CAR", BullseyeApplication.g_App.gameState.player1Prizes.get(0));
		assertEquals(View.VISIBLE, act.findViewById(R.id.endOfRoundPrizeImage).getVisibility());
		Screens.idle();
		View screen = act.getWindow().getDecorView();
		// The test passes only if drawing the whole window, prize image included, completes
		// without throwing.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
