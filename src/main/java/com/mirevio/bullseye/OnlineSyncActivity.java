/*
 * Shows a waiting screen during online two-player play and reacts to packets sent from the other
 * device. onResume schedules this activity to become the application's online delegate after 500
 * ms, and onPause cancels that pending registration. receivePacket then handles three packet
 * kinds. Question data is gunzipped into the cached question file. A start-game packet settles
 * player order and question source by comparing UUIDs, then hands off to the main menu. A
 * gamble-select packet may pass the turn before the round-four intro movie plays. The Mode intent
 * extra decides how a start-game packet is treated.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.mirevio.bullseye.packets.GambleSelectPacket;
import com.mirevio.bullseye.packets.Packet;
import com.mirevio.bullseye.packets.QuestionDataPacket;
import com.mirevio.bullseye.packets.StartGamePacket;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class OnlineSyncActivity extends MenuActivity implements OnlineApplication.OnlineDelegate
{
	/**
	 * Copied from MenuActivity's static font the first time any instance is created, and kept
	 * afterwards.
	 */
	protected static Typeface k_MainFont;

	/**
	 * The ordinal of a value travels as the int "Mode" extra, so reordering these constants
	 * changes what callers select.
	 */
	public static enum OnlineSyncActivityMode
	{
		StartGame,
		PlayAgain,
		WaitForGamble
	};

	OnlineSyncActivityMode m_Mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (k_MainFont == null)
		{
			k_MainFont = MenuActivity.k_MainFont;
		}
		
		overridePendingTransition(0, 0);

		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		setContentView(R.layout.multiplayersync);
		
		// A missing extra gives ordinal 0, which is StartGame. The extra must be 0 to 2, because
		// it indexes values() directly.
		m_Mode = OnlineSyncActivityMode.values()[getIntent().getIntExtra("Mode", 0)];
		
		m_Handler = new Handler();
		
		// Registers this activity as the online delegate after a short delay
		m_AddDelegate = new Runnable() 
		{
			public void run() 
			{
				BullseyeApplication app = BullseyeApplication.g_App;
				app.setOnlineDelegate(OnlineSyncActivity.this);
			}
		};
	}
	
	/**
	 * Posts the delayed delegate registration on the thread that created the activity.
	 */
	Handler m_Handler;
	Runnable m_AddDelegate;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registration runs only if the activity stays resumed for the full 500 ms, because
		// onPause removes the pending runnable.
		m_Handler.postDelayed(m_AddDelegate, 500);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Cancels a registration that has not run yet. It does not touch a delegate that is
		// already set.
		m_Handler.removeCallbacks(m_AddDelegate);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		m_Handler = null;
		m_AddDelegate = null;
	}

	@Override
	public void backButtonPressed(View button)
	{
		onBackPressed();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back leaves online play through the application instead of only finishing this screen.
		BullseyeApplication app = BullseyeApplication.g_App;
		app.exitOnline(this);
	}
	
	public void cancelPressed(View view)
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		app.exitOnline(this);
	}
	
	@Override
	public boolean receivePacket(Packet packet)
	{
		// Returning true marks the packet as handled. Packet types not matched below fall through
		// to false.
		if (packet instanceof QuestionDataPacket)
		{
			QuestionDataPacket qdPacket = (QuestionDataPacket)packet;
			String cachedFileName = BullseyeApplication.g_App.getOnlineQuestionFilePath();
			
			File qFile = new File(cachedFileName);
			
			try
			{
				// Any previous question file is removed before the other player's data is written
				// in its place.
				if (qFile.exists())
				{
					qFile.delete();
				}

				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(qFile));

				
				ByteArrayInputStream stream = new ByteArrayInputStream(qdPacket.questionData);
				
				// The packet carries gzip-compressed bytes, which are inflated in 1024-byte chunks
				// straight into the file.
				GZIPInputStream zipStream = new GZIPInputStream(stream);
				
	            int count;
	            byte data[] = new byte[1024];
	            int totalWritten = 0;
				while ((count = zipStream.read(data)) != -1) 
				{
					os.write(data, 0, count);
					totalWritten += count;
		        }

				os.flush();
				os.close();
				
				Log.d(getPackageName(), "Written " + totalWritten + " bytes of other player's question data");
			}
			catch (Exception ex)
			{
				// Any I/O or decompression error is only printed, and the packet still counts as
				// handled.
				ex.printStackTrace();
			}
			
			return true;
		}
		else if (packet instanceof StartGamePacket)
		{
			if (m_Mode == OnlineSyncActivityMode.StartGame)
			{
				Log.d(getPackageName(), "Starting game");
				
				boolean isPlayer2 = false;
				boolean useOtherPlayersQuestions = false;
				StartGamePacket sgPacket = (StartGamePacket)packet;
				
				SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				// The opponent is stored as player 2 by default. The branch below swaps the two
				// players when this device becomes player 2.
				prefsEditor.putInt("Player2Mascot", sgPacket.mascot);
				prefsEditor.putString("Player2Name", sgPacket.name);
				
				// With no stored UUID, a fresh random one is used only for this comparison and is
				// not saved here.
				UUID myUUID = UUID.fromString(prefs.getString("UUID", UUID.randomUUID().toString()));
				
				// Both sides compare UUIDs so they agree on the player order and question set
				int compare = myUUID.compareTo(sgPacket.uuid);
				// UUID.compareTo orders by the most significant 64 bits, then the least, as signed
				// longs. With ours 0...01 and theirs 0...02, compare is -1, so this device becomes
				// player 2 and uses the other player's questions.
				if (compare < 0)
				{
					isPlayer2 = true;
					useOtherPlayersQuestions = true;
					
					// The larger UUID is stored as our own, so both devices seed the question
					// order from the same UUID; each new game and replay saves a fresh one first.
					prefsEditor.putString("UUID", sgPacket.uuid.toString());
					
					// Swap names so the other player becomes player 1
					String myName = prefs.getString("Player1Name", "");
					int myMascot = prefs.getInt("Player1Mascot", 0);
					
					prefsEditor.putString("Player1Name", sgPacket.name);
					prefsEditor.putInt("Player1Mascot", sgPacket.mascot);
					prefsEditor.putString("Player2Name", myName);
					prefsEditor.putInt("Player2Mascot", myMascot);
				}
				
				// commit writes synchronously, so the names, mascots and UUID are stored before
				// startNewOnlineGame runs.
				prefsEditor.commit();
				
				BullseyeApplication app = BullseyeApplication.g_App;
				// Clearing the delegate stops further packets from reaching this activity during
				// the hand-off.
				app.setOnlineDelegate(null);
				app.startNewOnlineGame(useOtherPlayersQuestions);
				// Assigned after startNewOnlineGame returns, so the new game ends up with this
				// side's order.
				app.gameState.isPlayer2 = isPlayer2;
				
				Intent i = new Intent();
	    		i.setClass(getApplicationContext(), MainMenuActivity.class);
	    		// CLEAR_TOP returns to an existing MainMenuActivity in the task and closes the
	    		// activities above it. The StartGame extra is sent along with it.
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		i.putExtra("StartGame", true);
	    		startActivity(i);
			}
			else if (m_Mode == OnlineSyncActivityMode.PlayAgain)
			{
				Log.d(getPackageName(), "Playing again");

				BullseyeApplication app = BullseyeApplication.g_App;
				// A replay keeps the player order from the previous game, read before
				// startNewOnlineGame runs.
				boolean isPlayer2 = app.gameState.isPlayer2;
				
				boolean useOtherPlayersQuestions = false;
				StartGamePacket sgPacket = (StartGamePacket)packet;
				
				SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				UUID myUUID = UUID.fromString(prefs.getString("UUID", UUID.randomUUID().toString()));
				
				// Both sides compare UUIDs so they agree on whose questions are used
				int compare = myUUID.compareTo(sgPacket.uuid);
				// Only the question source and the stored UUID are renegotiated on a replay. Names
				// and mascots stay as they are.
				if (compare < 0)
				{
					useOtherPlayersQuestions = true;
					
					prefsEditor.putString("UUID", sgPacket.uuid.toString());
				}
				prefsEditor.commit();
				
				app.setOnlineDelegate(null);
				app.startNewOnlineGame(useOtherPlayersQuestions);
				app.gameState.isPlayer2 = isPlayer2;
				
				Intent i = new Intent();
	    		i.setClass(getApplicationContext(), MainMenuActivity.class);
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		i.putExtra("StartGame", true);
	    		startActivity(i);
			}
			
			// In WaitForGamble mode a start-game packet is ignored but still reported as handled.
			return true;
		}
		else if (packet instanceof GambleSelectPacket)
		{
			GambleSelectPacket gambleSelectPacket = (GambleSelectPacket)packet;
			
			// When the other player declines to gamble, the turn passes. Player 0 becomes 1, and
			// any other value becomes 0.
			if (!gambleSelectPacket.isGambling)
			{
				/* 
				 * get current player
				 * invert current player
				 */

				BullseyeApplication app = BullseyeApplication.g_App;

				if(app.gameState.currentPlayer == 0)
				{
					app.gameState.currentPlayer = 1;
				}
				else
				{
					app.gameState.currentPlayer = 0;
				}
			}
			
			// The round-four intro plays whichever choice was made. This activity then finishes.
			Intent startNextRoundMovie = new Intent();
			startNextRoundMovie.setClass(getApplicationContext(), MovieActivity.class);
			startNextRoundMovie.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound4.ordinal());
			startActivity(startNextRoundMovie);
			finish();
			
			return true;
		}
		
		return false;
	}
}
