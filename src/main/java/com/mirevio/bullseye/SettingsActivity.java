/*
 * Settings screen for default player name, sound-effect and music volume, and push notifications.
 * Controls are filled from the package-named preferences on every onResume. Each change is
 * committed as soon as it happens. Focus on the name field shows or hides the soft keyboard
 * through setImeVisibility and m_ShowImeRunnable.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsActivity extends MenuActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.settings );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Binding in onResume rather than onCreate means values changed on other screens appear on
		// return, and listeners are reattached each time.
		final SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		final EditText nameEntry = (EditText)findViewById(R.id.nameEntry);
        nameEntry.setText( prefs.getString("DefaultName", "Player") );
        nameEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Saves on Done or on an Enter key-down; the key event is only read when the
                // action is not Done. Returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                		event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                	getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString( "DefaultName", v.getText().toString() ).commit();
                	v.clearFocus();
                }
                return true;
            }
        });
        // Places the cursor after the existing name.
        nameEntry.setSelection( nameEntry.getText().length() );
        // NO_EXTRACT_UI stops the keyboard from switching to a full-screen editor.
        nameEntry.setImeOptions( EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI );
        nameEntry.setOnFocusChangeListener(new View.OnFocusChangeListener()
        	{
            	@Override
            	public void onFocusChange( View v, boolean hasFocus )
            	{
                	if( hasFocus )
            			setImeVisibility( true );
                	else
            			setImeVisibility( false );
            	}
    	    });
        // Clearing focus on resume keeps the keyboard hidden until the field is touched.
        nameEntry.clearFocus();
        
        SeekBar sfxVolume = (SeekBar)findViewById(R.id.sfxVolume);
        sfxVolume.setMax(100);
        // Stored volumes run 0.0–1.0 and map to 0–100 progress: 0.75 shows as 75. Each step writes
        // progress/100, so 40 stores 0.4.
        sfxVolume.setProgress( (int)(prefs.getFloat( "SFX", 1.0f )*100) );
        sfxVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            	prefs.edit().putFloat( "SFX", (float)progress/100.0f ).commit();
            }
        });
        
        SeekBar musicVolume = (SeekBar)findViewById(R.id.musicVolume);
        musicVolume.setMax(100);
        musicVolume.setProgress( (int)(prefs.getFloat( "Music", 1.0f )*100) );
        musicVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            	prefs.edit().putFloat( "Music", (float)progress/100.0f ).commit();
            }
        });
        
        // Only the image is set here; togglePush flips the setting.
        ImageButton pushEnabled = (ImageButton)findViewById(R.id.pushEnabled);
        boolean bPushEnabled = prefs.getBoolean("PushEnabled", true);
        if( bPushEnabled )
        {
        	pushEnabled.setImageResource( R.drawable.settings_push_on );
        }
        else
        {
        	pushEnabled.setImageResource( R.drawable.settings_push_off );
        }
	}
    
    /**
     * Showing is posted so it runs after the current event. Hiding also removes a pending show, so
     * a quick focus-in then focus-out does not reopen the keyboard.
     */
    private void setImeVisibility(final boolean visible)
    {
        EditText nameEntry = (EditText)findViewById(R.id.nameEntry);
        if( visible )
        {
            nameEntry.post(m_ShowImeRunnable);
        }
        else
        {
        	nameEntry.removeCallbacks( m_ShowImeRunnable );
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(nameEntry.getWindowToken(), 0);
            }
        }
    }
    
    private Runnable m_ShowImeRunnable = new Runnable()
    {
    	@Override
    	public void run()
    	{
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                EditText nameEntry = (EditText)findViewById(R.id.nameEntry);
                imm.showSoftInput( nameEntry, 0 );
            }
    	}
	};
	
    /**
     * Reads the current state and calls the opposite application method. The image is set from the
     * value read before the toggle; this method writes no preference itself.
     */
    public void togglePush(View pressedButton)
    {
        ImageButton pushEnabled = (ImageButton)findViewById(R.id.pushEnabled);
    	
    	boolean bPushEnabled = BullseyeApplication.getSharedPrefs().getBoolean( "PushEnabled", true );
    	if( bPushEnabled )
    	{
    		BullseyeApplication.g_App.disablePush();
    		pushEnabled.setImageResource( R.drawable.settings_push_off );
    	}
    	else
    	{
    		BullseyeApplication.g_App.enablePush();
    		pushEnabled.setImageResource( R.drawable.settings_push_on );
    	}
    }
}
