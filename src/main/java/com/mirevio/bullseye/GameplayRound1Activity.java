/*
 * Runs the first round of a darts quiz in which a dart in one of ten topic segments or the
 * bullseye brings up a question, and a miss, a repeated segment or a wrong answer costs a life. A
 * hit reaches doDartHitSegment through continueTimer, which either shows a question or calls
 * playerLostLife. questionAnswered then adds the score or calls playerLostLife, and both paths end
 * in goToNextDart. In a two-player game, goToNextDart offers a missed question to the other player
 * once, then either ends the round after ten distinct segments or hands out a new dart.
 * Per-question flags live in fields; lives, turns and hit segments live in the shared game state.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirevio.bullseye.packets.Packet;

public class GameplayRound1Activity extends GameplayActivity
{
	/**
	 * Counts questions shown through showQuestion. Together with allQuestionsCorrect, it gates the
	 * achievement at the end of the round, so a round with no questions earns nothing.
	 */
	int numQuestionsAsked;
	/**
	 * Set by a wrong answer and cleared by each new question and each new dart. goToNextDart reads
	 * it to decide whether the other player gets a second chance at the same question.
	 */
	boolean questionAnsweredIncorrectly;
	/**
	 * Marks that the second chance has already been given, so one question passes to the other
	 * player at most once.
	 */
	boolean otherPlayerAnsweredQuestion;
	/**
	 * Taken from the ring the dart hit before the question appears, so questionAnswered knows what
	 * to add when the answer is correct.
	 */
	int scoreToAward;
	/**
	 * Cleared by any wrong answer by either player and never set again within the activity.
	 */
	boolean allQuestionsCorrect;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		allQuestionsCorrect = true;
		setContentView(R.layout.gameplay_round1);
		
		// Load the correct board overlay
		String pack = BullseyeApplication.getSharedPrefs().getString("QuestionPack", "");
		// Turns the stored pack name into a drawable name; for example "Sports, Movies" becomes
		// "sports_movies", giving "round1_topics_sports_movies". getIdentifier returns 0 when no
		// drawable has that name.
		pack = pack.toLowerCase().replace(" ", "_").replace(",", "");
		String baseName = "round1_topics_" + pack;
		int topicsID = getResources().getIdentifier(baseName, "drawable", getPackageName());
		ImageView topics = (ImageView) findViewById(R.id.topics);
		topics.setImageResource(topicsID);
		
		// Show welcome to round one
		BullseyeApplication delegate = BullseyeApplication.g_App;
		String introText;
		if (delegate.gameState.numPlayers == 2)
		{
			if (delegate.gameState.isOnlineGame)
				introText = getResources().getString(R.string.round1_intro_2player);
			else
				introText = getResources().getString(R.string.round1_intro_2playerpassplay);
			introText += "\n\n" + delegate.gameState.player1Name + " to play first.";
		}
		else
			introText = getResources().getString(R.string.round1_intro_1player);
		
		final View root = findViewById(R.id.root);
		final String finalIntroText = introText;
		// Board sizing needs measured views, so this work waits for the first layout pass. The
		// listener is removed at the end so the intro and board setup run only once.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override public void onGlobalLayout()
			{
				sizeOverlayForBackground(R.id.background, R.id.topics);
				
				// Board segment sizes depend on the screen size
				float[] segments;
				// Screens in the large class or above use the first set of segment values; all
				// smaller screens use the second.
				int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				    segments = new float[] { 0.02f, 0.053333335f, 0.12222222f, 0.12111111f }; // Large device
				else
					segments = new float[] { 0.022222223f, 0.05925926f, 0.13703704f, 0.13333334f }; // Normal size device
				setupBoardSegments(10, segments);
				
				// Show welcome to round one text at start of round
				showIntroText("WELCOME TO ROUND 1", finalIntroText);
				
				// Determine whether the current player is on this device
				boolean ourTurn = true;
		        // In an online game, player index 0 belongs to the device where isPlayer2 is false
		        // and index 1 to the other device. In pass-and-play every turn is local, so the
		        // watching overlay stays hidden.
		        BullseyeApplication delegate = BullseyeApplication.g_App;
		        if (delegate.gameState.isOnlineGame)
		        {
		            ourTurn = false;
		            if (delegate.gameState.currentPlayer == 0 && !delegate.gameState.isPlayer2) ourTurn = true;
	                if (delegate.gameState.currentPlayer == 1 && delegate.gameState.isPlayer2) ourTurn = true;
		        }
				findViewById(R.id.watchingOpponentView).setVisibility(ourTurn ? View.GONE : View.VISIBLE);
				
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	@Override
	protected void doneIntroCountdown()
	{
		super.doneIntroCountdown();
		
		addDart();
		
		// The flag is stored in shared preferences, so the throwing tip appears only on the first
		// round ever played on this install.
		if (!BullseyeApplication.getSharedPrefs().getBoolean("ShownThrowTip", false))
		{
			showPlayerTurn("TIP", "Swipe up to throw the dart");
			BullseyeApplication.getSharedPrefs().edit().putBoolean("ShownThrowTip", true).commit();
		}
	}
	
	@Override
	protected void showQuestion(GameQuestion question, String category, int points)
	{
		super.showQuestion(question, category, points);
		// Every new question starts with no wrong answer and no second chance yet.
		otherPlayerAnsweredQuestion = false;
		questionAnsweredIncorrectly = false;
		numQuestionsAsked++;
	}
	
	@Override protected void dartHitSegment(DartSegment segment)
	{
		super.dartHitSegment(segment);
		// The hit is not handled at once. doDartHitSegment is stored in continueTimer with 0.5
		// remaining and a period of 0.
		continueTimer = new Runnable()
		{
			@Override public void run()
			{
				doDartHitSegment();
			}
		};
		continueTimerRemaining = 0.5f;
		continueTimerPeriod = 0;
	}
	
	private void doDartHitSegment()
	{
		// Cleared first so the stored runnable is not run again for the same hit.
		continueTimer = null;
				
        BullseyeApplication delegate = BullseyeApplication.g_App;
        String category = "Bullseye";
        String shownCategory = "General Knowledge";
        // subSegment 0 is the bullseye, which asks a "Bullseye" question shown as General
        // Knowledge. Other rings take their topic from round1Topics by segment index.
        if(m_HitSegment.subSegment > 0)
        {	
        	category = (String)delegate.gameState.round1Topics.get(m_HitSegment.segment);
        	shownCategory = category;
        }
        // Both tables are indexed by subSegment. For example, ring 2 shows 50 points with the
        // question and awards 50 when it is answered correctly. Index 4, a miss, gives 0.
        int points[] = { 200, 100, 50, 30, 0 };
        int points_out[] = { 200, 100, 50, 30, 0 };
        int pts = points[m_HitSegment.subSegment];
        
        scoreToAward = points_out[m_HitSegment.subSegment];

        if(m_HitSegment.subSegment == 0)
        {
        	// We hit the bullseye
        	GameQuestion question = delegate.gameState.nextRound1Question(category, currentQuestion);
        	showQuestion(question, shownCategory, pts);
        }
        else if(m_HitSegment.subSegment == 4)
        {
        	// The dart missed the board
        	final String[] sounds = {"off_the_board_01", "off_the_board_02", "off_the_board_03"};
        	// Rotates through the three miss sounds in the order 0, 1, 2, 0. The index is saved
        	// after each miss, so the rotation carries over between games.
        	int soundNum = BullseyeApplication.getSharedPrefs().getInt("MissedSound", 0);
        	BullseyeApplication.g_App.playSound(sounds[soundNum]);
        	BullseyeApplication.getSharedPrefs().edit().putInt("MissedSound", (soundNum + 1) % sounds.length).commit();
        	playerLostLife();
        }
        else
        {
        	// We hit a segment on the board
        	if(delegate.gameState.hitRound1Segments.contains(m_HitSegment.segment))
        	{
        		// Already hit this segment
        		BullseyeApplication.g_App.playSound("r1_subjectgone");
        		playerLostLife();
        	}
        	else
        	{
        		// New segment, highlight it and ask a question
        		delegate.gameState.hitRound1Segments.add(m_HitSegment.segment);
        		ImageView highlight = new ImageView(getApplicationContext());
        		// The table starts with mask_10, so segment index 0 uses mask 10 and indices 1 to
        		// 9 use masks 01 to 09.
        		int[] masks = { R.drawable.round1_mask_10, R.drawable.round1_mask_01, R.drawable.round1_mask_02, R.drawable.round1_mask_03,
        								R.drawable.round1_mask_04, R.drawable.round1_mask_05, R.drawable.round1_mask_06, R.drawable.round1_mask_07,
        								R.drawable.round1_mask_08, R.drawable.round1_mask_09 };
        		highlight.setImageResource(masks[m_HitSegment.segment]);
        		// Created at zero size; sizeOverlayForBackground scales it to the board once it
        		// has been added.
        		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(0, 0);
        		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        		highlight.setLayoutParams(layout);
        		
        		ViewGroup board = (ViewGroup) findViewById(R.id.highlights);
        		board.addView(highlight);
        		sizeOverlayForBackground((ImageView)findViewById(R.id.background), highlight);
        		
        		GameQuestion question = delegate.gameState.nextRound1Question(category, currentQuestion);
            	showQuestion(question, shownCategory, pts);
        	}
        }
	}
	
	@Override protected void questionAnswered(boolean correct)
	{
		super.questionAnswered(correct);
				
		// The wrong-answer flags are set before playerLostLife runs, so goToNextDart can see that
		// the question is still open for the other player.
		if (correct) addScore(scoreToAward);
		else
		{
			questionAnsweredIncorrectly = true;
			allQuestionsCorrect = false;
		}
		findViewById(R.id.questionOverlay).setVisibility(View.GONE);
		if (!correct)
		{
			// Player lost a life 
			playerLostLife();
		}
		else
		{
			// We answered a question correctly, bring back up the dartboard
			goToNextDart();
		}
	}
	
	/**
	 * Takes a life from the current player and redraws the counter. At zero or fewer lives the
	 * round ends or the other player continues alone; otherwise play moves on through
	 * goToNextDart.
	 */
	void playerLostLife()
	{
		BullseyeApplication delegate = BullseyeApplication.g_App;
		delegate.gameState.loseLife();
		updateLivesDisplay();
		
		int lives;
		if (delegate.gameState.currentPlayer == 0) lives = delegate.gameState.player1Lives;
		else lives = delegate.gameState.player2Lives;
		if (lives <= 0)
		{
			// Current player is out of lives
			delegate.playSound("bullseye_sting_2");
			
			if (delegate.gameState.numPlayers == 1)
			{
				// Single player game so just continue to the next round
				showEndOfRound("You ran out of lives", false);
				
				Button continueButton = (Button) findViewById(R.id.endOfRoundContinueButton);
				continueButton.setText("CONTINUE TO ROUND 2");
				continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, continueButton.getTextSize() * 0.8f);
			}
			else
			{
				// Two player game, check to see if there are zero lives for both players
				boolean showContinueScreen = false;
				// Shows the single-survivor screen when either player still has lives. Only when
				// both are at zero does the round end.
				if (delegate.gameState.player1Lives != 0 || delegate.gameState.player2Lives != 0) showContinueScreen = true;
				if (showContinueScreen)
				{
					// One player is out of lives, but the other isn't. Show continue single player screen
					String deadPlayer, alivePlayer;

					// A player1Lives value of exactly zero marks player 1 as out; any other value
					// names player 2.
					if (delegate.gameState.player1Lives == 0)
					{
						deadPlayer = delegate.gameState.player1Name;
						alivePlayer = delegate.gameState.player2Name;
					}
					else
					{
						deadPlayer = delegate.gameState.player2Name;
						alivePlayer = delegate.gameState.player1Name;
					}
					showTwoPlayerPlayerOut(deadPlayer + " is out of lives", deadPlayer + " is out of lives. " + alivePlayer + " continues alone for the rest of this round.");
					// The survivor may still get a second chance at a wrong question before the
					// next dart.
					goToNextDart();
				}
				else
				{
					// Both players out of lives display final score
					showEndOfRound("SCORES AT THE END OF ROUND 1", true);
					Button continueButton = (Button) findViewById(R.id.endOfRoundContinueButton);
					continueButton.setText("CONTINUE TO ROUND 2");
					continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, continueButton.getTextSize() * 0.8f);
					
					// The achievement needs at least one question asked and no wrong answer by
					// anyone in the round.
					if (numQuestionsAsked > 0 && allQuestionsCorrect)
						BullseyeApplication.g_App.unlockAchievement(R.string.BE_ACH_11);
				}
			}
		}
		else goToNextDart();
	}
	
	private void goToNextDart()
	{
		BullseyeApplication delegate = BullseyeApplication.g_App;
		// A second chance applies only in two-player games, after a wrong answer, and only once
		// per question.
		if (delegate.gameState.numPlayers == 2 && questionAnsweredIncorrectly && !otherPlayerAnsweredQuestion)
		{
			// Give other player a go at the question
			int newPlayer = (delegate.gameState.currentPlayer + 1) % 2;
			// A player with no lives left never gets the question.
			if ((newPlayer == 0 && delegate.gameState.player1Lives != 0) || (newPlayer == 1 && delegate.gameState.player2Lives != 0))
			{
				delegate.gameState.currentPlayer = newPlayer;
				
				// Show the player 2 question
				showQuestionForPlayer2();
				otherPlayerAnsweredQuestion = true;
				String playerName;
				if (delegate.gameState.currentPlayer == 0) playerName = delegate.gameState.player1Name;
				else playerName = delegate.gameState.player2Name;
				
				boolean ourTurn = true;
				if (delegate.gameState.isOnlineGame)
				{
					ourTurn = false;
		            if (delegate.gameState.currentPlayer == 0 && !delegate.gameState.isPlayer2) ourTurn = true;
	                if (delegate.gameState.currentPlayer == 1 && delegate.gameState.isPlayer2) ourTurn = true;
				}
				// The turn banner is held back while the intro view is still on screen.
				if (findViewById(R.id.introView).getVisibility() != View.VISIBLE)
				{
					if (ourTurn) showPlayerTurn(playerName, "It's your turn to answer.");
					else showPlayerTurn(playerName, playerName + " gets a chance to answer.");
				}
				if (ourTurn) findViewById(R.id.watchingOpponentView).setVisibility(View.GONE);
				else findViewById(R.id.watchingOpponentView).setVisibility(View.VISIBLE);
				
				ImageView image = (ImageView) findViewById(R.id.questionBullyImage);
				// Resource 0 clears the image on the question screen for the second player.
				image.setImageResource(0);
				updateLivesDisplay();
				updateScoreDisplay();
				// Returns without a new dart, because the second player is still answering.
				return;
			}
		}
		// Only topic segments are counted, since the bullseye never adds to hitRound1Segments. The
		// round ends after all ten segments have been hit.
		if(delegate.gameState.hitRound1Segments.size() == 10)
		{
			// Round is complete
			delegate.playSound("bullseye_sting_3");
			
			if (delegate.gameState.numPlayers == 2) showEndOfRound("Your score at the end of round 1", true);
			else showEndOfRound("Well done!\nYour score at the end of round 1", false);
									
			if (numQuestionsAsked > 0 && allQuestionsCorrect)
				BullseyeApplication.g_App.unlockAchievement(R.string.BE_ACH_11);
		}
		else
		{
			if (delegate.gameState.numPlayers == 2)
			{
				// If the other player didn't get a chance to answer, pass the turn to them if they still have lives
				if (!otherPlayerAnsweredQuestion)
				{
					// Without a second chance, the turn alternates. For example, if player 0
					// answers correctly, currentPlayer becomes 1 unless player 2 has no lives. If
					// player 1 already took the second chance, currentPlayer is already 1 and the
					// next dart stays with them.
					int newPlayer = (delegate.gameState.currentPlayer + 1) % 2;
					if ((newPlayer == 0 && delegate.gameState.player1Lives != 0) || (newPlayer == 1 && delegate.gameState.player2Lives != 0))
						delegate.gameState.currentPlayer = newPlayer;
				}
				
				// Only announce the turn while both players are still in
				if (delegate.gameState.player1Lives > 0 && delegate.gameState.player2Lives > 0)
				{
					boolean ourTurn = true;
					if (delegate.gameState.isOnlineGame)
					{
						ourTurn = false;
						if (delegate.gameState.currentPlayer == 0 && !delegate.gameState.isPlayer2) ourTurn = true;
						if (delegate.gameState.currentPlayer == 1 && delegate.gameState.isPlayer2) ourTurn = true;
					}
					
					String title, message, playerName;
					if (delegate.gameState.currentPlayer == 0) playerName = delegate.gameState.player1Name;
					else playerName = delegate.gameState.player2Name;
					if (ourTurn)
					{
						title = playerName;
						message = "It's your turn to throw.";
					}
					else
					{
						title = "Please Wait";
						message = playerName + "'s turn to throw.";
					}
					showPlayerTurn(title, message);
					
					if (ourTurn) findViewById(R.id.watchingOpponentView).setVisibility(View.GONE);
					else findViewById(R.id.watchingOpponentView).setVisibility(View.VISIBLE);
				}
			}
			// Resets the flags so the next question starts fresh.
			otherPlayerAnsweredQuestion = false;
			questionAnsweredIncorrectly = false;
			
			// Give them a new dart.
			addDart();
			updateLivesDisplay();
			updateScoreDisplay();
		}
	}
	
	@Override
	public void endOfRoundContinuePressed(View view)
	{
		super.endOfRoundContinuePressed(view);
		BullseyeApplication appDelegate = BullseyeApplication.g_App;
		// The next round starts with the first player again.
		appDelegate.gameState.currentPlayer = 0;
		
		roundComplete = true;
		// Without adverts, the interstitial is skipped by calling its close handler directly.
		if (appDelegate.advertsRemoved()) onInterstitialClosed();
		else showInterstitial();
	}
	
	@Override
	protected void onInterstitialClosed()
	{
		// Starts the round 2 intro movie and finishes this activity only when interstitialMode is
		// None. The movie is passed by enum ordinal.
		if (interstitialMode == InterstitialMode.None)
		{
			// Go to the next round
			Intent startGame = new Intent();
			startGame.setClass(getApplicationContext(), MovieActivity.class);
			startGame.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound2.ordinal());
			startActivity(startGame);
			finish();
		}
		super.onInterstitialClosed();
	}
	
	private void updateLivesDisplay()
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		ImageView lifeCounter = (ImageView) findViewById(R.id.lifeCounter);
		int lives;
		// Online, each device shows its own player's lives. In pass-and-play, the counter follows
		// whoever is playing now.
		if (app.gameState.isOnlineGame)
		{
			if (app.gameState.isPlayer2) lives = app.gameState.player2Lives;
			else lives = app.gameState.player1Lives;
		}
		else
		{
			if (app.gameState.currentPlayer == 0) lives = app.gameState.player1Lives;
			else lives = app.gameState.player2Lives;
		}
		// Only 0 to 3 have images; any other value leaves the counter as it was.
		switch(lives)
		{
			case 3: lifeCounter.setImageResource(R.drawable.round1_lives_3); break;
			case 2: lifeCounter.setImageResource(R.drawable.round1_lives_2); break;
			case 1: lifeCounter.setImageResource(R.drawable.round1_lives_1); break;
			case 0: lifeCounter.setImageResource(R.drawable.round1_lives_0); break;
		}
	}
	
	/**
	 * Passes every packet unchanged to GameplayActivity and returns its result.
	 */
	@Override public boolean receivePacket(Packet packet)
	{
		return super.receivePacket(packet);
	}
}
