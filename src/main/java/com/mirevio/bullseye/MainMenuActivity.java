/*
 * Main menu screen that, in onCreate, either forwards straight to the intro movie when autoplay is
 * requested, or lays out the menu and starts a background RSS fetch whose items are handed to the
 * application object. Each onResume starts music and counts launches in shared preferences. It
 * also starts a 30 ms timer that, on the UI thread, scrolls a news ticker fed from the application
 * and counts down the advert timer; onPause cancels that timer. Buttons play a sound and then open
 * other activities, start a purchase, or delegate to the how-to-play controller.
 */
package com.mirevio.bullseye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

public class MainMenuActivity extends MenuActivity 
{
	Timer updateTimer;
	
	/**
	 * Countdown reduced on each timer tick while adverts are not removed and no advert is on
	 * screen; onInterstitialClosed resets it to 10.
	 */
	float advertDisplayTimer 	= 10.0f;
	
	boolean showingAdvert;
	
	HowToPlayController m_HowToPlayController;
	
	/**
	 * Fraction of the ticker width scrolled per unit of the tick's time step.
	 */
	static final float k_TickerSpeed = 0.1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		m_HowToPlayController = new HowToPlayController(this);
		
		// If autoplay requested, start the game right away
		Intent intent = getIntent();
		// With autoplay the menu layout is never set, and this activity finishes right after
		// starting the movie.
		if (intent.getBooleanExtra("StartGame", false))
		{
			Intent showNextMovie = new Intent();
	    	showNextMovie.setClass(getApplicationContext(), MovieActivity.class);
	    	showNextMovie.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound1.ordinal());
        	startActivity(showNextMovie);  	
        
	    	finish();
		}
		else
		{
			overridePendingTransition(0,0);
			setContentView(R.layout.mainmenu);
					
			String error = getIntent().getStringExtra("MultiplayerErrror");
			if (error != null)
				Crouton.makeText(this, error, Style.ALERT).show();

			// The feed URL comes from resources, and the fetch runs off the UI thread.
			new RssUpdateTask().execute(getResources().getString(R.string.rss_feed_url));
		}
	}
	
	/**
	 * When set before the menu resumes, onResume shows an interstitial once, unless adverts have
	 * been removed.
	 */
	boolean showAdvertOnAppear = false;
	
	@Override
	protected void onDestroy()
	{
		// Need to make sure we release the drawable otherwise it still keeps a reference to the activity and memory isn't recovered.
		ImageView view = (ImageView)findViewById(R.id.block_anim);
		if (view != null && view.getDrawable() != null)
		{
			((AnimationDrawable)view.getDrawable()).stop(); 
			view.setImageDrawable(null);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		BullseyeApplication appDelegate = BullseyeApplication.g_App;	
		appDelegate.startMoreGamesUpdate();
		appDelegate.playMusic("mainloop");
		
		// The ticker is only visible once adverts have been removed.
		if (!appDelegate.advertsRemoved())
			findViewById(R.id.ticker).setVisibility(View.INVISIBLE);
		else
		{
			findViewById(R.id.ticker).setVisibility(View.VISIBLE);	
		}
		
		// Increment number of launches
		int numLaunches = BullseyeApplication.getSharedPrefs().getInt("NumLaunches", 0);
		// The count goes up on every resume and the prompt fires only when it equals exactly 5, so
		// later resumes don't repeat it.
		numLaunches += 1;
		
		// On the fifth launch (assuming they haven't already bought everything), ask the user to buy a question pack.
		if  (numLaunches == 5 && !BullseyeApplication.g_App.hasBoughtAllIAPs())
		{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Enhance Your Game");
    		builder.setMessage("Why not enhance your game by playing a new trivia pack?");
    		    		
    		builder.setPositiveButton("Sounds Good", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.dismiss();
    				questionPacksPressed(null);
    			}
    		});
    		
    		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.dismiss();
    			}
    		});
    		    		
    		AlertDialog dialog = builder.create();
    		dialog.show();  
    		
    		
		}
		
		// Store the number of launches back into prefs
		BullseyeApplication.getSharedPrefs().edit().putInt("NumLaunches", numLaunches).commit();
				
		// A new Timer is created on every resume because onPause cancels the old one, and a
		// cancelled Timer cannot schedule again. Ticks run on the Timer thread, so the work is
		// posted to the UI thread; the 0.03 step matches the 30 ms period.
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask()
		{			
			public void run() 
			{
				MainMenuActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						updateTicker(0.03f);
						updateAdverts(0.03f);						
					}
				});
			}
		}, 30, 30);	
		
		updateMoreGamesButton();
		
		if (showAdvertOnAppear && !appDelegate.advertsRemoved())
		{
			showAdvertOnAppear = false;
			showingAdvert = true;	
			showInterstitial();
		}
	}
	

	
	void updateAdverts(float dt)
	{
		BullseyeApplication appDelegate = BullseyeApplication.g_App;
		
		if (appDelegate.advertsRemoved() || showingAdvert)
			return;					
		else
		{
			// dt is in seconds, so 10.0 lasts about 333 ticks of 0.03.
			advertDisplayTimer -= dt;
			if (advertDisplayTimer <= 0.0f)
			{
				
			}
		}
	}
	
	@Override
	protected void onInterstitialClosed()
	{
		super.onInterstitialClosed();
		
		advertDisplayTimer  = 10.0f;		
		showingAdvert = false;		
	}
	
	@Override
	protected void onPause()
	{
		BullseyeApplication.g_App.stopMusic();
				
		// Cancelling here stops UI callbacks while paused; onResume replaces the timer.
		updateTimer.cancel();
		updateTimer.purge();
		updateTimer = null;
		
		if (!showingAdvert)
		{
						
		}
		
		super.onPause();
	}
	
	void updateTicker(float timeDif)
	{
		RelativeLayout holder = (RelativeLayout)findViewById(R.id.ticker);
		
		// Before the first layout pass the holder has zero width, so nothing is added or scrolled.
		if (holder.getMeasuredWidth() == 0)
			return;
		
		// A new item may be added only when every child is measured and its right edge has moved
		// left of the holder width minus ten text sizes. A just-added child is still unmeasured,
		// which blocks further additions until layout; for example, width 1000 px and text size 20
		// px give a limit of 800 px.
		boolean canAddNextElement = true;
		if (holder.getChildCount() == 0 && holder.getMeasuredWidth() > 0)
			canAddNextElement = true;
		else
		{
			canAddNextElement = true;
			for (int i = 0; i < holder.getChildCount(); i++)
			{
				View child = holder.getChildAt(i);
				if (child.getMeasuredWidth() > 0)
				{
					// This view hasn't scrolled far enough in yet to add a new one
					if ((child.getLeft() + child.getMeasuredWidth()) >= (holder.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.ticker_text_size) * 10))
						canAddNextElement = false;
				}
				else
					canAddNextElement = false;
			}
		}		
				
		if (canAddNextElement)
		{
			BullseyeApplication appDelegate = BullseyeApplication.g_App;		
			final String text = appDelegate.getFeedItem();
			
			// getFeedItem may return null or empty, in which case no view is added this tick.
			if (text != null && text.length() > 0) 
			{
				TextView currentText = new TextView(getApplicationContext());
				currentText.setText(text);
				currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ticker_text_size));
							
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout.addRule(RelativeLayout.CENTER_VERTICAL);
				// A left margin equal to the holder width starts the item just beyond the right
				// edge.
				layout.leftMargin = holder.getMeasuredWidth();
				currentText.setLayoutParams(layout);			
				currentText.setTextColor(Color.rgb(246, 247, 6)); //246 247 6
				currentText.setSingleLine();
				currentText.setEllipsize(null);
				holder.addView(currentText);
			}
		}
				
		// Pixels per tick scale with holder width: 0.03 × 0.1 × 1000 px gives 3 px, and narrower
		// holders are clamped to at least 1 px so the ticker always moves.
		int scroll = (int)(timeDif * k_TickerSpeed * holder.getMeasuredWidth());
		scroll = scroll < 1 ? 1 : scroll;
		// The index only advances when the child stays, because removing a view shifts the next
		// one into slot i.
		for (int i = 0; i < holder.getChildCount(); )
		{
			View child = holder.getChildAt(i);
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)child.getLayoutParams();
			layout.leftMargin -= scroll;
			// A child is removed once its right edge, margin plus measured width, is left of zero.
			if (layout.leftMargin + child.getMeasuredWidth() < 0)
				holder.removeViewAt(i);
			else
			{
				child.setLayoutParams(layout);
				i++;
			}
		}
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	    	
    	ImageView target = (ImageView)findViewById(R.id.block_anim);
        // The block animation only runs while the window has focus.
        if(hasFocus)
            ((AnimationDrawable) target.getDrawable()).start();
        else
            ((AnimationDrawable) target.getDrawable()).stop();
    }
    
	public void optionsPressed(View v)
    {
		playButtonSound();

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), OptionsActivity.class);
    	startActivity(intent);
    }
    
    public void playPressed(View v)
    {
    	playButtonSound();
    	
    	Intent intent = new Intent();
    	intent.setClass(getApplicationContext(), PlayActivity.class);
        startActivity(intent);
    }
   
    public void moreGamesPressed(View v)
    {
    	playButtonSound();
    	
    	BullseyeApplication appDelegate = BullseyeApplication.g_App;
    	
    	// While adverts are shown, this button starts a purchase of the first pack flagged
    	// IsBuyAll; with adverts removed, it opens the more-games screen.
    	if (!appDelegate.advertsRemoved())
    	{
    		List packs = java.util.Arrays.asList(appDelegate.questionPacks);
    		Iterator it = packs.iterator();
    		
    		while(it.hasNext())
    		{
    			Map packInfo = (Map)it.next();
    			Boolean isBuyAll = (Boolean)packInfo.get("IsBuyAll");
    			if (isBuyAll)
    			{
    				purchaseIAP((String)packInfo.get("IAP"));
    				return;
    			}
    		}
    	}
    	else
    	{  	
	    	Intent intent = new Intent();
	    	intent.setClass(getApplicationContext(), MoreGamesActivity.class);
	        startActivity(intent);
    	}
    }
    
    public void questionPacksPressed(View v)
    {
    	playButtonSound();
    	
    	Intent intent = new Intent();
    	intent.setClass(getApplicationContext(), QuestionPacks.class);
        startActivity(intent);
    }
    
    void updateMoreGamesButton()
    {
    	BullseyeApplication appDelegate = BullseyeApplication.g_App;
    	// The default image is kept unless adverts have been removed.
    	if (appDelegate.advertsRemoved())
    	{
    		((ImageButton) findViewById(R.id.moreGames)).setImageResource(R.drawable.button_mm_moregames);
    	}
    }
    
    public void showHowToPlayPressed(View v)
    {
    	playButtonSound();
    	
    	m_HowToPlayController.showHowToPlayPressed(this);
    }
    
	public void closeHowToPlayPressed(View v)
    {
    	playButtonSound();
    	
    	m_HowToPlayController.closeHowToPlayPressed(v);
    }
    
    public void howToPlaySectionPressed(View v)
    {
    	playButtonSound();
    	
    	m_HowToPlayController.sectionSelected(v);
    }
    
    /**
     * Static, so the task holds no reference to the activity while the download runs.
     */
    static class RssUpdateTask extends AsyncTask<String, Void, RssFeed> 
    {
		protected RssFeed doInBackground(String... urls) 
		{
	        RssFeed feed = null;
     	   // Any failure, from a bad URL to a parse error, is swallowed and yields a null feed.
     	   try
     	   {
     		   	URL urlObj = new URL(urls[0]);
     		   	URLConnection conn = urlObj.openConnection();	
     		    conn.setUseCaches(false);
     		    InputStream inputStream = conn.getInputStream();
     		    try
     		    {
     		    	feed = RssReader.read(inputStream);
     		    }
     		    finally
     		    {
     		    	// The stream is closed whether or not parsing succeeds.
     		    	inputStream.close();
     		    }
     	   }
     	   catch(Exception e)
     	   {	   
     	   }  	   
     	   
   	       return feed;
		}

         protected void onPostExecute(RssFeed result) 
         {
            // Runs on the UI thread; each item's title and publication date go to the application,
            // and a null feed adds nothing.
            super.onPostExecute(result);
            
            if (result != null)
            {
            	ArrayList<RssItem> items = result.getRssItems();
            	for (RssItem item : items) 
            	{
            		BullseyeApplication.g_App.updateFeed(item.getTitle(), item.getPubDate());      		
            	}
            }
         }
    }  
}
