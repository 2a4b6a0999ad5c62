/*
 * Runs the options menu. Each button plays a sound, then opens another screen, shows an overlay,
 * or starts a purchase. The remove-adverts button is hidden once adverts are removed.
 * updateButtons checks this on create, resume, online-state changes and IAP updates. Credits
 * appear as an inflated overlay added to the content root and removed by the close button.
 * How-to-play handling is passed to a HowToPlayController built in onCreate.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class OptionsActivity extends MenuActivity 
{
	/**
	 * Created in onCreate and given this activity, and it handles the how-to-play open, close and
	 * section taps.
	 */
	HowToPlayController m_HowToPlayController;
	
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.options);

    	m_HowToPlayController = new HowToPlayController(this);
    	
    	Button achievements = (Button)findViewById(R.id.achievements);
    	// mutate gives this button its own copy of the background drawable, so later state changes
    	// do not spread to other views that use the same resource.
    	achievements.setBackgroundDrawable(achievements.getBackground().mutate());

    	updateButtons();
    }
    
	protected void onResume()
	{
		super.onResume();

		updateButtons();
	}
    
    protected void onlineStateUpdated()
    {
    	super.onlineStateUpdated();
    	
    	updateButtons();
    }
    
    /**
     * Only ever hides the button. Nothing here shows it again if the advert state changes back.
     */
    void updateButtons()
    {
    	BullseyeApplication app = BullseyeApplication.g_App;
    	if (app.advertsRemoved())
    	{
    		findViewById(R.id.remove_adverts).setVisibility(View.GONE);
    	}
    }
    
    public void leaderboardPressed(View view)
    {
		playButtonSound();

    	Intent i = new Intent();
		i.setClass(getApplicationContext(), ChooseLeaderboardActivity.class);
		startActivity(i);    	
    }

    public void settingsPressed(View view)
    {
		playButtonSound();

    	Intent i = new Intent();
		i.setClass(getApplicationContext(), SettingsActivity.class);
		startActivity(i);    	
    }

    /**
     * Holds the credits overlay between creditsPressed and closeCreditsPressed. It must be set
     * before the close handler runs.
     */
    View m_Credits;
    
    public void creditsPressed(View view)
    {
		playButtonSound();

		m_Credits = getLayoutInflater().inflate(R.layout.credits, null);
		overrideFonts(m_Credits);
		    		
		ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
		
        // FILL_PARENT in both directions makes the overlay cover the whole content area above the
        // options layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.FILL_PARENT);
                                                      
        m_Credits.setLayoutParams(lp);
		root.addView(m_Credits);
    }
    
    public void closeCreditsPressed(View view)
    {
		playButtonSound();

    	// Removes the overlay through its actual parent, then drops the reference.
    	ViewGroup root = (ViewGroup)m_Credits.getParent();
    	root.removeView(m_Credits);
    	m_Credits = null;
    }

    public void submitFeedbackPressed(View view)
    {
		playButtonSound();

    	Intent feedback = new Intent();
		feedback.setClass(this, FeedbackActivity.class);
		startActivity(feedback);
    }

    public void achievementsPressed(View view)
    {
		playButtonSound();

		showAchievements();
    }

    public void removeAdvertsPressed(View view)
    {
		playButtonSound();

		// The product identifier for the purchase comes from a string resource.
		purchaseIAP(getString(R.string.adverts_purchase));
    }

    public void showHowToPlayPressed(View view)
    {
		playButtonSound();

		m_HowToPlayController.showHowToPlayPressed(this);
    }
    
    public void closeHowToPlayPressed(View view)
    {
		playButtonSound();

		m_HowToPlayController.closeHowToPlayPressed(view);
    }
    
    public void howToPlaySectionPressed(View view)
    {
		playButtonSound();

		m_HowToPlayController.sectionSelected(view);
    }
    
    @Override
    public void iapsUpdated()
    {
    	// The superclass handles the purchase update first, then the button visibility is
    	// rechecked.
    	super.iapsUpdated();
    	
    	// Update the UI based on it
    	updateButtons();
    }
    
    public void prizesPressed(View view)
    {
		playButtonSound();

    	Intent i = new Intent();
		i.setClass(this, PrizesActivity.class);
		startActivity(i);
    }
}
