/*
 * Runs a chain of splash screens, one activity instance per screen, chosen by the "Screen" extra
 * and defaulting to splash1. The first three start a timer that launches the next SplashActivity
 * and finishes the current one. splash4 instead plays a bundled video, and either its end or a
 * touch opens the main menu. The first launch also seeds the default preferences that Settings
 * reads.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends TrackingActivity
{
	/**
	 * splash1 stays 4000 ms; later timed screens stay 1000 ms.
	 */
	static final long k_DefaultDelay = 4000;
	static final long k_SplashDelay = 1000;

	Timer m_Timer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		SharedPreferences prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// A missing DefaultName marks a first run; all defaults are written in one commit.
		if( !prefs.contains("DefaultName") )
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString( "DefaultName", "Player" );
			prefsEdit.putInt( "DefaultMascot", 0 );
			prefsEdit.putFloat( "SFX", 1.0f );
			prefsEdit.putFloat( "Music", 1.0f );
			prefsEdit.putBoolean( "PushEnabled", true );
			prefsEdit.commit();
		}
		
		// Suppresses the transition animation so screens swap in place.
		overridePendingTransition(0, 0);
		
		final int content = getIntent().getIntExtra( "Screen", R.layout.splash1 );
		setContentView( content );
		
		switch( content )
		{
		case R.layout.splash4:
			final VideoView videoView = (VideoView)findViewById(R.id.videoView);
			// The android.resource scheme addresses the raw video by resource id within this
			// package.
			Uri uri = Uri.parse("android.resource://"+this.getPackageName()+"/"+R.raw.splash_video);
			videoView.setVideoURI(uri);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					videoView.stopPlayback();
					videoView.setOnTouchListener(null);
					videoView.setOnCompletionListener(null);
					Intent screen = new Intent();
					screen.setClass(getApplicationContext(), MainMenuActivity.class);
					startActivity(screen);
					finish();
				}
			});
			
			// Each path clears both listeners first, so a touch after completion, or completion
			// after a touch, cannot open a second main menu.
			videoView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					videoView.stopPlayback();
					videoView.setOnCompletionListener(null);
					videoView.setOnTouchListener(null);
					Intent screen = new Intent();
					screen.setClass(getApplicationContext(), MainMenuActivity.class);
					startActivity(screen);
					finish();
					
					return false;
				}
			});
			
			videoView.start();
			break;
		default:
			// Switch screens after a certain time
			long delay = k_SplashDelay;
			if( content == R.layout.splash1 )
				delay = k_DefaultDelay;

			// Timer runs its task on a background thread; it is kept in m_Timer so onDestroy can
			// cancel it.
			final Timer timer = m_Timer = new Timer();
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					Intent screen = new Intent();
					screen.setClass(getApplicationContext(), SplashActivity.class);
					// A layout outside these three adds no extra, so the next screen falls back to
					// splash1.
					switch( content )
					{
					case R.layout.splash1:
						screen.putExtra( "Screen", R.layout.splash2 );
						break;
					case R.layout.splash2:
						screen.putExtra( "Screen", R.layout.splash3 );
						break;
					case R.layout.splash3:
						screen.putExtra( "Screen", R.layout.splash4 );
						break;
					}
					startActivity(screen);
					finish();
					
					// The timer has done its only job, so it is cancelled to release its thread.
					timer.cancel();
					timer.purge();
					return;
				}
			}, delay );
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// A screen that is gone, e.g. left with Back, opens no next screen
		if( m_Timer != null )
			m_Timer.cancel();
		super.onDestroy();
	}
}
