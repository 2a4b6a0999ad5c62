/*
 * Shared gameplay screen for the dart-and-question rounds. It binds the layout's overlays and runs
 * a 33 ms handler loop that passes elapsed seconds to updateTimers, where the single continueTimer
 * slot sequences the intro countdown, the dart flight and the pause after an answer. A throw goes
 * through addDart, then offsetDart while dragging, then throwDart, which finds the hit with
 * getDartSegment against radii prepared by setupBoardSegments and animates it in updateThrownDart
 * until dartHitSegment. Questions flow from showQuestion through questionAnswerPressed and
 * processAnswer to questionAnswered. In online two-player games, the device whose turn it is sends
 * move, throw and answer packets, and receivePacket replays them on the other device.
 */
package com.mirevio.bullseye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mirevio.bullseye.packets.AnswerPacket;
import com.mirevio.bullseye.packets.MoveDartPacket;
import com.mirevio.bullseye.packets.Packet;
import com.mirevio.bullseye.packets.StartGamePacket;
import com.mirevio.bullseye.packets.ThrowDartPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registered as the dart holder's dartThrowListener in addDart and as the application's online
 * delegate at several points, so drag events and incoming packets both arrive here.
 */
public class GameplayActivity extends AdvertActivity implements OnlineApplication.OnlineDelegate, DartHolderLayout.DartThrowListener {
	
	/**
	 * Result of a throw: segment is the angular sector counted clockwise from the top, and
	 * subSegment is the ring index. A subSegment equal to the number of radii means the dart
	 * landed beyond every ring.
	 */
	class DartSegment {
		public DartSegment(int s, int ss) {
			segment = s;
			subSegment = ss;
		}
		
		public int segment;
		public int subSegment;
	}
    
    /**
     * Picked in onCreate from the "Mode" intent extra by ordinal. onDestroy keeps an online
     * session open in Round3 and Round4.
     */
    enum GameplayViewControllerMode {
    	Round1, 
    	Round2, 
    	Round3, 
    	Round4 
    }
    
    /**
     * Compared in onDestroy to decide whether leaving this screen also leaves the online session.
     */
    public GameplayViewControllerMode mode;
    
    /**
     * Static, so it is copied from MenuActivity.k_MainFont only on the first onCreate and shared
     * by later instances.
     */
    static Typeface mainFont;
    static Typeface questionFont;

    HowToPlayController m_HowToPlay;

    public View pauseView;
    public View confirmQuitView;
    public Button startNewGameButton;
    /**
     * Set in onPause and cleared in onResume. While it is true, the update runnable stops
     * reposting itself, so the loop dies out.
     */
    boolean isPaused;
    
    public GameQuestion currentQuestion;
    
    public DartHolderLayout dartHolder;
    public TextView score;

    /**
     * Hit of the current throw. It is cleared in addDart, computed locally in throwDart or taken
     * from a ThrowDartPacket, and reported through dartHitSegment when the flight ends.
     */
    protected DartSegment m_HitSegment;
    
    public Button endOfRoundGambleButton;
    public Button endOfRoundContinueButton;
    
    public View endOfRoundPopup;
    public TextView endOfRoundTitleText;
    public View endOfRoundScoreView;
    public TextView endOfRoundPointsText;
    public TextView endOfRoundPlayer1Name;
    public TextView endOfRoundPlayer1Points;
    public View endOfRoundPlayer2ScoreView;
    public TextView endOfRoundPlayer2Name;
    public TextView endOfRoundPlayer2Points;
    public ImageView endOfRoundPrizeImage;
    
    public View endGameView;
    public TextView endOfGameText;
    
    /**
     * Tells onInterstitialClosed where to go next. The end-of-game buttons set it and then call
     * onInterstitialClosed directly.
     */
    InterstitialMode interstitialMode = InterstitialMode.None;
    /**
     * While true, updateTimers does nothing, so pending continueTimer actions and the
     * encouragement countdown freeze behind an advert.
     */
    boolean showingInterstitial = false;
    /**
     * User pause flag, set only in offline games by pausePressed. Unlike isPaused, it leaves the
     * handler loop running but skips the timer work.
     */
    boolean timersPaused;
    
    /**
     * When true, getDartSegment turns the angle by half a sector, so sector 0 is centred on
     * straight up instead of starting there.
     */
    public boolean offsetFirstSegment = true;
    
    /**
     * The one pending timed action. Assigning a new Runnable replaces any earlier one, so the
     * intro countdown, the dart flight and the post-answer delay can never overlap.
     */
    public Runnable continueTimer;
    /**
     * Reload value after each run. A period of 0 would make the action fire on every tick, which
     * is why one-shot actions null the slot themselves.
     */
    float continueTimerPeriod;
    float continueTimerRemaining;
    
    /**
     * Seconds of idle play left before an encouragement sound. It is reset to
     * k_TimeBetweenEncouragement whenever play is busy.
     */
    float m_EncouragementTimer;
    
    /**
     * Guards introContinuePressed while the pop-out animation runs, so repeated taps cannot start
     * a second animation.
     */
    boolean playingIntroAnim;
    /**
     * Once true, later presses of the intro continue button only hide the message views instead of
     * replaying the countdown.
     */
    boolean doneIntroCountdown;
    
    Handler m_UpdateHandler;
    Runnable m_UpdateHandlerTask;
    
    /**
     * Separates the two meanings of the shared confirm dialog: quitPressed sets it and
     * newGamePressed clears it, and quitYesPressed branches on it.
     */
    public boolean isAskingToQuit;
    
    boolean savedScore;
    
    /**
     * Set before handing over to the online play-again flow, so onDestroy does not call exitOnline
     * and drop the session.
     */
    boolean roundComplete;
    
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		m_HowToPlay = new HowToPlayController(this);
		
		// An ordinal outside the enum would throw here, so callers must pass a valid
		// GameplayViewControllerMode ordinal.
		mode = GameplayViewControllerMode.values()[getIntent().getIntExtra("Mode", GameplayViewControllerMode.Round1.ordinal())];
	
        if (mainFont == null) {
        	mainFont = MenuActivity.k_MainFont;
        	questionFont = MenuActivity.k_MainFont;
        }
        
		BullseyeApplication app = BullseyeApplication.g_App;
		app.setOnlineDelegate(this);
		
		// Zero animation resources turn off the activity transition into this screen.
		overridePendingTransition(0, 0);
		
		m_EncouragementTimer = k_TimeBetweenEncouragement;
	}
	
    /**
     * Runs whenever a subclass installs its layout, so every view field below is bound straight
     * after inflation. The layout must contain opponentScoreView, introOverlay, endOfRoundOverlay
     * and pauseView, because they are used without null checks; only questionOverlay is optional.
     */
    @Override
    public void setContentView(int resourceID) {
        super.setContentView(resourceID);
        
		BullseyeApplication app = BullseyeApplication.g_App;
		// The opponent's score is shown only in online games. Local games show the current
		// player's score alone, as updateScoreDisplay does.
		if (app.gameState.isOnlineGame) {
			findViewById(R.id.opponentScoreView).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.opponentScoreView).setVisibility(View.GONE);
		}
        
        OnTouchListener interceptListener = BullseyeApplication.k_InterceptTouchListener;
        findViewById(R.id.introOverlay).setOnTouchListener(interceptListener);
        findViewById(R.id.endOfRoundOverlay).setOnTouchListener(interceptListener);
        findViewById(R.id.pauseView).setOnTouchListener(interceptListener);
        
        View questionOverlay = findViewById(R.id.questionOverlay); 
        if (questionOverlay != null) {
        	findViewById(R.id.questionOverlay).setOnTouchListener(interceptListener);
        }
        
        endOfRoundPopup = findViewById(R.id.endOfRoundPopup);
        endOfRoundGambleButton = (Button)findViewById(R.id.endOfRoundGambleButton);
        endOfRoundContinueButton = (Button)findViewById(R.id.endOfRoundContinueButton);
        endOfRoundTitleText = (TextView)findViewById(R.id.endOfRoundTitleText);
        endOfRoundScoreView = findViewById(R.id.endOfRoundScoreView);
        endOfRoundPlayer1Name = (TextView)findViewById(R.id.endOfRoundPlayer1Name);
        endOfRoundPlayer1Points = (TextView)findViewById(R.id.endOfRoundPlayer1Points);
        endOfRoundPlayer2ScoreView = findViewById(R.id.endOfRoundPlayer2ScoreView);
        endOfRoundPlayer2Name = (TextView)findViewById(R.id.endOfRoundPlayer2Name);
        endOfRoundPlayer2Points = (TextView)findViewById(R.id.endOfRoundPlayer2Points);
        endOfRoundPointsText = (TextView)findViewById(R.id.endOfRoundPointsText);
        endOfRoundPrizeImage = (ImageView)findViewById(R.id.endOfRoundPrizeImage);

        endGameView = findViewById(R.id.endGameView);
        endOfGameText = (TextView)findViewById(R.id.endOfGameText);
                
        dartHolder = (DartHolderLayout)findViewById(R.id.dartHolder);
        score = (TextView)findViewById(R.id.score);

        pauseView = findViewById(R.id.pauseView);
        confirmQuitView = findViewById(R.id.confirmQuitView);
        startNewGameButton = (Button)findViewById(R.id.startNewGameButton);

        View rootview = findViewById(R.id.root);
        // Applies mainFont recursively to every text view under the root, so layouts need not set
        // the font themselves.
        setupFontsForView(rootview);
    }
    
    /**
     * Walks the tree depth first. A text view gets the font and is not descended into; any other
     * ViewGroup has each of its children visited.
     */
    void setupFontsForView(View view) {
    	if (view instanceof TextView) {
    		TextView label = (TextView) view;
    		label.setTypeface(mainFont);
    	}
    	else if (view instanceof Button) {
    		Button button = (Button) view;
    		button.setTypeface(mainFont);
    	}
    	else if (view instanceof ViewGroup) {
    		ViewGroup vgroup = (ViewGroup)view;
    		for (int childIndex = 0; childIndex < vgroup.getChildCount(); childIndex ++) {
    			setupFontsForView(vgroup.getChildAt(childIndex));
    		}
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		BullseyeApplication app = BullseyeApplication.g_App;
		// Online games keep the screen on so the device does not sleep during the opponent's turn;
		// onPause clears the flag again.
		if (app.isOnline()) {
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		checkAchievements();
		
		// A fresh handler and runnable are built on every resume because onPause nulls both.
		m_UpdateHandler = new Handler();
		
		m_UpdateHandlerTask = new Runnable() {
			// Starts at -1, so the first tick after a resume reports dt = 0 instead of the time
			// spent paused.
			long lastUpdateTime = -1;
			public void run() {
				if (!isPaused) {
					long updateTime = System.currentTimeMillis();
					long dt = 0;
					if (lastUpdateTime != -1) {
						// Wall-clock milliseconds are turned into seconds below; for example, a 33
						// ms gap gives dt = 0.033.
						dt = updateTime - lastUpdateTime;
					}
					lastUpdateTime = updateTime;
					updateTimers((float)dt / 1000.0f);
				    // Reposting only inside the isPaused check means a single removeCallbacks in
				    // onPause is enough to stop the loop.
				    m_UpdateHandler.postDelayed(m_UpdateHandlerTask, 33);
				}
			}
		};
		m_UpdateHandler.postDelayed(m_UpdateHandlerTask, 33);
		isPaused = false;	  
	}
	
	@Override
	protected void onPause() {
		// Set before the callbacks are removed, so a tick that is already running will not repost.
		isPaused = true;
		if (m_UpdateHandler != null) {
			m_UpdateHandler.removeCallbacks(m_UpdateHandlerTask);
			m_UpdateHandlerTask = null;
			m_UpdateHandler = null;
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	
		BullseyeApplication app = BullseyeApplication.g_App;
		// The online session is left only in Round1 and Round2, and only if the play-again flow
		// did not mark the round complete.
		if (app.isOnline() && mode != GameplayViewControllerMode.Round3 && mode != GameplayViewControllerMode.Round4 && !roundComplete) {
			Log.d(getPackageName(), "Exiting online");
			app.exitOnline(this);
		}
    }

    /**
     * Called with dt in seconds from the handler loop. It first advances the shared continueTimer
     * and then the idle encouragement countdown. For example, with continueTimerRemaining at 0.02
     * and dt at 0.033, remaining drops below zero, is reloaded with the period, and the action
     * runs once.
     */
    protected void updateTimers(float dt) {
    	if (!timersPaused && !showingInterstitial) {
	    	if (continueTimer != null) {
	    		continueTimerRemaining -= dt;
	    		if (continueTimerRemaining <= 0.0f) {
	    			// The reload happens before run(), so an action that clears or replaces
	    			// continueTimer inside run() is not overwritten afterwards.
	    			continueTimerRemaining = continueTimerPeriod;
	    			continueTimer.run();
	    		}
	    	}
	    	
	    	View questionOverlay = findViewById(R.id.questionOverlay);
	    	View introOverlay = findViewById(R.id.introOverlay);
	    	View endOfRoundOverlay = findViewById(R.id.endOfRoundOverlay);
			// Any missing overlay, a throw in progress, or a visible question, intro or
			// end-of-round overlay counts as busy and restarts the full 6 second wait.
			if (dartHolder == null || dartHolder.isThrowing || questionOverlay == null || questionOverlay.getVisibility() == View.VISIBLE ||	introOverlay == null || introOverlay.getVisibility() == View.VISIBLE  || endOfRoundOverlay == null || endOfRoundOverlay.getVisibility() == View.VISIBLE) {
				m_EncouragementTimer = k_TimeBetweenEncouragement;
			}
			else {
		    	m_EncouragementTimer -= dt;
		    	if (m_EncouragementTimer <= 0.0f) {
		    		m_EncouragementTimer = k_TimeBetweenEncouragement;
		    		
		    		String encouragementSounds[] = {
		    			"encouragement_01",
		    			"encouragement_02",
		    			"encouragement_03",
		    			"encouragement_04",
		    		};
		    		// The stored index rotates through the four clips across sessions: it is
		    		// played, then advanced modulo 4. For example, 3 plays the fourth clip and
		    		// stores 0.
		    		int index = BullseyeApplication.getSharedPrefs().getInt("Encouragement", 0);

					BullseyeApplication app = BullseyeApplication.g_App;
					app.playSound(encouragementSounds[index]);
					
					BullseyeApplication.getSharedPrefs().edit().putInt("Encouragement", (index + 1) % encouragementSounds.length).commit();
		    	}
			}
    	}
    }

    final float k_TimeBetweenEncouragement = 6.0f;
    
    boolean m_ProcessDartPackets;
    
    /**
     * Creates the dart image for a new throw and makes it the last child of the holder;
     * offsetDart, updateThrownDart and receivePacket all act on the last child. It uses measured
     * sizes, so the holder must already be laid out. For example, a 480 x 800 holder with a 60 x
     * 200 dart gives left 210 and top 700.
     */
    protected void addDart() {
    	ImageView dartImage = new ImageView(getApplicationContext());
    	dartImage.setImageResource(R.drawable.dart_02);
    	LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	int dartWidth = dartImage.getDrawable().getIntrinsicWidth();
    	int dartHeight = dartImage.getDrawable().getIntrinsicHeight();
    	
    	DartHolderLayout holder = dartHolder;
    	int holderWidth = holder.getMeasuredWidth();
    	int holderHeight = holder.getMeasuredHeight();
    	
    	// Start centred horizontally, with half the dart below the holder
    	int left = (holderWidth - dartWidth) / 2;
    	int top = holderHeight - dartHeight / 2;
    	layout.leftMargin = left;
    	layout.topMargin = top;
    	dartImage.setLayoutParams(layout);
    	holder.addView(dartImage);
    	
    	// The start position is the base for every later drag offset and the start point of the
    	// flight interpolation.
    	m_DartStartX = left;
    	m_DartStartY = top;
    	m_ThrowXOffset = 0.0f;
    	m_ThrowYOffset = 0.0f;
    	
    	holder.dartThrowListener = this;
    	m_HitSegment = null;
    	// Re-arms handling of the opponent's move and throw packets for this dart. Both throwDart
    	// and an incoming ThrowDartPacket switch it off again.
    	m_ProcessDartPackets = true;
    	
    	BullseyeApplication app = BullseyeApplication.g_App;
    	app.setOnlineDelegate(this);
    	
    	holder.setEnabled(true);
    	// Only the player whose turn it is may throw in an online game
    	if (app.gameState.numPlayers == 2 && app.gameState.isOnlineGame && !app.gameState.isOurTurn()) {
    		// While the holder is disabled the local player cannot drag this dart; in this case
    		// its position is driven only by MoveDartPacket.
    		holder.setEnabled(false);
    	}
    }
    
    /**
     * Called while the player drags the dart. It moves the last child by (x, y) from the start
     * position and records the offsets as the flight's start point.
     */
    public void offsetDart(float x, float y) {
    	DartHolderLayout holder = dartHolder;
    	if (dartHolder.getChildCount() == 0) {
    		return;
    	}
    	
    	ImageView dartImage = (ImageView)holder.getChildAt(holder.getChildCount() - 1);
    	LayoutParams layout = (RelativeLayout.LayoutParams)dartImage.getLayoutParams();
    	
    	// The dart can go up by at most its own height; for example, with a height of 200, y =
    	// -350 is clamped to -200.
    	if (y < -dartImage.getHeight()) {
    		y = -dartImage.getHeight();
    	}
    	
    	int left = (int)(m_DartStartX + x);
    	int top = (int)(m_DartStartY + y);
    	layout.leftMargin = left;
    	layout.topMargin = top;
    	dartImage.setLayoutParams(layout);
    	
    	m_ThrowXOffset = x;
    	m_ThrowYOffset = y;
    	
		BullseyeApplication app = BullseyeApplication.g_App;
        if (app.isOnline() && app.gameState.numPlayers == 2 && app.gameState.isOurTurn()) {
        	// Map position to width of dart
        	float xPos = x / dartImage.getDrawable().getIntrinsicWidth();
        	// The offsets are sent as fractions of the dart's intrinsic size, and receivePacket
        	// multiplies them back by the receiver's own dart size. For example, x = 30 on a 60 px
        	// wide dart is sent as 0.5.
        	float yPos = y / dartImage.getDrawable().getIntrinsicHeight();
        	
        	MoveDartPacket packet = new MoveDartPacket(xPos, yPos);
        	app.sendPacket(packet);
        }
    }
    
    /**
     * Turns release values into a landing point within the holder, resolves the hit at once, and
     * starts a frame-stepped flight driven by continueTimer. Detaching the listener and dropping
     * dart packets keep a second throw or stray opponent input from disturbing the flight.
     */
    public void throwDart(float vx, float vy) {
    	DartHolderLayout holder = dartHolder;
    	if (dartHolder.getChildCount() == 0) {
    		return;
    	}

    	Log.d(getPackageName(), "Throwing dart");
		holder.dartThrowListener = null;
		m_ProcessDartPackets = false;
    	
    	int holderWidth = holder.getMeasuredWidth();
    	int holderHeight = holder.getMeasuredHeight();
    	
    	// After these shifts, (vx, vy) is a fraction of the holder: inputs of (0, -0.5) become
    	// (0.5, 0.5), the exact centre, which getDartSegment scores as segment 0, ring 0.
    	vx += 0.5f;
    	vy += 1.0f;
    	m_CurrentDartEndX = vx * holderWidth;
    	m_CurrentDartEndY = vy * holderHeight;
    	m_CurrentDartTime = 0.0f;
    	m_CurrentDartFrame = 0;
    	
    	// The landing point is made relative to the holder's centre, which is taken as the board
    	// centre, before the angle and distance are worked out.
    	m_HitSegment = getDartSegment(m_NumBoardSegments, m_BoardRadii, m_CurrentDartEndX - (holderWidth / 2), m_CurrentDartEndY - (holderHeight / 2));
    	
    	continueTimer = new Runnable() {
    		public void run() {
    			updateThrownDart();
    		}
    	};
    	// With zero remaining time, the first flight frame runs on the next tick; after that it
    	// repeats every k_DartFrameTime seconds.
    	continueTimerRemaining = 0.0f;
    	continueTimerPeriod = k_DartFrameTime;	
    	
    	BullseyeApplication app = BullseyeApplication.g_App;
        if (app.isOnline() && app.gameState.numPlayers == 2 && app.gameState.isOurTurn()) {
        	// Map position to width of dart board
        	float xPos = m_CurrentDartEndX / holderWidth;
        	float yPos = m_CurrentDartEndY / holderHeight;
        	
        	ThrowDartPacket packet = new ThrowDartPacket(xPos, yPos, m_HitSegment.segment, m_HitSegment.subSegment);
        	app.sendPacket(packet);
        }
    }    
    
    float m_DartStartX;
    float m_DartStartY;
    float m_ThrowXOffset;
    float m_ThrowYOffset;
	
    /**
     * Advances the flight by one frame of k_DartFrameTime. The sprite index is (time /
     * k_TotalDartTime) times the number of frames; the image and position are updated only when
     * that index changes, so the dart moves in steps. When the last frame is reached, t is forced
     * to 1, which ends the flight before the full 0.6 s has passed.
     */
    private void updateThrownDart() {
    	DartHolderLayout holder = dartHolder;
    	if (dartHolder.getChildCount() == 0) {
    		return;
    	}
    	ImageView dartImage = (ImageView)holder.getChildAt(holder.getChildCount() - 1);

    	
    	m_CurrentDartTime += k_DartFrameTime;
    	if (m_CurrentDartTime >= k_TotalDartTime) {
    		m_CurrentDartTime = k_TotalDartTime;
    	}
    	float t = m_CurrentDartTime / k_TotalDartTime;
    	int spriteIndex = (int)((m_CurrentDartTime / k_TotalDartTime) * k_DartFrames.length);
    	if (spriteIndex >= k_DartFrames.length - 1) {
    		spriteIndex = k_DartFrames.length - 1;
    		t = 1.0f;
    	}
    	
    	if (spriteIndex != m_CurrentDartFrame || t >= 1.0f) {
    		m_CurrentDartFrame = spriteIndex;
    		dartImage.setImageResource(k_DartFrames[spriteIndex]);

    		// Half of the current sprite's size is subtracted so the sprite is centred on the
    		// landing point. This changes from frame to frame because each frame can have its own
    		// size.
    		float endX = m_CurrentDartEndX - (0.5f * dartImage.getDrawable().getIntrinsicWidth());
    		float endY = m_CurrentDartEndY - (0.5f * dartImage.getDrawable().getIntrinsicHeight());
    		
    		float startX = m_DartStartX + m_ThrowXOffset;
    		float startY = m_DartStartY + m_ThrowYOffset;
    		
    		// Linear interpolation from the dragged start point to the landing point; for example,
    		// t = 0.5 puts the dart halfway.
    		int interpX = (int)((endX - startX) * t + startX);
    		int interpY = (int)((endY - startY) * t + startY);

    		LayoutParams layoutParams = (LayoutParams)dartImage.getLayoutParams();
    		layoutParams.leftMargin = interpX;
    		layoutParams.topMargin = interpY;
    		dartImage.setLayoutParams(layoutParams);
    	}
    	
    	Log.d(getPackageName(), "Dart Interp " + t);
    	if (t >= 1.0f) {
    		
    		// Dart is done
    		continueTimer = null;
    		continueTimerPeriod = 0.0f;
    		continueTimerRemaining = 0.0f;
    		dartHitSegment(m_HitSegment);
    	}
    }

    float m_CurrentDartEndX;
    float m_CurrentDartEndY;
    float m_CurrentDartTime;
    
    int m_CurrentDartFrame;
    /**
     * 0.6 s divided into 0.04 s steps over 10 frames gives a new sprite about every 1.5 steps.
     */
    final float k_TotalDartTime = 0.6f;
    final float k_DartFrameTime = 0.04f;
    /**
     * Flight frames in order. Frame 0 is the same image addDart uses for the resting dart.
     */
    final int k_DartFrames[] = {
    	R.drawable.dart_02,
    	R.drawable.dart_03,
    	R.drawable.dart_04,
    	R.drawable.dart_05,
    	R.drawable.dart_06,
    	R.drawable.dart_07,
    	R.drawable.dart_08,
    	R.drawable.dart_09,
    	R.drawable.dart_10,
    	R.drawable.dart_11,
    };
    
    int m_NumBoardSegments;
    /**
     * Ring widths in pixels after setupBoardSegments; each entry adds to the previous ones, so
     * together they give each ring's outer edge.
     */
    float m_BoardRadii[];
    
    /**
     * Stores the sector count and converts the ring widths from fractions of the background's
     * intrinsic height into holder pixels. The scale is the larger of the two axis scales, never
     * below 1. For example, a 400 x 600 background in an 800 x 1000 holder gives scale 2, so 0.1
     * becomes 0.1 * 600 * 2 = 120 px. It must run after layout, because it uses measured sizes.
     */
    protected void setupBoardSegments(int numSegments, float[] boardRadii) {
    	m_NumBoardSegments = numSegments;
    	// Cloned so that scaling in place leaves the caller's array unchanged and repeated setups
    	// do not compound.
    	m_BoardRadii = boardRadii.clone();
    	
    	DartHolderLayout holder = dartHolder;
    	int horizontalSize = holder.getMeasuredWidth();
    	int verticalSize = holder.getMeasuredHeight();
    	
    	ImageView background = (ImageView)findViewById(R.id.background);
    	int rawWidth = background.getDrawable().getIntrinsicWidth();
    	int rawHeight = background.getDrawable().getIntrinsicHeight();
    	
    	float scaleX = (float)horizontalSize / rawWidth;
    	float scaleY = (float)verticalSize / rawHeight; 
    	
    	float scale = Math.max(scaleX, scaleY);
    	if (scale < 1.0f) {
    		scale = 1.0f;
    	}
    	
    	for (int radiiIndex = 0; radiiIndex < m_BoardRadii.length; radiiIndex ++) {
    		m_BoardRadii[radiiIndex] *= rawHeight * scale;
    	}
    }
    
    /**
     * Maps a point relative to the board centre, in screen coordinates with y pointing down, to a
     * sector and a ring. The angle is measured clockwise from straight up: (0, -1) gives 0 and (1,
     * 0) gives π/2. With 20 sectors and the offset on, straight up becomes π/20, so fSegment = 0.5
     * and the result is sector 0.
     */
    protected DartSegment getDartSegment(int numSegments, float[] boardRadii, float x, float y) {
		// An exact centre hit is returned early because normalising a zero-length vector would
		// divide by zero.
		if (Math.abs(x) < 0.0001f && Math.abs(y) < 0.0001f) {
			return new DartSegment(0, 0);
		}
		
		Log.d(getPackageName(), String.format("Dart: %f, %f", x, y));
		
		// Normalize dart position
		float length = (float)Math.sqrt(x * x + y * y);
		// Only x and y are normalised; length keeps the original distance for the ring search
		// below.
		x /= length;
		y /= length;
		
		// Angle of the dart around the board centre, in radians
		float angle = (float)(-Math.atan2(y, -x) - Math.PI / 2);
		Log.d(getPackageName(), String.format("Angle: %f", angle));
		
		if (offsetFirstSegment) {
			angle = (float)(angle + 0.5 * (2.0 * Math.PI / (float)numSegments));
		}
		
		// Angle 0 - 2 * PI
		while (angle < 0.0f) {
			angle += Math.PI * 2.0;
		}
		while (angle > Math.PI * 2.0) {
			angle -= Math.PI * 2.0;
		}
		Log.d(getPackageName(), String.format("Clamped angle: %f", angle));
		
		// An angle of exactly 2π can survive the wrap loops, which would give fSegment equal to
		// numSegments, so the result is clamped to the last sector.
		float fSegment = (float)(angle / (Math.PI * 2));
		fSegment = fSegment * (float)numSegments;
		
		if (fSegment < 0.0f) {
			fSegment = 0.0f;
		}
		if (fSegment > numSegments - 1) {
			fSegment = numSegments - 1;
		}
		
		int subSegmentIndex = 0;
		float totalLength = 0.0f;
		// Finds the first ring whose running outer edge reaches the hit distance. With widths {10,
		// 20, 30}, a distance of 25 gives ring 1 and a distance of 70 runs off the end and gives
		// 3.
		for (subSegmentIndex = 0; subSegmentIndex < boardRadii.length; subSegmentIndex ++) {
			if (length <= totalLength + boardRadii[subSegmentIndex]) {
				Log.d(getPackageName(), String.format("Hit length: %f", length));
				Log.d(getPackageName(), String.format("Radius: %f", boardRadii[subSegmentIndex]));
				break;
			}
			totalLength += boardRadii[subSegmentIndex];
		}

		int segment = (int)fSegment;
		
		Log.d(getPackageName(), String.format("Dart hit segment: %d, %d", segment, subSegmentIndex));
		return new DartSegment(segment, subSegmentIndex);
    }
    
    /**
     * Hook at the end of each flight, for both local and remote throws; it records the hit and
     * plays the landing sound. Scoring is left to callers of addScore.
     */
    protected void dartHitSegment(DartSegment segment) {
    	m_HitSegment = segment;
    	
    	Log.d(getPackageName(), "Dart hit segment");

		BullseyeApplication app = BullseyeApplication.g_App;
		app.playSound("dart_land");
    }
    
    /**
     * Adds the points to the player given by gameState.currentPlayer (0 means player 1) and
     * refreshes the score labels.
     */
    protected void addScore(int points) {
    	BullseyeApplication app = BullseyeApplication.g_App;
    	if (app.gameState.currentPlayer == 0) {
    		app.gameState.player1Score += points;
    	}
    	else {
   			app.gameState.player2Score += points;
    	}
    	
    	updateScoreDisplay();    	
    }
    
    protected void updateScoreDisplay() {
    	BullseyeApplication app = BullseyeApplication.g_App;
    	
    	if (score != null) {
    		TextView playerScore = score;
    		// Only read in online games, where setContentView has made opponentScoreView visible.
    		TextView opponentScore = (TextView)findViewById(R.id.opponentScore);
    		
    		if (app.gameState.isOnlineGame) {
    			int ourScore;
    			int theirScore;
    			
    			// Online, "our" score depends on which side this device plays, so each device
    			// shows its own total in the main label.
    			if (app.gameState.isPlayer2) {
    				ourScore = app.gameState.player2Score;
    				theirScore = app.gameState.player1Score;
    			}
    			else {
    				ourScore = app.gameState.player1Score;
    				theirScore = app.gameState.player2Score;
    			}
    			
    			playerScore.setText(Integer.toString(ourScore));
        		opponentScore.setText(Integer.toString(theirScore));
    		}
    		else {
    			int currentScore;
    			
    			if (app.gameState.currentPlayer == 0) {
    				currentScore = app.gameState.player1Score;
    			}
    			else {
    				currentScore = app.gameState.player2Score;
    			}
    			
        		playerScore.setText(Integer.toString(currentScore));
    		}
    	}
    }
    
    /**
     * Looks up both image views by id and then sizes the overlay to match the background.
     */
    protected void sizeOverlayForBackground(int backgroundID, int overlayID) {
    	ImageView background = (ImageView)findViewById(backgroundID);
    	ImageView overlay = (ImageView)findViewById(overlayID);
    	sizeOverlayForBackground(background, overlay);
    }
    
    /**
     * Uses the same factor that fills the view with the background and crops any overflow. For
     * example, a 400 x 300 drawable in a 200 x 200 view has the wider aspect, so it scales by
     * height (200 / 300 = 0.667); an overlay with an intrinsic size of 90 x 60 then becomes 60 x
     * 40.
     */
    protected void sizeOverlayForBackground(ImageView background, ImageView overlay) {
    	// Scale the overlay by the same factor as the background image
    	
    	LayoutParams layout = (LayoutParams)overlay.getLayoutParams();

    	float dwidth = background.getDrawable().getIntrinsicWidth();
    	float dheight = background.getDrawable().getIntrinsicHeight();
    	
    	float vwidth = background.getMeasuredWidth();
    	float vheight = background.getMeasuredHeight();
    	
    	float scale;
    	if (dwidth * vheight > vwidth * dheight) {
    	    scale = vheight / dheight; 
    	} else {
    	    scale = vwidth / dwidth;
    	}

    	int overlayHeight = (int)(overlay.getDrawable().getIntrinsicHeight() * scale);
    	int overlayWidth = (int)(overlay.getDrawable().getIntrinsicWidth() * scale);
    	layout.width = overlayWidth;
    	layout.height = overlayHeight;
    	overlay.setLayoutParams(layout);
    }
    
    /**
     * Shows the intro popup with a pop-in animation. The restart control is hidden, and
     * introContinuePressed is the way forward.
     */
    protected void showIntroText(String title, String description) {
    	// Set the text of the intro view
    	TextView textView = (TextView)findViewById(R.id.introTitle);
    	textView.setText(title);
    	textView = (TextView)findViewById(R.id.introDescription);
    	textView.setText(description);
    	
    	findViewById(R.id.introView).setVisibility(View.VISIBLE);
    	findViewById(R.id.introOverlay).setVisibility(View.VISIBLE);
    	findViewById(R.id.introRestart).setVisibility(View.GONE);
    	
    	Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pop_in);
    	final View popup = findViewById(R.id.introView);
    	animation.setAnimationListener(new AnimationListener() {
    		public void onAnimationStart(Animation a) {
    		}
    		
    		public void onAnimationEnd(Animation a) {
    			// Clearing the finished animation leaves the popup at its laid-out position and
    			// size.
    			popup.clearAnimation();
    		}
    		
    		public void onAnimationRepeat(Animation a) {
    		}
		});
    	animation.setInterpolator(new ReverseBounceInterpolator(false));
    	popup.startAnimation(animation);
    }
    
     /**
      * Same text and visibility set-up as showIntroText, but shown at once without the pop-in
      * animation.
      */
     protected void showTwoPlayerPlayerOut(String title, String description) {
    	// Set the text of the intro view
    	TextView textView = (TextView)findViewById(R.id.introTitle);
    	textView.setText(title);
    	textView = (TextView)findViewById(R.id.introDescription);
    	textView.setText(description);
    	
    	findViewById(R.id.introView).setVisibility(View.VISIBLE);
    	findViewById(R.id.introOverlay).setVisibility(View.VISIBLE);
    	findViewById(R.id.introRestart).setVisibility(View.GONE);
    }
     
     /**
      * Shows the message box on top of introOverlay. introContinuePressed hides it once the intro
      * countdown has already been done.
      */
     protected void showPlayerTurn(String title, String description) {
     	// Set the text of the message box
     	TextView textView = (TextView)findViewById(R.id.messageBoxTitle);
     	textView.setText(title);
     	textView = (TextView)findViewById(R.id.messageBoxDescription);
     	textView.setText(description);
     	
     	findViewById(R.id.messageBoxView).setVisibility(View.VISIBLE);
     	findViewById(R.id.introOverlay).setVisibility(View.VISIBLE);
     }
    
    /**
     * The first press plays the pop-out and a dart flying across the screen, then starts a 3-2-1
     * countdown run by continueTimer. Later presses only dismiss the intro and message views.
     * Presses made while the pop-out is playing are ignored.
     */
    public void introContinuePressed(View view) {
    	
    	if (playingIntroAnim) {
    		return;
    	}
    	
		if (doneIntroCountdown) {
			findViewById(R.id.introView).setVisibility(View.GONE);
			findViewById(R.id.messageBoxView).setVisibility(View.GONE);
			findViewById(R.id.introOverlay).setVisibility(View.GONE);
			
			BullseyeApplication app = BullseyeApplication.g_App;
			if (app.isOnline()) {
				app.setOnlineDelegate(this);
			}
		}
		else {
			playingIntroAnim = true;

			BullseyeApplication app = BullseyeApplication.g_App;
			app.playSound("bullseye_sting_1");
			
	    	Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pop_out);
	    	final View popup = findViewById(R.id.introView);
	    	animation.setAnimationListener(new AnimationListener() {
	    		public void onAnimationStart(Animation a) {
	    		}
	    		
	    		public void onAnimationEnd(Animation a) {
	    			popup.clearAnimation();
	    			
	    			findViewById(R.id.introView).setVisibility(View.GONE);
	    			findViewById(R.id.messageBoxView).setVisibility(View.GONE);
	    			View countdownView = findViewById(R.id.getReadyOverlay);
	    			countdownView.setVisibility(View.VISIBLE);
	    			
	    			ImageView countdownImg = (ImageView)findViewById(R.id.getReadyImage);
	    			countdownImg.setImageResource(R.drawable.getready_3);
	    			// The tag holds the current countdown number so updateIntro can step it. Each
	    			// step comes one second later, because remaining and period are both 1.0.
	    			countdownImg.setTag(new Integer(3));

	    			continueTimer = new Runnable() {
	    	    		public void run() {
	    	    			updateIntro();
	    	    		}
	    	    	};
	    	    	continueTimerPeriod = 1.0f;
	    	    	continueTimerRemaining = 1.0f;
	    	    	
	    			doneIntroCountdown = true;
	    			playingIntroAnim = false;
	    		}
	    		
	    		public void onAnimationRepeat(Animation a) {
	    		}
			});
	    	animation.setInterpolator(new ReverseBounceInterpolator(true));
	    	popup.startAnimation(animation);
	    	
			ImageView flyingDart = new ImageView(this.getApplicationContext());
			flyingDart.setImageResource(R.drawable.bully_flyingdart);
			LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.CENTER_VERTICAL);
			flyingDart.setLayoutParams(layout);
			final ViewGroup container = (ViewGroup)findViewById(R.id.introOverlay);
			// The flying dart is a temporary child of introOverlay and removes itself when its
			// animation ends.
			container.addView(flyingDart);

	    	Animation dartAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.across_screen);
	    	final ImageView fFlyingDart =flyingDart;
	    	dartAnimation.setAnimationListener(new AnimationListener() {
	    		public void onAnimationStart(Animation a) {
	    		}
	    		
	    		public void onAnimationEnd(Animation a) {
	    			container.removeView(fFlyingDart);
	    		}
	    		
	    		public void onAnimationRepeat(Animation a) {
	    		}
			});
	    	dartAnimation.setInterpolator(new LinearInterpolator());
	    	flyingDart.startAnimation(dartAnimation);
		}
    }
    
    /**
     * Called once a second by continueTimer: 3 becomes 2, 2 becomes 1, and any other value ends
     * the countdown, clears the timer slot and calls doneIntroCountdown about three seconds after
     * the pop-out ends.
     */
    private void updateIntro() {
    	View countdownView = findViewById(R.id.getReadyOverlay);
    	ImageView countdownImg = (ImageView)findViewById(R.id.getReadyImage);
    	Integer currentCountdown = (Integer)countdownImg.getTag();

    	if (currentCountdown.intValue() == 3) {
    		countdownImg.setImageResource(R.drawable.getready_2);
    		countdownImg.setTag(new Integer(2));
    	}
    	else if (currentCountdown.intValue() == 2) {
    		countdownImg.setImageResource(R.drawable.getready_1);
    		countdownImg.setTag(new Integer(1));
    	}
    	else {
    		countdownImg.setImageDrawable(null);
    		countdownImg.setTag(null);
    		
    		countdownView.setVisibility(View.GONE);

    		continueTimer = null;
    		continueTimerPeriod = 0.0f;
    		continueTimerRemaining = 0.0f;

    		doneIntroCountdown();
    	}
    }
    
    /**
     * Hides the intro overlay, which lets the encouragement countdown run, and re-registers this
     * screen for online packets.
     */
    protected void doneIntroCountdown() {
    	findViewById(R.id.introOverlay).setVisibility(View.GONE);
    	
		BullseyeApplication app = BullseyeApplication.g_App;
		if (app.isOnline()) {
			app.setOnlineDelegate(this);
		}
    }

    /**
     * Fills in the question overlay and shuffles the answers. The correct answer is added first,
     * and each wrong answer is inserted at a random index from 0 up to the current size. For
     * example, random values 5, 2 and 7 insert at 1, 2 and 3, leaving the correct answer on button
     * 1.
     */
    protected void showQuestion(GameQuestion question, String categoryName, int questionValue) {
    	currentQuestion = question;
    	String categoryText;
    	if (categoryName != null) {
    		categoryText = categoryName + " FOR " + Integer.toString(questionValue) + " POINTS";
    	}
    	else {
    		categoryText = "FOR " + Integer.toString(questionValue) + " POINTS";
    	}
    	
    	TextView textView = (TextView)findViewById(R.id.categoryText);
    	textView.setText(categoryText);
    	
    	textView = (TextView)findViewById(R.id.questionText);
    	textView.setText((String)question.questionInfo.get("Question"));
    	
    	final int answers[] =
    		{ 
    			R.id.answerButton1, 
    			R.id.answerButton2, 
    			R.id.answerButton3, 
    			R.id.answerButton4 
    		};
    	List<String> answerList = new ArrayList<String>();
    	answerList.add((String)currentQuestion.questionInfo.get("Correct Answer"));
    	// Assumes gameRandom() returns a non-negative value; the modulo keeps each insertion index
    	// within the list's current size.
    	answerList.add(GameRandom.gameRandom() % (answerList.size() + 1), (String)currentQuestion.questionInfo.get("Incorrect Answer 1"));
    	answerList.add(GameRandom.gameRandom() % (answerList.size() + 1), (String)currentQuestion.questionInfo.get("Incorrect Answer 2"));
    	answerList.add(GameRandom.gameRandom() % (answerList.size() + 1), (String)currentQuestion.questionInfo.get("Incorrect Answer 3"));
    	
    	
		for (int answerIndex = 0; answerIndex < answers.length; answerIndex ++) {
			int answerID = answers[answerIndex];
			Button button = (Button)findViewById(answerID);
			
			// Buttons disabled by processAnswer for the previous question are enabled again here.
			button.setEnabled(true);
			String answer = answerList.get(answerIndex);
			button.setText(answer);
   		}
    	
		int tickIDList[] =
			{
				R.id.answerTick1,
				R.id.answerTick2,
				R.id.answerTick3,
				R.id.answerTick4,
			};
		for (int id : tickIDList) {
			ImageView image = (ImageView)findViewById(id);
			// Resource 0 empties the tick and cross images left over from the previous question.
			image.setImageResource(0);
		}
		
		ImageView questionImage = (ImageView)findViewById(R.id.questionBullyImage);
		questionImage.setImageResource(0);
		
    	View overlay = findViewById(R.id.questionOverlay);
    	// The overlay's enabled state acts as a one-answer latch: processAnswer disables it and
    	// questionAnswerPressed ignores taps while it is disabled.
    	overlay.setEnabled(true);
    	overlay.setVisibility(View.VISIBLE);
    	
		BullseyeApplication app = BullseyeApplication.g_App;
		if (app.isOnline()) {
			app.setOnlineDelegate(this);
		}
    }
    
	/**
	 * Handles a tap on an answer button. It ignores taps during the opponent's online turn and
	 * after an answer has been given. Otherwise it counts the answer toward achievements, sends
	 * the choice to the opponent when it is our online turn, and then processes it locally.
	 */
	public void questionAnswerPressed(View buttonPressed) {
		
		BullseyeApplication app = BullseyeApplication.g_App;
		
		if (app.gameState.numPlayers == 2 && app.gameState.isOnlineGame && !app.gameState.isOurTurn()) {
			return;
		}
		
    	View overlay = findViewById(R.id.questionOverlay);
    	if (!overlay.isEnabled()) {
    		return;
    	}

		SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		int questionsAnswered = prefs.getInt("NumQuestionsAnswered", 0);
		questionsAnswered += 1;
		
		// Only the exact totals unlock, so each achievement fires once, on the 100th and on the
		// 1000th answer.
		if (questionsAnswered == 100) {
			app.unlockAchievement(R.string.BE_ACH_09);
		}
		else if (questionsAnswered == 1000) {
			app.unlockAchievement(R.string.BE_ACH_10);
		}

		
		editor.putInt("NumQuestionsAnswered", questionsAnswered);
		editor.commit();

		String buttonTag = (String)buttonPressed.getTag();
		// Each answer button's tag must be its zero-based index as a string ("0" to "3"), matching
		// the order of the ids used in processAnswer.
		int answerIndex = Integer.parseInt(buttonTag);
		
		if (app.gameState.numPlayers == 2 && app.gameState.isOnlineGame && app.gameState.isOurTurn()) {
			
			AnswerPacket packet = new AnswerPacket(answerIndex);
			app.sendPacket(packet);
		}
		
		processAnswer(answerIndex);
	}

	/**
	 * Shared by local taps and AnswerPacket, so an out-of-range index from the network is dropped.
	 * The answer is judged by comparing the button's text with the correct answer string. A tick
	 * or cross is shown, and questionAnswered is scheduled to run one second later.
	 */
	private void processAnswer(int answerIndex) {
		int answers[] =
		{ 
			R.id.answerButton1, 
			R.id.answerButton2, 
			R.id.answerButton3, 
			R.id.answerButton4 
		};

		if (answerIndex < 0 || answerIndex >= answers.length) {
			return;
		}

		View overlay = findViewById(R.id.questionOverlay); 
		overlay.setEnabled(false);

		final Button button = (Button)findViewById(answers[answerIndex]);
		boolean correct = false;
		String correctAnswer = (String)currentQuestion.questionInfo.get("Correct Answer");
		if (button.getText().toString().equals(correctAnswer)) {
			correct = true;
		}
		
		int tickIDList[] =
		{
			R.id.answerTick1,
			R.id.answerTick2,
			R.id.answerTick3,
			R.id.answerTick4,
		};
		
		ImageView tick = (ImageView)findViewById(tickIDList[answerIndex]);
		
		ImageView bullyImage = (ImageView)findViewById(R.id.questionBullyImage);
		
		if (correct) {
			tick.setImageResource(R.drawable.tick);
			bullyImage.setImageResource(R.drawable.bully_thumbsup);
			
			String sounds[] =
			{
				"correct_01",
				"correct_02",
				"correct_03",
				"correct_04",
				"correct_05",
				"correct_06",
				"correct_07",
				"correct_08",
				"correct_09",
				"correct_10",
			};
			// Each result keeps its own rotation index in preferences, cycling through its clips;
			// for example, after the tenth correct sound, index 0 is stored again.
			int index = BullseyeApplication.getSharedPrefs().getInt("CorrectSound", 0);

			BullseyeApplication app = BullseyeApplication.g_App;
			app.playSound(sounds[index]);
			
			BullseyeApplication.getSharedPrefs().edit().putInt("CorrectSound", (index + 1) % sounds.length).commit();
		}
		else {
			tick.setImageResource(R.drawable.cross);
			bullyImage.setImageResource(R.drawable.bully_armscrossed);
			
			String sounds[] =
			{
				"incorrect_01",
				"incorrect_02",
				"incorrect_03",
				"incorrect_04",
				"incorrect_05",
				"incorrect_06",
				"incorrect_07",
			};
			int index = BullseyeApplication.getSharedPrefs().getInt("IncorrectSound", 0);

			BullseyeApplication app = BullseyeApplication.g_App;
			app.playSound(sounds[index]);
			
			BullseyeApplication.getSharedPrefs().edit().putInt("IncorrectSound", (index + 1) % sounds.length).commit();
		}
		button.setEnabled(false);

		final boolean finalCorrect = correct;
		// A one-shot delay: remaining starts at 1 second and the runnable clears the slot itself,
		// because a period of 0 would otherwise fire it on every tick.
		continueTimer = new Runnable() {
    		public void run() {
    			continueTimer = null;
    			continueTimerRemaining = 0.0f;
    			questionAnswered(finalCorrect);
    		}
    	};
    	continueTimerPeriod = 0.0f;
    	continueTimerRemaining = 1.0f;
	}

	/**
	 * Keeps the streak of correct answers in preferences across games. A wrong answer resets it to
	 * 0, and the achievement unlocks only when the streak reaches exactly 10.
	 */
	protected void questionAnswered(boolean correct) {
		SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if (correct) {
			int answers = prefs.getInt("ConsecutiveCorrectAnswers", 0);
			answers += 1;
			editor.putInt("ConsecutiveCorrectAnswers", answers);
			
			if (answers == 10) {
				BullseyeApplication app = BullseyeApplication.g_App;
				app.unlockAchievement(R.string.BE_ACH_13);
			}
		}
		else {
			editor.putInt("ConsecutiveCorrectAnswers", 0);
		}
		editor.commit();
	}
	
    /**
     * Shows the question overlay again without refilling it, reusing the question and answer order
     * already set by showQuestion.
     */
    protected void showQuestionForPlayer2() {
    	View overlay = findViewById(R.id.questionOverlay);
    	overlay.setEnabled(true);
    	overlay.setVisibility(View.VISIBLE);
    }    

    /**
     * Removes every dart from the holder and shows the round summary. Player 1's name and score
     * always appear, and the player 2 row only when twoPlayer is true.
     */
    protected void showEndOfRound(String title, boolean twoPlayer) {
    	dartHolder.removeAllViews();
    	
    	findViewById(R.id.endOfRoundOverlay).setVisibility(View.VISIBLE);
    	findViewById(R.id.endOfRoundPopup).setVisibility(View.VISIBLE);
    	
    	TextView textView = (TextView)findViewById(R.id.endOfRoundTitleText);
    	textView.setText(title);
    	
        BullseyeApplication app = BullseyeApplication.g_App;

        TextView player1Name = (TextView)findViewById(R.id.endOfRoundPlayer1Name);
        player1Name.setText(app.gameState.player1Name);
        TextView player1Score = (TextView)findViewById(R.id.endOfRoundPlayer1Points);
        player1Score.setText(String.valueOf(app.gameState.player1Score));

    	if (twoPlayer) {
   	    	findViewById(R.id.endOfRoundPlayer1Name).setVisibility(View.VISIBLE);
   	    	findViewById(R.id.endOfRoundPlayer2ScoreView).setVisibility(View.VISIBLE);

            TextView player2Name = (TextView)findViewById(R.id.endOfRoundPlayer2Name);
            player2Name.setText(app.gameState.player2Name);
            TextView player2Score = (TextView)findViewById(R.id.endOfRoundPlayer2Points);
            player2Score.setText(String.valueOf(app.gameState.player2Score));
    	}
    	else {
   	    	findViewById(R.id.endOfRoundPlayer2ScoreView).setVisibility(View.GONE);
    	}
    }
    
    public void endOfRoundContinuePressed(View view) {
    }
    
    /**
     * Shows the end-of-game view. With saveScores set, it records player 1's high score, and
     * player 2's only in local two-player games. The score achievements use strict thresholds, so
     * exactly 500 does not unlock the first; player 2's score counts only offline.
     */
    protected void showGameOver(String message, boolean saveScores) {
    	findViewById(R.id.endOfRoundOverlay).setVisibility(View.VISIBLE);
    	findViewById(R.id.endGameView).setVisibility(View.VISIBLE);

    	TextView textView = (TextView)findViewById(R.id.endOfGameText);
    	textView.setText(message);
    	
		if (saveScores) {
			BullseyeApplication app = BullseyeApplication.g_App;
			app.saveHighScore(app.gameState.player1Score, app.gameState.player1Name);
			
			if (app.gameState.numPlayers == 2 && !app.gameState.isOnlineGame) {
				app.saveHighScore(app.gameState.player2Score, app.gameState.player2Name);
			}
			
			if (app.gameState.player1Score > 500 || (app.gameState.player2Score > 500 && !app.gameState.isOnlineGame)) {
				app.unlockAchievement(R.string.BE_ACH_14);
			}

			if (app.gameState.player1Score > 750 || (app.gameState.player2Score > 750 && !app.gameState.isOnlineGame)) {
				app.unlockAchievement(R.string.BE_ACH_15);
			}
		}
    }
    
    
    enum InterstitialMode {
    	None,
    	FirstAdvert,
    	EndOfRound,
    	PlayAgain,
    	PlayAgainAskUpgrade,
    	MainMenu,
    	MainMenuAskUpgrade,
    }
    
    void checkAchievements() {
    }
	
	@Override
	protected void showInterstitial() {
		// Set before the parent shows the advert, so updateTimers stops at once;
		// onInterstitialClosed clears it again.
		showingInterstitial = true;
		
		super.showInterstitial();
	}
	
	/**
	 * Also called directly by the end-of-game buttons and by iapsUpdated, so it acts as the state
	 * machine for leaving the game, keyed on interstitialMode. Each branch resets or rewrites the
	 * mode first, so a repeated call cannot redo the same transition.
	 */
	protected void onInterstitialClosed() {
		super.onInterstitialClosed();
		
		showingInterstitial = false;
		if (interstitialMode == InterstitialMode.EndOfRound) {
			interstitialMode = InterstitialMode.None;
		}
		else if (interstitialMode == InterstitialMode.PlayAgain) {
			interstitialMode = InterstitialMode.None;

			// A fresh id is saved for the next game and sent in StartGamePacket when online.
			UUID newUUID = UUID.randomUUID();
			BullseyeApplication.getSharedPrefs().edit().putString("UUID", newUUID.toString()).commit();
			
			BullseyeApplication app = BullseyeApplication.g_App;
			if (app.isOnline()) {
				// Marks the round complete so that finish() does not trigger exitOnline in
				// onDestroy while the sync screen takes over the session.
				roundComplete = true;
				Packet packet = new StartGamePacket(0, "", newUUID);
				app.sendPacket(packet);
				
				Intent newIntent = new Intent();
				newIntent.setClass(this, OnlineSyncActivity.class);
				newIntent.putExtra("Mode", OnlineSyncActivity.OnlineSyncActivityMode.PlayAgain.ordinal());
				startActivity(newIntent);
				finish();
			}
			else if (app.gameState.isOnlineGame) {
				// Tell them they can't play again because the other player has exited.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Other Player Left");
				alert.setMessage("The other player has left the game");

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
			else {
				// Start a new game
				app.gameState.startNewGame();
				
				Intent newIntent = new Intent();
				newIntent.setClass(this, MovieActivity.class);
				newIntent.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound1.ordinal());
				startActivity(newIntent);
				finish();
			}
		}
		else if (interstitialMode == InterstitialMode.MainMenu) {
			interstitialMode = InterstitialMode.None;
			
			BullseyeApplication app = BullseyeApplication.g_App;
			if (app.gameState.isOnlineGame) {
				app.exitOnline(this);
			}
			else {
				Intent newIntent = new Intent();
				newIntent.setClass(this, MainMenuActivity.class);
				startActivity(newIntent);
				finish();
			}
		}
		else if (interstitialMode == InterstitialMode.MainMenuAskUpgrade || interstitialMode == InterstitialMode.PlayAgainAskUpgrade) {
			// Ask if they want to remove adverts, then carry on to the chosen destination
			if (interstitialMode == InterstitialMode.MainMenuAskUpgrade) {
				interstitialMode = InterstitialMode.MainMenu;
			}
			else {
				interstitialMode = InterstitialMode.PlayAgain;
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Remove Ads?");
			alert.setMessage("Remove Ads and Unlock ALL trivia packs for just \u00a30.99");

			alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// After a purchase attempt, iapsUpdated calls onInterstitialClosed again with
					// the plain mode set above, so the player still reaches the chosen
					// destination.
					purchaseIAP(getResources().getString(R.string.adverts_purchase));
				}
			});
			alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					onInterstitialClosed();
				}
			});
			alert.create().show();
		}
	}
	
	/**
	 * Continues any pending end-of-game transition once the parent has processed purchase changes.
	 */
	public void iapsUpdated() {
		super.iapsUpdated();

		if (interstitialMode != InterstitialMode.None) {
			onInterstitialClosed();
		}
	}
	
	public void endOfGamePlayAgainPressed(View button) {
		BullseyeApplication app = BullseyeApplication.g_App;

		interstitialMode = InterstitialMode.PlayAgain;
		
		onInterstitialClosed();
	}
	
	public void endOfGameMainMenuPressed(View button) {
		BullseyeApplication app = BullseyeApplication.g_App;

		interstitialMode = InterstitialMode.MainMenu;
		onInterstitialClosed();
	}
	
	/**
	 * Counts end-of-game visits in preferences and returns true on the first visit and on every
	 * third one after it: 1, 3, 6, 9 and so on. Counts 2, 4 and 5 return false.
	 */
	boolean checkAskForRemoveAds() {

		int advertCounter = BullseyeApplication.getSharedPrefs().getInt("EndGameAdvertCounter", 0);
		advertCounter += 1;

		boolean showAdvert = false;
		if (advertCounter == 1 || (advertCounter > 0 && (advertCounter % 3) == 0)) {
			showAdvert = true;
		}
		
		BullseyeApplication.getSharedPrefs().edit().putInt("EndGameAdvertCounter", advertCounter).commit();
		return showAdvert;
	}
	
	public void endOfGameShareFacebookPressed(View button) {
		// Use reflection to see if the Google games services are available
		boolean shareOnFacebook = true;
		
		BullseyeApplication app = BullseyeApplication.g_App;
		try {
			// getMethod finds only public methods, including inherited ones, on the runtime class,
			// so a subclass that provides shareScoreOnGoogle(int) takes over the share.
			Method shareOnGoogleMethod = this.getClass().getMethod("shareScoreOnGoogle", Integer.TYPE);
			// The flag is cleared before invoke, so a method that exists but throws does not fall
			// back to the other share.
			shareOnFacebook = false;
			shareOnGoogleMethod.invoke(this, app.gameState.player1Score);
		}
		catch (Exception e) {
		}
		
		if (shareOnFacebook) {
    		shareScoreOnFacebook(app.gameState.player1Score);
		}
		
		app.unlockAchievement(R.string.BE_ACH_08);
	}
	
	public void endOfGameShareTwitterPressed(View button) {
		BullseyeApplication app = BullseyeApplication.g_App;
		shareScoreOnTwitter(app.gameState.player1Score);
		
		app.unlockAchievement(R.string.BE_ACH_08);
	}
	
	/**
	 * Greedily wraps the current question into lines no wider than 96% of the container's layout
	 * width and adds one label per line. The container needs a fixed pixel width; for example, 500
	 * allows lines up to 480 px. A single word wider than that still gets its own line.
	 */
	public void addQuestionLines(ViewGroup container) {
		container.removeAllViews();
		
		int questionTextSize = getResources().getDimensionPixelSize(R.dimen.question_text_size);

		Paint paint = new Paint();
		paint.setTypeface(questionFont);
		paint.setTextSize(questionTextSize);
		
		int gameboardWidth = container.getLayoutParams().width;
		
		String question = (String)currentQuestion.questionInfo.get("Question");
		StringBuilder line = null;
		String words[] = question.split(" ");
		
		int fadeInDelay = 0;
		for (String word : words) {
			if (line == null) {
				line = new StringBuilder();
				line.append(word);
			}
			else {
				int startLength = line.length();
				line.append(' ');
				line.append(word);
				float lineWidth = paint.measureText(line.toString());
				
				// When the new word overflows, the line is cut back to its previous length and
				// emitted, and the word starts the next line.
				if (lineWidth >= 0.96f * gameboardWidth) {
					// Add current text
					line.setLength(startLength);
					lineWidth = paint.measureText(line.toString());
					addQuestionLine(line.toString(), container, questionFont, questionTextSize, (int)lineWidth, fadeInDelay);
					// The delay grows by the number of characters already emitted, so each line's
					// displayText delay starts where the previous line's text ends.
					fadeInDelay += line.length();
					
					line.setLength(0);
					line.append(word);
				}
			}
		}
		
		if (line != null) {
			float lineWidth = paint.measureText(line.toString());
			addQuestionLine(line.toString(), container, questionFont, questionTextSize, (int)lineWidth, fadeInDelay);
		}
	}
	
	/**
	 * Builds one fixed-width, single-line label and centres it with a left margin of half the
	 * spare width; for example, a 300 px line in a 500 px container gets a margin of 100.
	 */
	void addQuestionLine(String line, ViewGroup container, Typeface font, int fontSize, int lineWidth, int fadeInDelay) {
		DelayAppearLabel label = new DelayAppearLabel(this);
		label.setTypeface(font);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		label.displayText(line, fadeInDelay);
		label.setTextColor(Color.rgb(0xf6, 0xf7, 0x06));
		
		int gameboardWidth = container.getLayoutParams().width;
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(lineWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (gameboardWidth - lineWidth) / 2;
		label.setLayoutParams(layoutParams);
		label.setLines(1);
		label.setSingleLine();
		label.setEllipsize(null);

		container.addView(label);
	}
	
	/**
	 * In offline games it freezes the timers. Online games keep running while the menu is open,
	 * and starting a new game is disabled there.
	 */
	public void pausePressed(View sender) {
		pauseView.setVisibility(View.VISIBLE);
		
		BullseyeApplication app = BullseyeApplication.g_App;
		if (!app.gameState.isOnlineGame) {
			timersPaused = true;
		}
		
		if (app.gameState.isOnlineGame) {
			startNewGameButton.setEnabled(false);
		}
	}
	
	public void helpPressed(View sender) {
		m_HowToPlay.showHowToPlayPressed(this);
	}
 
	public void closeHowToPlayPressed(View view) {
		m_HowToPlay.closeHowToPlayPressed(view);
	}

	public void howToPlaySectionPressed(View view) {
		m_HowToPlay.sectionSelected(view);
	}

	public void settingsPressed(View sender) {
		Intent newIntent = new Intent();
		newIntent.setClass(this, SettingsActivity.class);
		startActivity(newIntent);
	}
	
	public void newGamePressed(View sender) {
		isAskingToQuit = false;
		confirmQuitView.setVisibility(View.VISIBLE);
	}
	
	public void resumePressed(View sender) {
		pauseView.setVisibility(View.GONE);
		
		BullseyeApplication app = BullseyeApplication.g_App;
		if (!app.gameState.isOnlineGame) {
			timersPaused = false;
		}
	}
	
	public void quitPressed(View sender) {
		isAskingToQuit = true;
		confirmQuitView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Drops any pending timed action first. It then either leaves the game (online sessions
	 * through exitOnline) or, when the dialog came from newGamePressed, goes through the
	 * play-again flow.
	 */
	public void quitYesPressed(View sender) {
		if (continueTimer != null) {
			continueTimer = null;
		}

		if (isAskingToQuit) {

			BullseyeApplication app = BullseyeApplication.g_App;
			if (app.gameState.isOnlineGame) {
				app.exitOnline(this);
			}
			else {
				Intent newIntent = new Intent();
				newIntent.setClass(this, MainMenuActivity.class);
				startActivity(newIntent);
				finish();
			}
		}
		else {
			endOfGamePlayAgainPressed(sender);
		}
	}
	
	public void quitNoPressed(View sender) {
		confirmQuitView.setVisibility(View.GONE);
	}
	
	/**
	 * Replays the opponent's actions and returns whether the packet was applied. Dart packets are
	 * refused once a throw has started or before addDart has armed them. Answers are refused
	 * unless the question overlay is showing and the intro overlay is not.
	 */
	public boolean receivePacket(Packet packet) {
		
		boolean receivedPacket = false;
		
		if (packet instanceof MoveDartPacket) {
			if (!m_ProcessDartPackets) {
				return false;
			}
			MoveDartPacket movePacket = (MoveDartPacket)packet;

	    	DartHolderLayout holder = dartHolder;
	    	ImageView dartImage = (ImageView)holder.getChildAt(holder.getChildCount() - 1);
	    	
	    	// Converts the fractions sent by offsetDart back to pixels using this device's dart
	    	// size, so the drag looks the same on screens of different sizes.
	    	float x = movePacket.xPos * dartImage.getDrawable().getIntrinsicWidth();
	    	float y = movePacket.yPos * dartImage.getDrawable().getIntrinsicHeight();

	    	LayoutParams layout = (RelativeLayout.LayoutParams)dartImage.getLayoutParams();

	    	int left = (int)(m_DartStartX + x);
	    	int top = (int)(m_DartStartY + y);
	    	layout.leftMargin = left;
	    	layout.topMargin = top;
	    	dartImage.setLayoutParams(layout);
	    	
	    	m_ThrowXOffset = x;
	    	m_ThrowYOffset = y;
	    	
	    	receivedPacket = true;
		}
		else if (packet instanceof ThrowDartPacket) {
			if (!m_ProcessDartPackets) {
				return false;
			}
			ThrowDartPacket throwPacket = (ThrowDartPacket)packet;
			
			// The sender's segment is used as is, not recomputed, so both devices record the same
			// hit.
			m_HitSegment = new DartSegment(throwPacket.segment, throwPacket.subSegment);
			
			DartHolderLayout holder = dartHolder;
			holder.dartThrowListener = null;
			m_ProcessDartPackets = false;

			int holderWidth = holder.getMeasuredWidth();
	    	int holderHeight = holder.getMeasuredHeight();
	    	
	    	// The landing point arrives as a fraction of the holder and is scaled to this holder,
	    	// and the flight then runs through updateThrownDart exactly as in throwDart.
	    	m_CurrentDartEndX = throwPacket.xPos * holderWidth;
	    	m_CurrentDartEndY = throwPacket.yPos * holderHeight;
	    	m_CurrentDartTime = 0.0f;
	    	m_CurrentDartFrame = 0;
	    	
	    	continueTimer = new Runnable() {
	    		public void run() {
	    			updateThrownDart();
	    		}
	    	};
	    	continueTimerRemaining = 0.0f;
	    	continueTimerPeriod = k_DartFrameTime;	
	    	
	    	receivedPacket = true;
		}
		else if (packet instanceof AnswerPacket) {
			
	    	View overlay = findViewById(R.id.questionOverlay); 
	    	if (overlay.getVisibility() != View.VISIBLE) {
	    		return false;
	    	}
	    	View intro = findViewById(R.id.introOverlay);
	    	if (intro.getVisibility() == View.VISIBLE) {
	    		return false;
	    	}
	    	
	    	AnswerPacket answerPacket= (AnswerPacket)packet;
	    	
	    	// processAnswer checks the index range itself, so malformed answers are ignored there.
	    	processAnswer(answerPacket.answer);
	    	
	    	receivedPacket = true;
		}
		
		return receivedPacket;
	}

	/** Called when the user clicks the leaderboard button */
    public void leaderboardPressed(View view) {
		Intent newIntent = new Intent();
    	newIntent.setClass(getApplicationContext(), ChooseLeaderboardActivity.class);
    	startActivity(newIntent);
    }
    
    /** Called when the user clicks the achievements button */
    public void showAchievementsPressed(View view) {
    	showAchievements();
    }
    
	/**
	 * Back never leaves this screen: it opens the pause menu when it is hidden and does nothing
	 * while it is showing.
	 */
	@Override
	public void onBackPressed() {
		if (pauseView != null && pauseView.getVisibility() != View.VISIBLE) {
			pausePressed(null);
		}
	}

}
