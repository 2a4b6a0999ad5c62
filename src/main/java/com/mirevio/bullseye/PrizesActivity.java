/*
 * Shows a horizontal zigzag row of twenty prize images. Each image is greyed out and covered by a
 * padlock unless a "PRIZE_<index>" key exists in preferences. onCreate reads the StartingGame,
 * CurrentPlayerIndex and TwoPlayer extras, and may reset the stored mascots. setupMascots then
 * builds the row. Tapping a padlock records that prize's index and opens the locked panel. The
 * panel's continue button acts only for indices 3, 8 and 9, then hides the panel.
 */
package com.mirevio.bullseye;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PrizesActivity extends MenuActivity 
{
    /**
     * Set by mascotSelected from the padlock's tag, and read by lockedMascotContinuePressed.
     */
    int lockedMascotIndex;
    boolean m_StartingGame;
    boolean m_TwoPlayer;
    int m_CurrentPlayerIndex;
    
    TextView mascotLockedText;
    View mascotLockedView;
    ImageView mascotLockedImage;
    Button mascotLockedButton;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choosemascot);
		
		boolean startingGame = false;
		if (getIntent().hasExtra("StartingGame"))
		{
			startingGame = getIntent().getBooleanExtra("StartingGame", false);
		}

		// The continue button shows only when this screen is opened as part of starting a game.
		if (!startingGame)
		{
			findViewById(R.id.continueButton).setVisibility(View.GONE);
		}
		
		m_StartingGame = startingGame;
		
		m_CurrentPlayerIndex = getIntent().getIntExtra("CurrentPlayerIndex", 0);
		// For the first player, both player mascots are reset to the stored DefaultMascot, which
		// is 0 when none is stored.
		if (m_CurrentPlayerIndex == 0)
		{
	        int currentMascot = BullseyeApplication.getSharedPrefs().getInt("DefaultMascot", 0);

			BullseyeApplication.getSharedPrefs().edit().putInt("Player1Mascot", currentMascot).commit();
			BullseyeApplication.getSharedPrefs().edit().putInt("Player2Mascot", currentMascot).commit();
		}
		
		m_TwoPlayer = getIntent().getBooleanExtra("TwoPlayer", false);
		
		mascotLockedText = (TextView)findViewById(R.id.mascotLockedText);
		mascotLockedView = findViewById(R.id.mascotLockedView);
		mascotLockedImage = (ImageView)findViewById(R.id.mascotLockedImage);
		mascotLockedButton = (Button)findViewById(R.id.mascotLockedButton);
		
		setupMascots();
	}
	
	/**
	 * Scales with the smaller of the two ratios to keep the aspect ratio. A 200x100 source fitted
	 * into 100x100 gives scales of 0.5 and 1.0, so it uses 0.5 and draws 100x50.
	 */
	Bitmap createScaledBitmap(int imageID, int newWidth, int newHeight, boolean grayscale)
	{
		Bitmap srcBitmap = ((BitmapDrawable)getResources().getDrawable(imageID)).getBitmap();
		
		float xScale = (float) newWidth / srcBitmap.getWidth();
		float yScale = (float) newHeight / srcBitmap.getHeight();
		float scale = Math.min(xScale, yScale);

		int drawWidth = (int)(srcBitmap.getWidth() * scale);
		int drawHeight = (int)(srcBitmap.getHeight() * scale);
		
		// RGB_565 has no alpha channel.
		Bitmap bm = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bm);
    	Paint paint = new Paint();
    	ColorMatrix cm = new ColorMatrix();
    	if (grayscale)
    	{
    		// Zero saturation turns the copy grey. Otherwise the identity matrix leaves the
    		// colours unchanged.
    		cm.setSaturation(0);
    	}
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        
        Rect destRect = new Rect(0, 0, drawWidth, drawHeight);
		// A null source rect draws the whole source bitmap into the scaled destination.
		c.drawBitmap(srcBitmap, null, destRect, paint);
		
		return bm;
	}
	
	private void setupMascots()
	{
		RelativeLayout scrollContent = (RelativeLayout)findViewById(R.id.scrollContent);
		scrollContent.removeAllViews();
		
	    int[] mascotIDs = new int[20];
	    
	    mascotIDs[0] = R.drawable.round3_prize_01;
	    mascotIDs[1] = R.drawable.round3_prize_02;
	    mascotIDs[2] = R.drawable.round3_prize_03;
	    mascotIDs[3] = R.drawable.round3_prize_04;
	    mascotIDs[4] = R.drawable.round3_prize_05;
	    mascotIDs[5] = R.drawable.round3_prize_06;
	    mascotIDs[6] = R.drawable.round3_prize_07;
	    mascotIDs[7] = R.drawable.round3_prize_08;
	    mascotIDs[8] = R.drawable.round3_prize_09;
	    mascotIDs[9] = R.drawable.round3_prize_10;
	    mascotIDs[10] = R.drawable.round3_prize_11;
	    mascotIDs[11] = R.drawable.round3_prize_12;
	    mascotIDs[12] = R.drawable.round3_prize_13;
	    mascotIDs[13] = R.drawable.round3_prize_14;
	    mascotIDs[14] = R.drawable.round3_prize_15;
	    mascotIDs[15] = R.drawable.round3_prize_16;
	    mascotIDs[16] = R.drawable.round4_starprize_01;
	    mascotIDs[17] = R.drawable.round4_starprize_02;
	    mascotIDs[18] = R.drawable.round4_starprize_03;
	    mascotIDs[19] = R.drawable.round4_starprize_04;
    	
    	Drawable hexImage = getResources().getDrawable(R.drawable.prizes_blank);
    	int hexHeight = hexImage.getIntrinsicHeight();
    	
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
    	// Every cell is sized from this one prize image's intrinsic size, whatever the size of its
    	// own image.
    	Drawable mascotDrawable = getResources().getDrawable(R.drawable.round4_starprize_01);
    	int mascotWidth = mascotDrawable.getIntrinsicWidth();
    	int mascotHeight = mascotDrawable.getIntrinsicHeight();
    	
		for (int i=0; i<mascotIDs.length; ++i)
		{
			boolean locked = false;
			// A prize counts as unlocked whenever its key exists. The stored value is never read.
			if (!prefs.contains("PRIZE_" + i))
			{
				locked = true;
			}
			
			// Create a layout view for the mascot, alternately offset up and down
			RelativeLayout hexLayout = new RelativeLayout(getApplicationContext());
	    	RelativeLayout.LayoutParams hexLayoutParams = new RelativeLayout.LayoutParams(mascotWidth, mascotHeight);
	    	hexLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    	// Even cells are padded at the bottom and odd cells at the top, each by half the blank
	    	// hex height, so neighbours sit alternately high and low.
	    	if (i%2==0)
	    	{
	    		hexLayout.setPadding(0, 0, 0, hexHeight/2);
	    	}
	    	else
	    	{
	    		hexLayout.setPadding(0, hexHeight/2, 0, 0);
	    	}
	    	
	    	// The Integer tag carries the prize index to the padlock click handler.
	    	hexLayout.setTag(new Integer(i));
	    	    	
	    	// Ids run from 1 to 20, and RIGHT_OF i points at the previous cell. For example, i=2
	    	// gets id 3 and sits right of id 2, which is cell 1.
	    	hexLayout.setId(i+1);
	    	if (i>0)
	    	{
	    		hexLayoutParams.addRule(RelativeLayout.RIGHT_OF, i);
	    	}

	    	hexLayout.setLayoutParams(hexLayoutParams);
	    	scrollContent.addView(hexLayout);
	    	
	    	// Add the mascot icon
			ImageView hexIcon = new ImageView(getApplicationContext());
	    	RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
	    	hexIcon.setLayoutParams(ivParams);
	    	// Every icon shares this id, so mascotSelected looks it up inside the tapped cell
	    	// only.
	    	hexIcon.setId(R.id.icon);

    		hexIcon.setImageBitmap(createScaledBitmap(mascotIDs[i], mascotWidth, mascotHeight, locked));

    		hexLayout.addView(hexIcon);
    		
    		// if this mascot is NOT yet free - add the padlock
    		if (locked)
    		{
		    	ImageButton hexPadlock = new ImageButton(getApplicationContext());
		    	RelativeLayout.LayoutParams lockParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    	hexPadlock.setLayoutParams(lockParams);
		    	hexPadlock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    	hexPadlock.setImageResource(R.drawable.prizes_padlock);
		    	hexPadlock.setBackgroundDrawable(null);
		    	// Copies the cell's index tag so mascotSelected can recover which prize was
		    	// tapped.
		    	hexPadlock.setTag(hexLayout.getTag());
		    	
		    	hexLayout.addView(hexPadlock);
		    	hexPadlock.setOnClickListener(new View.OnClickListener()
		    	{
					public void onClick(View v) 
					{
						mascotSelected((ImageButton)v);
					}
		    	});
    		}
		}

    	setupSelectedMascot();
		
		if (m_TwoPlayer)
		{
			TextView title = (TextView)findViewById(R.id.titleLabel);
			// Player index 1 produces the title "PLAYER 2 MASCOT".
			title.setText(String.format("PLAYER %d MASCOT", m_CurrentPlayerIndex + 1));
		}
	}

	void mascotSelected(ImageButton lockedMascot)
	{
		lockedMascotIndex = (Integer)lockedMascot.getTag();
		// The padlock's parent is its cell, so this finds the greyed icon of the same prize to
		// show in the panel.
		ImageView icon = (ImageView)((View)lockedMascot.getParent()).findViewById(R.id.icon);
		mascotLockedImage.setImageDrawable(icon.getDrawable());
		mascotLockedText.setText("THIS PRIZE IS STILL LOCKED");
		mascotLockedView.setVisibility(View.VISIBLE);
	}
	
	void setupSelectedMascot()
	{	
	}
	
	public void continuePressed(View view)
	{
	}
	
    public void lockedMascotContinuePressed(View view)
    {
    	BullseyeApplication app = BullseyeApplication.g_App;
    	
    	// Index 3 opens app rating without unlocking anything here. Indices 8 and 9 unlock their
    	// prize, then open a share. Other indices only close the panel.
    	switch(lockedMascotIndex)
    	{
    		case 3:
    		{
    			app.launchRateApp((ViewGroup)findViewById(R.id.root));
    			break;
    		}
    		case 8:
    		{
    			app.unlockMascot(8, (ViewGroup)findViewById(android.R.id.content));
    			shareAppOnTwitter();
    			break;
    		}
    		case 9:
    		{
    			app.unlockMascot(9, (ViewGroup)findViewById(android.R.id.content));
    			shareAppOnFacebook();
    			break;
    		}
    	}
    	
    	mascotLockedView.setVisibility(View.GONE);
    
    	setupSelectedMascot();
    }
}
