/*
 * Runs the timed second round of the darts game, where each set of three darts is scored and its
 * total is staked on a quiz question, awarded only for a correct answer. updateTimers drains the
 * shared round2Time while the current turn is playable, dartHitSegment scores a throw,
 * doDartHitSegment moves to the next dart or the question, and questionAnswered and goToNextDart
 * reset for the next set. With two players, the first time the clock runs out the turn passes once
 * through timeUp, and the second time ends the round. Online, StartTimerPacket and TimeUpPacket
 * keep both devices' clocks and turn changes in step.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.mirevio.bullseye.packets.Packet;
import com.mirevio.bullseye.packets.StartTimerPacket;
import com.mirevio.bullseye.packets.TimeUpPacket;

public class GameplayRound2Activity extends GameplayActivity 
{
    final int k_ScoreToPass = 101;
    
    /**
     * Whole seconds last written to the clock text. Starting at -1, which a clamped, non-negative
     * round2Time never truncates to, forces the first updateTimeDisplay call to draw.
     */
    int m_LastDisplayedTime = -1;
    /**
     * Set when the opponent's TimeUpPacket arrives. Until then, a watching device whose own copy
     * of the clock reaches zero does not end the turn itself, so the active player's device
     * decides when time runs out.
     */
    boolean allowTimeUp;
    /**
     * Ensures StartTimerPacket is sent once, on the first frame the active player's turn is
     * actually playable.
     */
    boolean sentStartTimer;
    /**
     * Set by an incoming StartTimerPacket; the watching device starts its mirrored countdown only
     * after this.
     */
    boolean receivedTimerStart;

    /**
     * Running total of the current set of up to three darts; it becomes the question's stake and
     * is cleared by goToNextDart.
     */
    int scoreToAward;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gameplay_round2);
        
        BullseyeApplication app = BullseyeApplication.g_App;
        
        String introMsg;
        // The two-player intro strings are format strings that receive the name of the player who
        // throws first.
        if(app.gameState.numPlayers == 2)
        {
            if(app.gameState.isOnlineGame)
            {
                introMsg = getResources().getString(R.string.round2_intro_2player);
            }
            else
            {
                introMsg = getResources().getString(R.string.round2_intro_2playerpassplay);
            }
            
            String playerName;
            // The higher scorer so far throws first; a tie goes to player 1 because player 2 must
            // score strictly more.
            if(app.gameState.player2Score > app.gameState.player1Score)
            {
                playerName = app.gameState.player2Name;
                app.gameState.currentPlayer = 1;
            }
            else
            {
                playerName = app.gameState.player1Name;
                app.gameState.currentPlayer = 0;
            }
            introMsg = String.format(introMsg, playerName);
        }
        else
        {
            introMsg = getResources().getString(R.string.round2_intro_1player);
        }
        
        updateTimeDisplay();
        updateScoreDisplay();
        
        final View root = findViewById(R.id.root);
        final String finalIntroMsg = introMsg;
        // Board setup waits for a global layout pass, and the listener removes itself at the end
        // so the segments and intro are set up only once.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override 
            public void onGlobalLayout() 
            {
                float [] segmentSpacing;
                // The screen-size class chooses which of two spacing tables is passed, with a
                // segment count of 20, to setupBoardSegments.
                int screenSize = GameplayRound2Activity.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                {
                    segmentSpacing = new float [] { 0.015555556f, 0.016666668f, 0.15222222f, 0.017777778f, 0.1f, 0.017777778f }; 
                }
                else
                {
                    segmentSpacing = new float [] { 0.01728395f, 0.018518519f, 0.16913581f, 0.019753087f, 0.11111111f, 0.019753087f };
                }
                setupBoardSegments(20, segmentSpacing);
                
                showIntroText("WELCOME TO ROUND 2", finalIntroMsg);

                // Online, only the device whose player matches currentPlayer throws and the other
                // shows the watching overlay; pass-and-play always counts as the local turn.
                boolean checkedPlayerTurn = false;
                BullseyeApplication app = BullseyeApplication.g_App;
                if(app.gameState.isOnlineGame)
                {
                    if((app.gameState.currentPlayer == 0) && (app.gameState.isPlayer2 == false))
                        checkedPlayerTurn = true;
                    if((app.gameState.currentPlayer == 1) && (app.gameState.isPlayer2 == true))
                        checkedPlayerTurn = true;
                }
                else
                {
                    checkedPlayerTurn = true;
                }
                
                View watchingOppView = findViewById(R.id.watchingOpponentView);
                watchingOppView.setVisibility(checkedPlayerTurn ? View.GONE : View.VISIBLE);
                
                View oppScore = findViewById(R.id.opponentScoreView);
                oppScore.setVisibility(View.GONE);
                
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);               
            }
        });
    }
    
    @Override
    protected void doneIntroCountdown()
    {
        super.doneIntroCountdown();
        
        addDart();
        
        updateScoreDisplay();
    }
    
    @Override
    protected void updateTimers(float deltaTime)
    {
        super.updateTimers(deltaTime);
        
        BullseyeApplication app = BullseyeApplication.g_App;
        boolean checkedPlayerTurn = false;
        
        // Visibility is read every frame, so the clock stands still while the intro overlay or
        // pause view is up.
        boolean isIntroOverlayHidden = (findViewById(R.id.introOverlay).getVisibility() != View.VISIBLE);
        boolean isPauseViewHidden = (findViewById(R.id.pauseView).getVisibility() != View.VISIBLE);
        
        if(app.gameState.isOnlineGame)
        {
            if(((app.gameState.isPlayer2 == true) && (app.gameState.currentPlayer == 1)) ||
                    ((app.gameState.isPlayer2 == false) && (app.gameState.currentPlayer == 0)))
            {
                // The active online player's clock also stops while an interstitial is showing;
                // the pass-and-play branch below ignores interstitials.
                boolean checkTurnTimer = isIntroOverlayHidden && !showingInterstitial && isPauseViewHidden;            
            
                if(checkTurnTimer)
                    checkedPlayerTurn = true;
                // The first playable frame tells the opponent to start its mirrored clock.
                if(checkedPlayerTurn && (sentStartTimer == false))
                {
                    app.sendPacket(new StartTimerPacket());
                    sentStartTimer = true;
                }
            }
            else
            {
                // The watching device runs its own countdown from the start signal rather than
                // receiving the remaining time.
                if(receivedTimerStart)
                    checkedPlayerTurn = true;
            }
        }
        else
        {
            checkedPlayerTurn = isIntroOverlayHidden && isPauseViewHidden;
        }
        
        if(checkedPlayerTurn && (app.gameState.round2Time > 0))
        {
            final float kWarningTime = 20.0f;
            // Captured before subtracting, so clockend plays only on the frame the time crosses
            // below 20 seconds, e.g. from 20.01 to 19.99, and not on later frames.
            boolean aboveWarningTime = app.gameState.round2Time >= kWarningTime;
    
            app.gameState.round2Time -= deltaTime;
            
            if(aboveWarningTime && (app.gameState.round2Time < kWarningTime))
            {
                app.playSound("clockend");
            }
            // Clamped to zero so the display reads 0:00 and the > 0 test above stops further
            // countdown and expiry handling.
            if(app.gameState .round2Time <= 0)
            {
                app.gameState.round2Time = 0;
                
                if(app.gameState.numPlayers == 2)
                {
                    if(app.gameState.isOnlineGame)
                    {
                        // The active player's device ends the turn locally and then tells the
                        // other device.
                        if(((app.gameState.currentPlayer == 0) && (app.gameState.isPlayer2 == false)) ||
                                ((app.gameState.currentPlayer == 1) && (app.gameState.isPlayer2 == true)))
                        {
                            timeUp();
                            app.sendPacket(new TimeUpPacket());
                        }
                        else
                        {
                            // The watcher ends the turn only if TimeUpPacket already arrived;
                            // otherwise receivePacket calls timeUp when it does.
                            if(allowTimeUp == true)
                            {
                                timeUp();
                            }
                        }
                    }
                    else
                    {
                        timeUp();
                    }
                }
                else
                {
                    // A single-player round ends as soon as the clock runs out.
                    showEndOfRound("Well done!\nYour score at the end of round 2", false);
                }
            }
        }
        
        updateTimeDisplay();
    }
    
    /**
     * The first expiry hands the turn to the other player with a fresh k_Round2Time clock and sets
     * player2PlayedRound2; any later expiry ends the round instead.
     */
    void timeUp()
    {
        BullseyeApplication app = BullseyeApplication.g_App;
        
        if(app.gameState.player2PlayedRound2 == false)
        {
            String playerName = null;
            // Picks the player who is about to take over, not the one whose time ran out.
            if(app.gameState.currentPlayer == 0)
            {
                playerName = app.gameState.player2Name;
                app.gameState.currentPlayer = 1;
            }
            else
            {
                playerName = app.gameState.player1Name;
                app.gameState.currentPlayer = 0;
            }
            
            
            showPlayerTurn("Time's Up!", "It's " + playerName + "'s turn.");
            app.gameState.round2Time = GameState.k_Round2Time;
            app.gameState.player2PlayedRound2 = true;
            boolean checkedPlayerTurn = false;
            if(app.gameState.isOnlineGame)
            {
                if((app.gameState.currentPlayer == 0) && (app.gameState.isPlayer2 == false))
                    checkedPlayerTurn = true;
                if((app.gameState.currentPlayer == 1) && (app.gameState.isPlayer2 == true))
                    checkedPlayerTurn = true;
            }
            else
            {
                checkedPlayerTurn = true;
            }
            View watchingOppView = findViewById(R.id.watchingOpponentView);
            watchingOppView.setVisibility(checkedPlayerTurn ? View.GONE : View.VISIBLE);
            
            // Clears darts from the expired turn; goToNextDart then drops the partial set score,
            // so it is neither staked nor awarded.
            dartHolder.removeAllViews();
            
            goToNextDart();
        }
        else
        {
            showEndOfRound("Your score at the end of round 2", true);
        }
    }
    
    // ------------------------------------------------------------------
    // GAMEPLAY
    //
    @Override
    protected void dartHitSegment(DartSegment hitSegment)
    {    
        super.dartHitSegment(hitSegment);

        // Maps a segment index to its face value, e.g. segment 2 gives 18, so a treble there
        // scores 18 * 3 = 54.
        final int [] kHitValues =
        {
                20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5
        };
        
        int scoreUpdate = 0;
        
        // Scoring reads m_HitSegment, and a subSegment outside 0 to 5 leaves the throw at 0
        // points.
        if(m_HitSegment.subSegment == 0)
        {
            // Center Bullseye
            scoreUpdate = 50;
        }
        else if(m_HitSegment.subSegment == 1)
        {
            // Outer bullseye
            scoreUpdate = 25;
        }
        else if((m_HitSegment.subSegment == 2) || (m_HitSegment.subSegment == 4))
        {
            // Single
            scoreUpdate = kHitValues[m_HitSegment.segment];
        }
        else if(m_HitSegment.subSegment == 3)
        {
            // Treble
            scoreUpdate = kHitValues[m_HitSegment.segment] * 3;
        }
        else if(m_HitSegment.subSegment == 5)
            // Double
        {
            scoreUpdate = kHitValues[m_HitSegment.segment] * 2;
        }
        
        BullseyeApplication app = BullseyeApplication.g_App;
        // round2Darts is 0, 1 or 2 here, choosing which of the three dart labels shows this throw.
        int dartIndex = app.gameState.round2Darts;

        scoreToAward += scoreUpdate;
        
        int dartScoreResIDs[] =
        {
                R.id.dartScore1,
                R.id.dartScore2,
                R.id.dartScore3
        };
        
        TextView dartScore = (TextView) findViewById(dartScoreResIDs[dartIndex]);
        dartScore.setText(Integer.toString(scoreUpdate));

        TextView dartScoreTotal = (TextView)findViewById(R.id.dartScoreTotal);
        dartScoreTotal.setText(Integer.toString(scoreToAward));

        //
        // Play SFX
        //
        if(m_HitSegment.subSegment <= 1)
        {
            String bullseye_bits[] = { "bullseye_01", "bullseye_02" };
            // Picks a bullseye clip by score parity: 50 % 2 = 0 plays bullseye_01, and 25 % 2 = 1
            // plays bullseye_02.
            String soundPath = bullseye_bits[scoreUpdate % bullseye_bits.length];
            app.playSound(soundPath);
        }
        else if(scoreUpdate != 0)
        {
            // A miss scores 0 and plays no clip; other hits build a name such as treble_18 from
            // the ring type and face value.
            String hitValSFXHead = "single";
            if(m_HitSegment.subSegment == 3)
            {
                hitValSFXHead =  "treble";
            }
            else if(m_HitSegment.subSegment == 5)
            {
                hitValSFXHead = "double";
            }

            String soundPath = hitValSFXHead + "_" + kHitValues[m_HitSegment.segment];
            app.playSound(soundPath);
        }
        
        // Show points tally for a bit.
        // Let the player see just for a bit before moving on
        // to the next throw
        continueTimer = new Runnable() {
            @Override
            public void run() 
            {
                doDartHitSegment();
            }
        };
        // continueTimer runs doDartHitSegment after continueTimerRemaining: 0.5 seconds after the
        // first two darts, and 0.5 * 3 = 1.5 seconds after the third.
        final float kPointsShowDelay = 0.5f;
        if(app.gameState.round2Darts == 2)
        {
            // After the third throw, wait longer
            continueTimerRemaining = kPointsShowDelay * 3;
        }
        else
        {
            continueTimerRemaining = kPointsShowDelay;
        }
        continueTimerPeriod= 0.0f;
    }
    
    private void doDartHitSegment()
    {
        // Clearing continueTimer first leaves no deferred step pending before the dart is counted.
        continueTimer = null;
        
        BullseyeApplication app = BullseyeApplication.g_App;
        app.gameState.round2Darts++;
        
        // Only the third counted dart leads to the question; earlier ones just hand out the next
        // dart.
        if(app.gameState.round2Darts == 3)
        {
            // We've thrown our three darts, so now ask a question
            GameQuestion question = app.gameState.nextRound2Question(currentQuestion);
            
            // The three-dart total is the stake for the question; it is added to the score only
            // when the answer is correct.
            showQuestion(question, null, scoreToAward);
        }
        else
        {
            addDart();
        }
    }
    
    @Override
    protected void questionAnswered(boolean correct)
    {
        super.questionAnswered(correct);
        
        // A correct answer adds the stake both to the displayed score via addScore and to
        // round2Score; a wrong answer forfeits it, and either way the next set starts.
        if(correct)
        {
            addScore(scoreToAward);
            
            BullseyeApplication app = BullseyeApplication.g_App;
            app.gameState.round2Score += scoreToAward;
        }
        
        // make question go away
        View questionOverlay = findViewById(R.id.questionOverlay);
        questionOverlay.setVisibility(View.GONE);
        
        goToNextDart();
    }
    
    private void goToNextDart()
    {
        BullseyeApplication app = BullseyeApplication.g_App;
        
        // reset score
        scoreToAward = 0;
        
        TextView dartScore1 = (TextView)findViewById(R.id.dartScore1); 
        dartScore1.setText("-");

        TextView dartScore2 = (TextView)findViewById(R.id.dartScore2); 
        dartScore2.setText("-");

        TextView dartScore3 = (TextView)findViewById(R.id.dartScore3); 
        dartScore3.setText("-");

        TextView dartScoreTotal = (TextView)findViewById(R.id.dartScoreTotal); 
        dartScoreTotal.setText("-");
        
        app.gameState.round2Darts = 0;
        dartHolder.removeAllViews();

        // Cancels a pending deferred step, for example when time runs out during the points delay,
        // so a stale doDartHitSegment cannot count a dart in the fresh set.
        if(continueTimer != null)
        {
            continueTimerPeriod = 0;
            continueTimerRemaining = 0;
            continueTimer = null;
        }
        
        addDart();
        
        updateScoreDisplay();
        updateTimeDisplay();
    }
    
    // ------------------------------------------------------------------
    // TIME DISPLAY
    //
    void updateTimeDisplay()
    {
        BullseyeApplication app = BullseyeApplication.g_App;
        // Truncates to whole seconds, e.g. 125.7 becomes 125 and shows as 2:05; the text is
        // rewritten only when that second changes.
        int round2TimeI = (int) (app.gameState.round2Time);
        if(m_LastDisplayedTime != round2TimeI)
        {
            int mins = round2TimeI / 60;
            int secs = round2TimeI % 60;
            
            TextView time = (TextView)findViewById(R.id.timeText);
            time.setText(String.format("%d:%02d", mins, secs));
            m_LastDisplayedTime = round2TimeI;
        }
    }
    
    @Override
    public void endOfRoundContinuePressed(View view)
    {
        super.endOfRoundContinuePressed(view);
        
        boolean nextRoundAvailable = true;
        
        // Marks the round finished and resets currentPlayer to 0 before leaving round 2.
        roundComplete = true;
        
        BullseyeApplication app = BullseyeApplication.g_App;
        app.gameState.currentPlayer = 0;
        
        if(nextRoundAvailable)
        {
            // Interstitial
            if(app.advertsRemoved())
                onInterstitialClosed();
            else
                showInterstitial();
        }
    }
    
    @Override
    protected void onInterstitialClosed()
    {
        // Only when no other interstitial mode is pending does closing move on to the round 3
        // intro movie, passed as its enum ordinal. finish removes this activity, so going back
        // does not return to round 2.
        if(interstitialMode == InterstitialMode.None)
        {
            Intent newActivity = new Intent();
            newActivity.setClass(getApplicationContext(), MovieActivity.class);
            newActivity.putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound3.ordinal());
            startActivity(newActivity);
            
            finish();
        }
        
        super.onInterstitialClosed();
    }
    
    @Override 
    public boolean receivePacket(Packet packet)
    {
        // Returns true for the two round 2 packet types and defers any other packet to the base
        // class.
        boolean handledPacket = true;
        if(packet instanceof TimeUpPacket)
        {
            // Set allowTimeUp
            allowTimeUp = true;
            
            BullseyeApplication app = BullseyeApplication.g_App;
            // If the local clock already hit zero before the packet arrived, the turn ends now;
            // otherwise updateTimers ends it when the clock runs out.
            if(app.gameState.round2Time == 0)
            {
                timeUp();
            }
        }
        else if(packet instanceof StartTimerPacket)
        {
            receivedTimerStart = true;
        }
        else
        {
            handledPacket = super.receivePacket(packet);
        }
        return handledPacket;
    }
}
