/*
 * Runs round 3 of the darts game, in which landing on an unclaimed prize segment scores 25 points
 * and wins a prize, and any other landing plays a miss animation. After a dart hits,
 * doDartHitSegment runs following a 0.5 delay set in the inherited continue timer fields. It
 * starts an overlay whose step method is handed back to continueTimer on every step, and each
 * overlay ends in goToNextDart, which counts darts, swaps players and detects the end of the
 * round. Scores, prizes, dart counts and the current player live in the shared gameState of
 * BullseyeApplication.g_App. After the round, each press of the end-of-round continue button moves
 * to the next stage: a gamble offer, then the round 4 intro film, an online wait or game over.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevio.bullseye.packets.GambleSelectPacket;

import java.util.ArrayList;
import java.util.List;

public class GameplayRound3Activity extends GameplayActivity
{
	/**
	 * Fifteen frames of the prize overlay, played forward and then backward by updatePrizeOverlay;
	 * frame 0 is not drawn on the way back.
	 */
	final int[] k_PrizeAnimOverlayFrames = {
			R.drawable.round3_bullyprize_01,
			R.drawable.round3_bullyprize_02,
			R.drawable.round3_bullyprize_03,
			R.drawable.round3_bullyprize_04,
			R.drawable.round3_bullyprize_05,
			R.drawable.round3_bullyprize_06,
			R.drawable.round3_bullyprize_07,
			R.drawable.round3_bullyprize_08,
			R.drawable.round3_bullyprize_09,
			R.drawable.round3_bullyprize_10,
			R.drawable.round3_bullyprize_11,
			R.drawable.round3_bullyprize_12,
			R.drawable.round3_bullyprize_13,
			R.drawable.round3_bullyprize_14,
			R.drawable.round3_bullyprize_15,
		};
	
	/**
	 * Nine frames of the miss overlay, played 0 to 8 and back down to 0 by updateFailAnim.
	 */
	final int[] k_FailAnimOverlayFrames = {
			R.drawable.bully_moo_01,
			R.drawable.bully_moo_02,
			R.drawable.bully_moo_03,
			R.drawable.bully_moo_04,
			R.drawable.bully_moo_05,
			R.drawable.bully_moo_06,
			R.drawable.bully_moo_07,
			R.drawable.bully_moo_08,
			R.drawable.bully_moo_09,
		};
	
	/**
	 * Images of the winnable prizes, picked by a shuffled prize index; must keep the same length
	 * and order as k_PrizeNames, because one index picks from both.
	 */
	final int[] k_PrizeImages = {
			R.drawable.round3_prize_01,
			R.drawable.round3_prize_02,
			R.drawable.round3_prize_03,
			R.drawable.round3_prize_04,
			R.drawable.round3_prize_05,
			R.drawable.round3_prize_06,
			R.drawable.round3_prize_07,
			R.drawable.round3_prize_08,
			R.drawable.round3_prize_09,
			R.drawable.round3_prize_10,
			R.drawable.round3_prize_11,
			R.drawable.round3_prize_12,
			R.drawable.round3_prize_13,
			R.drawable.round3_prize_14,
			R.drawable.round3_prize_15,
			R.drawable.round3_prize_16,
		};
	
	/**
	 * Names of the same prizes as k_PrizeImages, entry for entry; stored in the winner's prize
	 * list and joined into the one-player end-of-round sentence.
	 */
	public static final String[] k_PrizeNames = {
			"A TEA SET",
			"A WORD PROCESSOR",
			"A NEST OF TABLES",
			"A PERSONAL STEREO",
			"A DEEP FAT FRYER",
			"A TV",
			"A STEREO",
			"A PHONE",
			"A COFFEE MACHINE",
			"A SHIP IN A BOTTLE",
			"A VIDEO CAMERA",
			"A BLENDER",
			"A CLOCK",
			"A GAMES CONSOLE",
			"A TAPE RECORDER",
			"A WASHING MACHINE",
		};
	
	/**
	 * Random order of the indices 0 to k_PrizeImages.length - 1. A player's next prize is the
	 * entry at the count of prizes that player already holds, so both players walk the same order
	 * separately.
	 */
	List shuffledPrizeIndices;
	/**
	 * Which miss sound plays next; it alternates 0, 1, 0, 1 across the round.
	 */
	int missSoundIndex;
	
	/**
	 * Step length of every animation: the timer period while an overlay plays, what animDelay
	 * loses per step, and what prizeScaleTimer gains per step.
	 */
	final float k_AnimFramerate = 0.04f;
	/**
	 * Frame shown by the running overlay; -1 before the first step, and in the prize overlay the
	 * value that starts the shrinking of the prize.
	 */
	int currentAnimFrame;
	boolean animPlayingForward;
	/**
	 * Pause left at a turning point of an overlay; while above zero a step only counts it down.
	 * With k_AnimHalfWayDelay 0.5 and steps of 0.04, the pause lasts about thirteen steps.
	 */
	float animDelay;
	/**
	 * Stage flags for endOfRoundContinuePressed: first the gamble screen, then, for one player,
	 * the no-gamble screen.
	 */
	boolean shownGambleScreen;
	boolean shownNoGambleScreen;
	/**
	 * Layout size of the prize image right after it was fitted to the background; updatePrizeScale
	 * shrinks from these values.
	 */
	float initialPrizeSizeX;
	float initialPrizeSizeY;
	final float k_AnimHalfWayDelay = 0.5f;
	
	final float k_TotalPrizeScaleTime = 0.5f;
	float prizeScaleTimer;
	/**
	 * Whether this device was offered the gamble; decides what the next continue press does.
	 */
	boolean gambleAllowed;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Shuffle prizes
		shuffledPrizeIndices = new ArrayList();
		for (int iPrize = 0; iPrize < k_PrizeImages.length; ++iPrize)
		{
			if (iPrize == 0)
				shuffledPrizeIndices.add(iPrize);
			else
			{
				// Each prize index after the first goes in at a random position among those
				// already placed, the end included, which gives a random order of 0..15 in
				// shuffledPrizeIndices. The modulus is never zero, and gameRandom() is never
				// negative, so the position is always in range.
				shuffledPrizeIndices.add(GameRandom.gameRandom() % (shuffledPrizeIndices.size() + 1), iPrize);
			}
		}
		
		offsetFirstSegment = false;
		setContentView(R.layout.gameplay_round3);
		
		updateScoreDisplay();
		updateDartText();
		
    	final BullseyeApplication appDelegate = BullseyeApplication.g_App;
    	String text;
    	// In a two-player game the higher scorer so far throws first, and a tie lets player 1
    	// start; currentPlayer 0 is player 1 and 1 is player 2.
    	if (appDelegate.gameState.numPlayers == 2)
    	{
    		if (appDelegate.gameState.isOnlineGame)
        		text = getResources().getString(R.string.round3_intro_2player);
    		else
    			text = getResources().getString(R.string.round3_intro_2playerpassplay);
    		String firstPlayer;
        	if (appDelegate.gameState.player2Score > appDelegate.gameState.player1Score)
        	{
        		firstPlayer = appDelegate.gameState.player2Name;
        		appDelegate.gameState.currentPlayer = 1;
        	}
        	else
        	{
        		firstPlayer = appDelegate.gameState.player1Name;
        		appDelegate.gameState.currentPlayer = 0;
        	}
        	
    		// The intro string must hold one format placeholder, which takes the first thrower's
    		// name.
    		text = String.format(text, firstPlayer);
    	}
    	else
      		text = getResources().getString(R.string.round3_intro_1player);    		
    	
    	final String finalText = text;
		// Set up board for this round
		final View root = findViewById(R.id.root);
		// Segment setup waits for the first global layout pass, so the views have their sizes by
		// then.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			@SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
                // Ensure we call this only once
				float[] segmentPositions;
                // Large and extra-large screens both pass this test and use their own pair of
                // segment position values.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    segmentPositions = new float[] {
        				0.024444444f, 0.2588889f
                		};
                else
                   segmentPositions = new float[] {
                		0.027160494f, 0.2876543f
                		};
                
                setupBoardSegments(24, segmentPositions);
                showIntroText("WELCOME TO ROUND 3", finalText);                
                // Online, only the device whose player is current may throw, and the other device
                // shows watchingOpponentView; isPlayer2 marks this device as player 2. Offline
                // both players share the device, so it is always our go.
                boolean isOurGo = true;
            	if (appDelegate.gameState.isOnlineGame)
            	{
            		isOurGo = false;
            		if (appDelegate.gameState.currentPlayer == 0 && !appDelegate.gameState.isPlayer2)
            			isOurGo = true;
            		if (appDelegate.gameState.currentPlayer == 1 && appDelegate.gameState.isPlayer2)
            			isOurGo = true;
            	}
            	
            	findViewById(R.id.watchingOpponentView).setVisibility(isOurGo ? View.GONE : View.VISIBLE);
                // Removing the listener stops later layout passes from rebuilding the segments and
                // showing the intro again.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
	}
	
	@Override
	protected void doneIntroCountdown()
	{
		super.doneIntroCountdown();
		// The first dart of the round is only added once the intro countdown has finished.
		addDart();
		updateDartText();
	}
	
	@Override protected void dartHitSegment(DartSegment segment)
	{
		super.dartHitSegment(segment);
		// The hit is not handled at once: continueTimerRemaining 0.5 with period 0 hands
		// doDartHitSegment to the inherited continue timer.
		continueTimer = new Runnable()
		{
			public void run()
			{
				doDartHitSegment();
			}
		};
		continueTimerRemaining = 0.5f;
		continueTimerPeriod = 0.0f;
	}
	
	private void doDartHitSegment()
	{
		// The runnable is cleared first so this handler does not run again; the overlay methods
		// then install their own.
		continueTimer = null;
		final BullseyeApplication appDelegate = BullseyeApplication.g_App;
		int prizeIndex = -1;
		// Find out if we hit a prize
		if (m_HitSegment.subSegment < 2)
		{
			if (m_HitSegment.subSegment == 0)
				prizeIndex = 0;
			else
			{
				if ((m_HitSegment.segment % 3) == 1)
					prizeIndex = (m_HitSegment.segment / 3) + 1;
			}
		}
		
		if (prizeIndex != -1)
		{
			// hitRound3Segments is shared by both players, so a prize either of them has claimed
			// counts as a miss here, though without a miss sound.
			if (appDelegate.gameState.hitRound3Segments.contains(prizeIndex))
			{
				// Already hit, show fail overlay
				showFailOverlay();
			}
			else
			{
				// Each prize plays its own sound, for example "in3" for prize 3.
				appDelegate.playSound("in" + prizeIndex);
				
				// Add to prizes
				appDelegate.gameState.hitRound3Segments.add(prizeIndex);
				// A new prize is worth 25 points to the player who threw.
				if (appDelegate.gameState.currentPlayer == 0)
					appDelegate.gameState.player1Score += 25;
				else
					appDelegate.gameState.player2Score += 25;
				
				updateScoreDisplay();
				
				// Show prize gained overlay
				showPrizeOverlay();
			}
		}
		else
		{
			// Show fail overlay
			final String[] missSounds = {
					"r3_black_01",
					"r3_black_02"
			};
			appDelegate.playSound(missSounds[missSoundIndex]);
			missSoundIndex = (missSoundIndex + 1) % missSounds.length;
			showFailOverlay();
		}
	}
	
	void showFailOverlay()
	{
		// Both overlays start at frame -1 and run their first step straight away, so frame 0
		// appears at once; later steps come every k_AnimFramerate through continueTimer.
		animPlayingForward = true;
		currentAnimFrame = -1;
		animDelay = 0.0f;
		continueTimer = new Runnable()
		{
				public void run()
				{
					updateFailAnim();
				}
		};
		continueTimerPeriod = k_AnimFramerate;
		continueTimerRemaining = 0.0f;
		updateFailAnim();	
	}
	
	void updateFailAnim()
	{
		// During the pause at the turn a step only counts down and changes no image.
		if (animDelay > 0.0f)
		{
			animDelay -= k_AnimFramerate;
			if (animDelay <= 0.0f)
				animDelay = 0.0f;
			return;
		}
		else
		{
			if (animPlayingForward)
			{
				// Forward the frames go 0 to 8. At frame 8 the direction flips and the pause
				// begins, and frame 8 is drawn once more below.
				if (currentAnimFrame < k_FailAnimOverlayFrames.length - 1)
					++currentAnimFrame;
				else
				{
					animPlayingForward = false;
					animDelay = k_AnimHalfWayDelay;
				}
			}
			else
			{
				// Backward the frames go 7 down to 0; reaching -1 ends the animation and moves on
				// to the next dart.
				--currentAnimFrame;
				if (currentAnimFrame < 0)
				{
					continueTimer = null;
					goToNextDart();
					return;
				}
			}
		}
		
		ImageView image = (ImageView)findViewById(R.id.bullyFail);
		image.setImageResource(k_FailAnimOverlayFrames[currentAnimFrame]);	
	}
	
	void showPrizeOverlay()
	{
		animPlayingForward = true;
		currentAnimFrame = -1;
		animDelay = 0.0f;
		continueTimer = new Runnable()
		{
				public void run()
				{
					updatePrizeOverlay();
				}
		};
		continueTimerPeriod = k_AnimFramerate;
		continueTimerRemaining = 0.0f;
		updatePrizeOverlay();	
	}
	
	/**
	 * Steps the prize overlay: forward from 0 to 14, a pause while the won prize is shown, back
	 * down to 1, then a second pause with the overlay cleared, and finally a switch to
	 * updatePrizeScale.
	 */
	void updatePrizeOverlay()
	{
		if (animDelay > 0.0f)
		{
			animDelay -= k_AnimFramerate;
			if (animDelay <= 0.0f)
				animDelay = 0.0f;
			return;
		}
		else
		{
			if (animPlayingForward)
			{
				if (currentAnimFrame < k_PrizeAnimOverlayFrames.length - 1)
					++currentAnimFrame;
				else
				{
					animPlayingForward = false;
					animDelay = k_AnimHalfWayDelay;
					
					// Get the prize
					final BullseyeApplication appDelegate = BullseyeApplication.g_App;
					List prizes;
					List prizeIndices;
					if (appDelegate.gameState.currentPlayer == 0)
					{
						prizes = appDelegate.gameState.player1Prizes;
						prizeIndices = appDelegate.gameState.player1PrizeIndices;
					}
					else
					{
						prizes = appDelegate.gameState.player2Prizes;
						prizeIndices = appDelegate.gameState.player2PrizeIndices;
					}
					// Takes the shuffled entry at the count of prizes this player already holds: a
					// player's third prize is shuffledPrizeIndices.get(2). This index, 0 to 15, is
					// separate from the board segment's prize index.
					final Integer prizeIndex = (Integer)shuffledPrizeIndices.get(prizes.size());
					prizes.add(k_PrizeNames[prizeIndex]);
					prizeIndices.add(prizeIndex);
					// Put the prize on the view
					ImageView prize = (ImageView)findViewById(R.id.prize);
					prize.setImageResource(k_PrizeImages[prizeIndex]);
					// The size is read after sizeOverlayForBackground, so the shrink starts from
					// the fitted size.
					sizeOverlayForBackground((ImageView)findViewById(R.id.background), prize);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) prize.getLayoutParams();
					initialPrizeSizeX = params.width;
					initialPrizeSizeY = params.height;
				}
			}
			else
			{
				--currentAnimFrame;
				// At 0 the overlay is cleared instead of drawing frame 0, and a second pause
				// starts with the prize still visible.
				if (currentAnimFrame == 0)
				{
					animDelay = k_AnimHalfWayDelay;
					ImageView image = (ImageView)findViewById(R.id.bullyOverlay);
					image.setImageResource(0);
					return;
				}
				else if (currentAnimFrame < 0)
				{
					// After that pause, -1 swaps the runnable for updatePrizeScale, which keeps
					// the same period.
					prizeScaleTimer = 0.0f;
					continueTimer = new Runnable()
					{
							public void run()
							{
								updatePrizeScale();
							}
					};
					return;
				}
			}
		}
		
		ImageView image = (ImageView)findViewById(R.id.bullyOverlay);
		image.setImageResource(k_PrizeAnimOverlayFrames[currentAnimFrame]);	
        // Each overlay frame is fitted to the background image as it is drawn.
        sizeOverlayForBackground((ImageView)findViewById(R.id.background), image);
	}
	
	void updatePrizeScale()
	{
		prizeScaleTimer += k_AnimFramerate;

		ImageView prize = (ImageView)findViewById(R.id.prize);
		// With steps of 0.04 the timer passes 0.5 after about thirteen steps; the prize image is
		// then cleared and the next dart starts.
		if (prizeScaleTimer >= k_TotalPrizeScaleTime)
		{
			prize.setImageResource(0);
			continueTimer = null;
			goToNextDart();
			return;
		}
		
		// The scale falls linearly from 1 to 0: at 0.2 it is 1 - 0.2 / 0.5 = 0.6, so a prize
		// fitted at 200 by 100 is drawn at 120 by 60.
		float newScale = 1.0f - prizeScaleTimer / k_TotalPrizeScaleTime;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) prize.getLayoutParams();
		params.width = (int)(initialPrizeSizeX * newScale);
		params.height = (int)(initialPrizeSizeY * newScale);
		// Once the width or height has truncated to zero, the new size is not applied.
		if (params.width != 0 && params.height != 0)
			prize.setLayoutParams(params);
	}
	
	/**
	 * Clears all three overlays, counts the dart just thrown for the current player, then gives
	 * the next dart to the same or the other player, or ends the round once the dart limit is
	 * reached.
	 */
	private void goToNextDart()
	{
		((ImageView)findViewById(R.id.bullyOverlay)).setImageResource(0);
		((ImageView)findViewById(R.id.prize)).setImageResource(0);
		((ImageView)findViewById(R.id.bullyFail)).setImageResource(0);
		
		// Change player
		final BullseyeApplication appDelegate = BullseyeApplication.g_App;
		boolean finished = false;
		if (appDelegate.gameState.currentPlayer == 0)
		{
			++appDelegate.gameState.round3Player1Darts;
			// Player 1 keeps throwing in a one-player game, or after player 2 has thrown all nine.
			if (appDelegate.gameState.numPlayers == 1 || appDelegate.gameState.round3Player2Darts == 9)
			{
				// Each player throws nine darts in round 3. In a two-player game the players hand
				// over after every dart, and the round ends on the ninth dart of whoever threw
				// second, so both always throw equally.
				if (appDelegate.gameState.round3Player1Darts == 9)
					finished = true;
				else
				{
					addDart();
					updateScoreDisplay();
				}
			}
			else
			{
				appDelegate.gameState.currentPlayer = 1;
				// The dart holder is emptied before the other player's dart is added.
				dartHolder.removeAllViews();
				addDart();
				updateScoreDisplay();
				showPlayerTurn(appDelegate.gameState.player2Name + "'s turn", "It's " + appDelegate.gameState.player2Name + "'s turn.");
			}
		}
		else
		{
			++appDelegate.gameState.round3Player2Darts;
			// If player 2 started, player 1's ninth dart finds round3Player2Darts already 9 and
			// ends the round in the branch above; if player 1 started, it ends here.
			if (appDelegate.gameState.round3Player2Darts == 9 && appDelegate.gameState.round3Player1Darts == 9)
				finished = true;
			else
			{
				appDelegate.gameState.currentPlayer = 0;
				dartHolder.removeAllViews();
				addDart();
				updateScoreDisplay();
				showPlayerTurn(appDelegate.gameState.player1Name + "'s turn", "It's " + appDelegate.gameState.player1Name + "'s turn.");
			}
		}
    	
        // The turn check is repeated after the player change, so the watching view matches the
        // next thrower.
        boolean isOurGo = true;
    	if (appDelegate.gameState.isOnlineGame)
    	{
    		isOurGo = false;
    		if (appDelegate.gameState.currentPlayer == 0 && !appDelegate.gameState.isPlayer2)
    			isOurGo = true;
    		if (appDelegate.gameState.currentPlayer == 1 && appDelegate.gameState.isPlayer2)
    			isOurGo = true;
    	}
    	
    	findViewById(R.id.watchingOpponentView).setVisibility(isOurGo ? View.GONE : View.VISIBLE);
    	
		if (finished)
		{
			showEndOfRound("Your score at the end of round 3", appDelegate.gameState.numPlayers == 2);
			if (appDelegate.gameState.numPlayers == 2)
			{
				TextView player1PrizeCount = (TextView)findViewById(R.id.endOfRoundPlayer1Prizes);
				TextView player2PrizeCount = (TextView)findViewById(R.id.endOfRoundPlayer2Prizes);
				player1PrizeCount.setVisibility(View.VISIBLE);
				player2PrizeCount.setVisibility(View.VISIBLE);
				// Counts use the singular only for exactly one: "+ 1 PRIZE", "+ 0 PRIZES", "+ 3
				// PRIZES".
				player1PrizeCount.setText(String.format("+ %d %s", appDelegate.gameState.player1Prizes.size(), appDelegate.gameState.player1Prizes.size() == 1 ? "PRIZE" : "PRIZES"));
				player2PrizeCount.setText(String.format("+ %d %s", appDelegate.gameState.player2Prizes.size(), appDelegate.gameState.player2Prizes.size() == 1 ? "PRIZE" : "PRIZES"));
				findViewById(R.id.endOfRoundPointsText).setVisibility(View.GONE);
			}
			else
			{
				TextView prizeTextView = (TextView)findViewById(R.id.endOfRoundPointsText);
				if (appDelegate.gameState.player1Prizes.size() == 0)
					prizeTextView.setText("and no prizes");
				else
				{
					String prizeString = "";
					// ["A TV"] gives "and A TV", and ["A TV", "A PHONE", "A CLOCK"] gives "A TV, A
					// PHONE and A CLOCK".
					for (int iPrize = 0; iPrize < appDelegate.gameState.player1Prizes.size(); ++iPrize)
					{
						if (appDelegate.gameState.player1Prizes.size() == 1)
							prizeString += "and ";
						else if (iPrize > 0)
						{
							if (iPrize == appDelegate.gameState.player1Prizes.size() - 1)
								prizeString += " and ";
							else
								prizeString += ", ";
						}
						
						prizeString += appDelegate.gameState.player1Prizes.get(iPrize);
					}
					prizeTextView.setText(prizeString);
				}
			}
		}
		
		// Runs after the player change, so the count shown is the next thrower's.
		updateDartText();
	}
	
	/**
	 * Runs on each press of the end-of-round continue button; shownGambleScreen and
	 * shownNoGambleScreen decide which stage this press moves to.
	 */
	@Override
	public void endOfRoundContinuePressed(View view)
	{
		super.endOfRoundContinuePressed(view);
		roundComplete = true;

		final BullseyeApplication appDelegate = BullseyeApplication.g_App;
		if (!shownGambleScreen)
		{
			String gambleText;
			boolean allowGamble = false;
			if (appDelegate.gameState.numPlayers == 1)
			{
				gambleText = getResources().getString(R.string.choose_gamble_1player);
				allowGamble = true;
			}
			else
			{
				String firstPlayer;
				String secondPlayer;
				// The leader's name fills the first placeholder; on a tie player 2's name comes
				// first.
				if (appDelegate.gameState.player1Score > appDelegate.gameState.player2Score)
				{
					firstPlayer = appDelegate.gameState.player1Name;
					secondPlayer = appDelegate.gameState.player2Name;
				}
				else
				{
					firstPlayer = appDelegate.gameState.player2Name;
					secondPlayer = appDelegate.gameState.player1Name;
				}
				
				// Online, only the leader's own device may gamble, and with equal scores neither
				// may; in pass-and-play the choice is always shown.
				if (appDelegate.gameState.isOnlineGame)
				{
					if (appDelegate.gameState.player1Score > appDelegate.gameState.player2Score)
					{
						if (!appDelegate.gameState.isPlayer2)
						{
							allowGamble = true;
							gambleText = getResources().getString(R.string.choose_gamble_2player_win);
						}
						else
							gambleText = getResources().getString(R.string.choose_gamble_2player_lose);
					}
					else if (appDelegate.gameState.player2Score > appDelegate.gameState.player1Score)
					{
						if (appDelegate.gameState.isPlayer2)
						{
							allowGamble = true;
							gambleText = getResources().getString(R.string.choose_gamble_2player_win);
						}
						else
							gambleText = getResources().getString(R.string.choose_gamble_2player_lose);
					}
					else
					{
						gambleText = getResources().getString(R.string.choose_gamble_tie);
					}
				}
				else
				{
					allowGamble = true;
					gambleText = getResources().getString(R.string.choose_gamble_2playerpassplay);
				}
				
	    		// Every two-player gamble string takes two placeholders: the leader, then the
	    		// other player.
	    		gambleText = String.format(gambleText, firstPlayer, secondPlayer);
			}

			showEndOfRound(gambleText, false);
			
			if (allowGamble)
			{
				Button gambleButton = (Button)findViewById(R.id.endOfRoundGambleButton);
				gambleButton.setVisibility(View.VISIBLE);
				gambleButton.setBackgroundResource(R.drawable.button_question);
				
				Button continueButton = (Button)findViewById(R.id.endOfRoundContinueButton);
				continueButton.setText("Don't Gamble");
				continueButton.setBackgroundResource(R.drawable.button_question);
			}
			
			gambleAllowed = allowGamble;
			// Change who is playing now
			if (gambleAllowed)
			{
				// The leader is offered the gamble: online that is this device's player
				if (appDelegate.gameState.player2Score > appDelegate.gameState.player1Score)
					appDelegate.gameState.currentPlayer = 1;
				else
					appDelegate.gameState.currentPlayer = 0;
			}
			else
			{
				// Without the gamble, the current player becomes the opponent of this device:
				// player 1 if this device is player 2, else player 2.
				if (appDelegate.gameState.isPlayer2)
					appDelegate.gameState.currentPlayer = 0;
				else
					appDelegate.gameState.currentPlayer = 1;
			}
			
			findViewById(R.id.endOfRoundPointsText).setVisibility(View.GONE);
			findViewById(R.id.endOfRoundScoreView).setVisibility(View.GONE);
			shownGambleScreen = true;
		}
		else
		{
			if (appDelegate.gameState.numPlayers == 2 && appDelegate.gameState.player1Score != appDelegate.gameState.player2Score)
			{
				// Pressing continue here means the leader declined the gamble. Online the choice
				// is sent to the other device, then the turn passes to the other player before
				// leaving for round 4.
				if (gambleAllowed)
				{
					if (appDelegate.gameState.isOnlineGame)
						appDelegate.sendPacket(new GambleSelectPacket(false));
					
					appDelegate.unlockAchievement(R.string.BE_ACH_06);
					
					if (appDelegate.gameState.currentPlayer == 1)
						appDelegate.gameState.currentPlayer = 0;
					else
						appDelegate.gameState.currentPlayer = 1;

	        		if (appDelegate.advertsRemoved())
	        			onInterstitialClosed();
	        		else
	        			showInterstitial();
				}
				else
				{
					// Wait for the other player's gamble choice
					Intent intent = new Intent();
					// The player who was not offered the gamble waits in OnlineSyncActivity for
					// the leader's choice, and finish closes this round.
					intent.setClass(getApplicationContext(), OnlineSyncActivity.class);
					intent.putExtra("Mode", OnlineSyncActivity.OnlineSyncActivityMode.WaitForGamble.ordinal());
					startActivity(intent);
					finish();
				}
			}
			else
			{
				// With one player, the first press after declining shows a farewell screen and the
				// next press ends the game; a tied two-player game goes straight to game over.
				if (!shownNoGambleScreen && appDelegate.gameState.numPlayers == 1)
				{
					shownNoGambleScreen = true;
					appDelegate.unlockAchievement(R.string.BE_ACH_06);
					final int[] prizeFrames = {
							R.drawable.round4_starprize_01,
							R.drawable.round4_starprize_02,
							R.drawable.round4_starprize_03,
							R.drawable.round4_starprize_04,
					};
					
					// With 150 points and two prizes this reads "Didn't you do well. You leave
					// today with 150 points and 2 prizes!".
					String text = String.format("Didn't you do well. You leave today with %d points", appDelegate.gameState.player1Score);
					if (appDelegate.gameState.player1Prizes.size() > 0)
					{
						text += String.format(" and %d %s!", appDelegate.gameState.player1Prizes.size(), appDelegate.gameState.player1Prizes.size() > 1 ? "prizes" : "prize");
						appDelegate.unlockPrizes();
					}
					else
						text += "!";
					showEndOfRound(text, false);
					
					findViewById(R.id.endOfRoundGambleButton).setVisibility(View.GONE);
					Button continueButton = (Button)findViewById(R.id.endOfRoundContinueButton);
					continueButton.setText("Continue");
					continueButton.setBackgroundResource(R.drawable.button_wide);
					ImageView prizeImage = (ImageView)findViewById(R.id.endOfRoundPrizeImage);
					prizeImage.setVisibility(View.GONE);
					appDelegate.playSound("bullseye_sting_2");
				}
				else
				{
					// Prizes are unlocked only when player 1 holds at least one.
					if (appDelegate.gameState.player1Prizes.size() > 0)
						appDelegate.unlockPrizes();
					showGameOver("You can't beat a bit of bully!", true);
				}
			}
		}
	}
	
	/**
	 * Online the choice is sent first, then choseGamble is recorded in the shared state and the
	 * interstitial, or its skip, leads to the round 4 film; currentPlayer stays with the leader
	 * set on the gamble screen.
	 */
	public void endOfRoundGamblePressed(View view)
	{
		final BullseyeApplication appDelegate = BullseyeApplication.g_App;
		
		if (appDelegate.gameState.isOnlineGame)
			appDelegate.sendPacket(new GambleSelectPacket(true));
		
		appDelegate.gameState.choseGamble = true;
		
		if (appDelegate.advertsRemoved())
			onInterstitialClosed();
		else
			showInterstitial();
	}
	
	/**
	 * Shows darts left as 9 minus darts thrown: after 4 darts it shows "5". Online the count is
	 * this device's own player's even while watching the opponent; offline it is the current
	 * player's.
	 */
	void updateDartText()
	{
		TextView dartText = (TextView)findViewById(R.id.dartText);
    	final BullseyeApplication appDelegate = BullseyeApplication.g_App;
    	int numThrown;
    	if (appDelegate.gameState.isOnlineGame)
    	{
    		if (appDelegate.gameState.isPlayer2)
    			numThrown = appDelegate.gameState.round3Player2Darts;
    		else
    			numThrown = appDelegate.gameState.round3Player1Darts;
    	}
    	else
    	{
	    	if (appDelegate.gameState.currentPlayer == 0)
	    		numThrown = appDelegate.gameState.round3Player1Darts;
	    	else
	    		numThrown = appDelegate.gameState.round3Player2Darts;
    	}
		dartText.setText(String.format("%d", 9 - numThrown));
	}
	
	@Override protected void onInterstitialClosed()
	{
		// The round 4 intro film opens only when interstitialMode is None; the base handler runs
		// in either case.
		if (interstitialMode == InterstitialMode.None)
		{
			// Show next round intro film
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), MovieActivity.class);
			intent.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound4.ordinal());
			startActivity(intent);
			finish();
		}
		
		super.onInterstitialClosed();
	}
}
