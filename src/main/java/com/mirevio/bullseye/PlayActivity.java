/*
 * Runs the play menu. Each button stores the game setup in shared preferences, then opens the next
 * screen. The single-player buttons and the offline two-player path go to QuestionPacks with
 * StartingGame set. Online two-player opens TwoPlayerActivity instead. Every button sets QuickGame
 * to true.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class PlayActivity extends MenuActivity 
{
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.play);
    }

    public void quickPlayPressed(View view)
    {
		playButtonSound();
		
		SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
		prefsEditor.putBoolean("QuickGame", true);
		prefsEditor.putInt("NumPlayers", 1);
		// commit writes synchronously, so the next screen reads these values.
		prefsEditor.commit();
    	
    	Intent i = new Intent();
		i.setClass(getApplicationContext(), QuestionPacks.class);
		i.putExtra("StartingGame", true);
		startActivity(i);
    }
    
    public void standardPlayPressed(View view)
    {
		// Writes the same settings as quick play, but without the button sound.
		SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
		prefsEditor.putBoolean("QuickGame", true);
		prefsEditor.putInt("NumPlayers", 1);
		prefsEditor.commit();
    	
    	Intent i = new Intent();
		i.setClass(getApplicationContext(), QuestionPacks.class);
		i.putExtra("StartingGame", true);
		startActivity(i);
    }
    
    public void twoPlayerPressed(View view)
    {
		playButtonSound();

		SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
		prefsEditor.putBoolean("QuickGame", true);
		// Two-player games are fixed at difficulty 1 with the General Knowledge pack before either
		// path is chosen.
		prefsEditor.putInt("Difficulty", 1);
		prefsEditor.putInt("NumPlayers", 2);
		prefsEditor.putString("QuestionPack", "General Knowledge");
		prefsEditor.commit();
    	
		BullseyeApplication app = BullseyeApplication.g_App;
		// Online play goes to TwoPlayerActivity. Otherwise question packs open with the TwoPlayer
		// extra.
		if (app.isOnlineEnabled())
		{
			Intent i = new Intent();
			i.setClass(getApplicationContext(), TwoPlayerActivity.class);
			startActivity(i);
		}
		else
		{
	    	Intent i = new Intent();
			i.setClass(getApplicationContext(), QuestionPacks.class);
			i.putExtra("StartingGame", true);
			i.putExtra("TwoPlayer", true);
			startActivity(i);
		}
    }
}
