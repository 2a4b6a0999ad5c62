/*
 * Stores difficulty 0, 1 or 2 under "Difficulty" from three buttons, then opens name entry to
 * start a game, passing TwoPlayer through.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectDifficultyActivity extends MenuActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.selectdifficulty);
	}
	
    public void easyPressed(View view)
    {
    	BullseyeApplication.getSharedPrefs().edit().putInt( "Difficulty", 0 ).commit();
    	
    	goToNameEntry();
    }
    
    public void mediumPressed(View view)
    {
    	BullseyeApplication.getSharedPrefs().edit().putInt( "Difficulty", 1 ).commit();
    	
    	goToNameEntry();
    }
    
    public void hardPressed(View view)
    {
    	BullseyeApplication.getSharedPrefs().edit().putInt( "Difficulty", 2 ).commit();
    	
    	goToNameEntry();
    }
    
    /**
     * StartingGame true marks this as a new game; TwoPlayer defaults to false when the incoming
     * intent lacks it.
     */
    void goToNameEntry()
    {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EnterNameActivity.class);
		intent.putExtra( "StartingGame", true );
		intent.putExtra( "TwoPlayer", getIntent().getBooleanExtra("TwoPlayer", false));
		
		startActivity(intent);
    }
}
