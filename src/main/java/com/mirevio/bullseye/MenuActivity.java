package com.mirevio.bullseye;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the menu screens: the shared font, the button sound and the back button.
 */
public class MenuActivity extends AdvertActivity
{
	/**
	 * Static, so every menu screen shares it; the first screen to be created sets it.
	 */
	static Typeface k_MainFont;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// No font file ships with the game: the menus use the platform's bold face.
		if( k_MainFont == null )
			k_MainFont = Typeface.DEFAULT_BOLD;
	}

	void playButtonSound()
	{
		BullseyeApplication.g_App.playSound("button_press");
	}

	void overrideFonts(View view)
	{
		HowToPlayController.overrideFonts(view);
	}

	/**
	 * The public method taking one View lets a layout's onClick attribute name it.
	 */
	public void backButtonPressed(View button)
	{
		onBackPressed();
	}
}
