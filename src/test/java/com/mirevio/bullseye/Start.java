/*
 * Walks the launch chain one screen at a time, with no pause beyond the wait for each next screen.
 * Each started intent is resolved by class name to an Activity and opened through Screens.open.
 * The screen is then drawn to a numbered PNG. The loop ends at the main menu, or when
 * waitForNextScreen finds no next screen in time.
 */
package com.mirevio.bullseye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does (BullseyeApplication, then SplashActivity), lets the
 * splash screens run into the main menu and saves each screen it reaches under target/screens/.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		File dir = new File("target/screens");
		dir.mkdirs();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.mirevio.bullseye", SplashActivity.class.getName());
		// n numbers the files in the order the screens were reached, so 1-SplashActivity.png sorts
		// before the screens that follow it.
		for( int n = 1 ; intent != null ; n++ )
		{
			Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Screens.open(screenClass, intent);
			File file = new File(dir, n + "-" + screenClass.getSimpleName() + ".png");
			save(screen.getWindow().getDecorView(), file);
			System.out.println(file.getPath());
			if( screen instanceof MainMenuActivity )
				break;
			VideoView video = (VideoView)screen.findViewById(R.id.videoView);
			// Fires the completion listener the screen set on its VideoView, as if the clip had
			// ended, so a screen waiting on its video moves on.
			if( video != null )
				shadowOf(video).getOnCompletionListener().onCompletion(null);
			// A null result after 20 seconds ends the loop.
			intent = waitForNextScreen(screen, 20000);
		}
	}

	static Intent waitForNextScreen(Activity screen, long timeoutMillis) throws InterruptedException
	{
		// The splash timers run on their own threads in real time.
		long end = System.currentTimeMillis() + timeoutMillis;
		// Robolectric's getNextStartedActivity removes the intent it returns, so each started
		// screen is seen once.
		Intent next = shadowOf(screen).getNextStartedActivity();
		while( next == null && System.currentTimeMillis() < end )
		{
			Thread.sleep(100);
			// Runs whatever the timer threads posted to the main looper, so a start made from
			// there gets recorded.
			Screens.idle();
			next = shadowOf(screen).getNextStartedActivity();
		}
		return next;
	}

	static void save(View view, File file) throws Exception
	{
		// createBitmap throws on a zero width or height, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try( FileOutputStream out = new FileOutputStream(file) )
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
