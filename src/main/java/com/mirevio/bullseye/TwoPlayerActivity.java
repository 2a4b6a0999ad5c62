/*
 * Two-player menu: pass-and-play opens pack selection for a two-player game, and the online and
 * Bluetooth buttons call inherited matchmaking. The online button is removed when multiplayer is
 * unsupported.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TwoPlayerActivity extends MenuActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.twoplayer);

    	if( !multiplayerSupported() )
    		findViewById(R.id.onlineButton).setVisibility(View.GONE);
	}
	
    public void passAndPlayPressed(View view)
    {
    	playButtonSound();

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), QuestionPacks.class);
		// StartingGame true lets QuestionPacks narrow the list to playable packs when adverts are
		// disabled; TwoPlayer is then passed along to name entry.
		intent.putExtra( "StartingGame", true );
		intent.putExtra( "TwoPlayer", true );
		startActivity(intent);
    }
    
    public void onlinePressed(View view)
    {
    	playButtonSound();
    	startMatchmaking();
    }
    
    public void bluetoothPressed(View view)
    {
    	playButtonSound();
    	startBluetoothMatchmaking();
    }
}
