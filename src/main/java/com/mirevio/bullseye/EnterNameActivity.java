/*
 * Collects one or two player names and stores each in shared preferences under Player1Name or
 * Player2Name when continuePressed runs, either from the keyboard's Done/Enter action or with a
 * view argument. In two-player mode the screen is reused: after player 1 confirms,
 * m_CurrentPlayerIndex advances and setupNameField relabels and resizes the field for player 2.
 * After the last name, an online session gzips the selected question pack and sends it with a
 * start packet, then opens the sync screen. Offline, it stores a fresh UUID and the game settings,
 * starts the game and returns to the main menu. The soft keyboard follows the field's focus, and a
 * counter shows how many characters are left.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevio.bullseye.packets.Packet;
import com.mirevio.bullseye.packets.QuestionDataPacket;
import com.mirevio.bullseye.packets.StartGamePacket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class EnterNameActivity extends MenuActivity 
{
    /**
     * Read from the TwoPlayer extra. It chooses the two-player layout and decides whether
     * confirming player 1 moves on to player 2 instead of starting the game.
     */
    boolean m_TwoPlayer;
    /**
     * Zero-based index of the player being named. Adding 1 builds the preferences key, so 0 writes
     * Player1Name and 1 writes Player2Name.
     */
    int m_CurrentPlayerIndex;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entername);
        // A missing StartingGame extra counts as false, which hides the continue button.
        boolean startingGame = false;
        if ( getIntent().hasExtra("StartingGame") ) {
            startingGame = getIntent().getBooleanExtra("StartingGame", false);
        }
        if ( !startingGame ) {
            View continueButton = findViewById(R.id.continueButton);
            continueButton.setVisibility(View.GONE);
        }
        final EditText text = (EditText)findViewById(R.id.nameEntry);
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        //
        // Show the default name, with the cursor placed at its end
        //
        text.setText(prefs.getString("DefaultName", "Player"));
        text.setSelection(text.getText().length());
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen landscape editor from covering the layout.
        // IME_ACTION_DONE shows a Done key, which the listener below handles.
        text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
                // Accepts the IME Done action or a hardware Enter key-down. The event is null for
                // IME actions, so it is checked before it is read. Returning true consumes every
                // editor action, including those that do nothing here.
                if( actionId==EditorInfo.IME_ACTION_DONE ||
                   ( event != null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER ) ) { // regular keyboard

                    continuePressed(null);
                }
                return true;
            }        
        });
        
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gain posts a request to show the keyboard, and focus loss hides it.
                if (hasFocus == true) {
                    setImeVisibility(true);
                } else {
                    setImeVisibility(false);
                }
            };
        });

        text.addTextChangedListener(new TextWatcher() {

           // Recounts after every edit, including the setText calls made later in continuePressed,
           // so the counter stays current.
           public void afterTextChanged(Editable s) {updateRemainingChars();}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
           public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });    

        
        updateRemainingChars();

        // setupNameField reads these two fields, so they must be set before it is called below.
        m_TwoPlayer = getIntent().getBooleanExtra("TwoPlayer", false);
        m_CurrentPlayerIndex = getIntent().getIntExtra("CurrentPlayerIndex", 0);
        
        
        setupNameField();
    }

    /**
     * The show request is posted to the view instead of run at once, so it runs after the focus
     * change has been processed.
     */
    private Runnable m_ShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                EditText text = (EditText)findViewById(R.id.nameEntry);
                imm.showSoftInput(text, 0);
            }
        }
    };

    
    private void setImeVisibility(boolean visible) {
        EditText text = (EditText)findViewById(R.id.nameEntry);
        if (visible) {
            text.post(m_ShowImeRunnable);
        } else {
            // Removing the pending post first keeps a quick focus loss from reopening the keyboard
            // after it has been hidden.
            text.removeCallbacks(m_ShowImeRunnable);
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            }
        }
    }

    /**
     * Sizes the name field from the background image's intrinsic width, truncated to int. Example
     * with a 500-pixel image: two-player mode gives width 305, right margin 22 and player label
     * left margin 25; one-player mode gives width 449 and right margin 25.
     */
    void setupNameField() {
        TextView text = (TextView)findViewById(R.id.nameEntry);
        RelativeLayout.LayoutParams  textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
        
        ImageView holderImage = (ImageView)findViewById(R.id.nameEntryBG); 
        
        if ( m_TwoPlayer == true ) {
            TextView playerName = (TextView)findViewById(R.id.playerName);
            
            if ( m_CurrentPlayerIndex == 0 ) {
                playerName.setText("PLAYER 1");
                holderImage.setImageResource(R.drawable.namefield_2p_white);
            } else {
                playerName.setText("PLAYER 2");
                holderImage.setImageResource(R.drawable.namefield_2p_white);
            }
            
            textParams.width = (int)(holderImage.getDrawable().getIntrinsicWidth()*0.61f);
            textParams.rightMargin = (int)(holderImage.getDrawable().getIntrinsicWidth()*0.044f);
            
            RelativeLayout.LayoutParams playerNameParams = (RelativeLayout.LayoutParams) playerName.getLayoutParams();
            playerNameParams.leftMargin = (int)(holderImage.getDrawable().getIntrinsicWidth()*0.05f);
            playerName.setLayoutParams( playerNameParams );
            
            if ( m_TwoPlayer == true ) {
                TextView title = (TextView)findViewById(R.id.titleLabel);
                // Index 1 gives "PLAYER 2 NAME".
                title.setText( String.format("PLAYER %d NAME", m_CurrentPlayerIndex + 1) );
            }
        } else {
            holderImage.setImageResource(R.drawable.namefield_1p);
            
            textParams.width = (int)(holderImage.getDrawable().getIntrinsicWidth()*0.898f);
            textParams.rightMargin = (int)(holderImage.getDrawable().getIntrinsicWidth()*0.051f);
        }
        
        // The layout params were changed in place, so they are set back to make the view lay out
        // again.
        text.setLayoutParams(textParams);
    }
    
    public void continuePressed(View view)
    {
        final EditText text = (EditText)findViewById(R.id.nameEntry);
        playButtonSound();
                
        SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
        // commit writes synchronously, so a name confirmed earlier is already stored when
        // Player1Name is read further down.
        prefs.edit().putString(String.format("Player%dName", m_CurrentPlayerIndex + 1), text.getText().toString()).commit();

        // Only the first of two players loops back here. The activity stays open with the field
        // filled with "PLAYER 2", the counter refreshed and the layout switched to player 2.
        if ( m_TwoPlayer == true && m_CurrentPlayerIndex == 0 ) 
        {
            m_CurrentPlayerIndex++;
            text.setText("PLAYER 2");
            text.setSelection(text.getText().length());
            updateRemainingChars();
            setupNameField();
        }
        else
        {
            final BullseyeApplication app = BullseyeApplication.g_App;
            if ( app.isOnline() == true )
            {
                //
                // Send the question data
                //
                String questionPack = BullseyeApplication.getSharedPrefs().getString("QuestionPack", "");

                InputStream is = null;
                byte[] questionData = null;

                try 
                {
                    is = BullseyeApplication.g_App.getQuestionPackStream( questionPack );

                    // The pack is read in 1024-byte chunks into the gzip stream. finish() has to
                    // run before toByteArray so the gzip trailer is in the buffer. Any exception,
                    // including a failure to open the pack, leaves questionData null.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOut = new GZIPOutputStream(bos);

                    byte buf[]=new byte[1024];
                    int len;
                    while((len=is.read(buf))!=-1)
                        gzipOut.write(buf, 0, len);

                    gzipOut.finish();
                    questionData = bos.toByteArray();
                    gzipOut.close();

                    Log.d(getPackageName(), "Compressed question data to " + questionData.length + " bytes");
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Closed after the try block so the stream is released whether or not compression
                // succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Without questions to send the online game cannot start: it is left with the error
                if (questionData == null)
                {
                    app.onGameCancelled("There was an error reading the questions. Please try again.");
                    return;
                }

                // The question data is sent before the start packet, so the peer receives the
                // questions first.
                Packet packet = new QuestionDataPacket(questionData);
                app.sendPacket(packet);


                // The start packet takes player 1's mascot and name from preferences. The UUID
                // stored here is read by GameState.startNewGame to seed GameRandom.
                int mascot = BullseyeApplication.getSharedPrefs().getInt("Player1Mascot", 0);
                String name = BullseyeApplication.getSharedPrefs().getString("Player1Name", "");
                UUID uuid = UUID.randomUUID();
                BullseyeApplication.getSharedPrefs().edit().putString("UUID", uuid.toString()).commit();
                packet = new StartGamePacket(mascot, name, uuid);
                app.sendPacket(packet);
                
                Intent intentMenu = new Intent();
                intentMenu.setClass(getApplicationContext(), OnlineSyncActivity.class);
                startActivity(intentMenu);
            } else {
                // Offline, each game gets a new UUID. The first commit saves only the UUID; the
                // later commit saves the QuickGame flag and NumPlayers, which is 2 or 1.
                UUID uuid = UUID.randomUUID();
                SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
                prefsEditor.putString("UUID", uuid.toString()).commit();
                prefsEditor.putBoolean("QuickGame", true);
                prefsEditor.putInt("NumPlayers", m_TwoPlayer ? 2 : 1);
                prefsEditor.commit();

                BullseyeApplication.g_App.startNewGame();

                Intent intentMenu = new Intent();
                intentMenu.setClass(getApplicationContext(), MainMenuActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainMenuActivity and removes the
                // activities above it, and the StartGame extra passes the request to start on to
                // it.
                intentMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentMenu.putExtra("StartGame", true);
                
                startActivity(intentMenu);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        final BullseyeApplication app = BullseyeApplication.g_App;
        // Online, going back runs the application's online exit handling instead of just closing
        // this screen.
        if (app.isOnline() == true)
        {
            app.exitOnline(EnterNameActivity.this);
        }
        else {
            super.onBackPressed();
        }
    }

    void updateRemainingChars() {
        final EditText text = (EditText)findViewById(R.id.nameEntry);
        TextView remainingChars = (TextView)findViewById(R.id.remainingChars);
        // The count is 10 minus the current length, so the default "Player" shows "4 REMAINING".
        remainingChars.setText(String.format("%d REMAINING", 10 - text.length()));
    }

}
