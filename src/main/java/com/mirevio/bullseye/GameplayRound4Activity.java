/*
 * Runs the fourth round of the darts game, in which the current player throws six darts to reach
 * at least k_Round4WinScore. onCreate picks the intro text and, once the layout has been measured,
 * sets up the board and shows the intro. Each hit is scored in dartHitSegment, and goToNextDart
 * then adds another dart or settles the round after the sixth. On a win, the prize is stored in
 * the shared game state and the saved achievement counters are updated. endOfRoundContinuePressed
 * then shows a prize summary after a win, and on the next press builds the game-over message.
 */
package com.mirevio.bullseye;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GameplayRound4Activity extends GameplayActivity
{
	/**
	 * The round is won at 101 points or more, because every check uses >=.
	 */
	final int k_Round4WinScore = 101;

	/**
	 * This array and k_StarPrizeNames are read with the same prizeIndex, so their entries must
	 * stay in the same order and have the same length.
	 */
	final int[] k_StarPrizeImages = {
		R.drawable.round4_starprize_01,
		R.drawable.round4_starprize_02,
		R.drawable.round4_starprize_03,
		R.drawable.round4_starprize_04,
	};

	final String[] k_StarPrizeNames = {
		"A CAR",
		"A SCOOTER",
		"A SPEED BOAT",
		"A CARAVAN",
	};

	/**
	 * Set after the winning summary has been shown, so that the next continue press goes on to the
	 * game-over screen.
	 */
	boolean shownEndOfRound;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameplay_round4);
		updateScoreDisplay();

		final BullseyeApplication app = BullseyeApplication.g_App;
		String introText;

		// The intro text depends on the mode: online play, where it differs for the thrower and
		// the watcher, pass-and-play, or one player.
		if (app.gameState.numPlayers == 2)
		{
			if (app.gameState.isOnlineGame)
			{
				app.gameState.shouldQuitOnOnlineError = false;

				// True when the player whose turn it is sits on the other device, so the local
				// user only watches and the button reads WATCH.
				if (!((app.gameState.currentPlayer == 0 && !app.gameState.isPlayer2) ||
                    (app.gameState.currentPlayer == 1 && app.gameState.isPlayer2)))
				{
					introText = getResources().getString(R.string.round4_intro_2player_watch);
					((Button)findViewById(R.id.introContinue)).setText("WATCH");
				}
				else
					introText = getResources().getString(R.string.round4_intro_2player);
			}
			else
				introText = getResources().getString(R.string.round4_intro_2playerpassplay);
		}
		else
			introText = getResources().getString(R.string.round4_intro_1player);

        findViewById(R.id.endOfRoundScoreView).setVisibility(View.GONE);
        findViewById(R.id.endOfRoundPointsText).setVisibility(View.GONE);
		// Copied into a final local so the anonymous layout listener below can read it.
		final String capturedIntroText = introText;

		final View root = findViewById(R.id.root);
		// Board setup waits for the first global layout, when the views have their measured sizes.
		// The listener removes itself at the end, so this setup runs only once.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				float[] segments;

				// Large and larger screens use a different set of six proportions for the board's
				// 20 segments.
				if ((getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				{
					segments = new float[] {
							0.015555556f,
							1.0f/60.0f,
							0.15222222f,
							1.0f/56.25f,
							1.0f/10.0f,
							1.0f/56.25f
					};
				}
				else
				{
					segments = new float[] {
							0.01728395f,
							1.0f/54.0f,
							0.16913581f,
							1.0f/50.625f,
							1.0f/9.0f,
							1.0f/50.625f
					};
				}
				setupBoardSegments(20, segments);

				showIntroText("WELCOME TO ROUND 4", capturedIntroText);

				BullseyeApplication app = BullseyeApplication.g_App;
				// Offline, every turn is played on this device. Online, the turn is local only
				// when currentPlayer matches this device's side.
				boolean currentPlayerIsLocal = false;
				if (app.gameState.isOnlineGame)
				{
					if (app.gameState.currentPlayer == 0 && !app.gameState.isPlayer2)
						currentPlayerIsLocal = true;
					if (app.gameState.currentPlayer == 1 && app.gameState.isPlayer2)
						currentPlayerIsLocal = true;
				}
				else
					currentPlayerIsLocal = true;

				findViewById(R.id.watchingOpponentView).setVisibility(currentPlayerIsLocal ? View.GONE : View.VISIBLE);
                findViewById(R.id.opponentScoreView).setVisibility(View.GONE);

				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void doneIntroCountdown()
	{
		super.doneIntroCountdown();
		// The first dart appears only after the intro countdown ends. Every later dart is added by
		// goToNextDart.
		addDart();
	}

	@Override
	protected void dartHitSegment(DartSegment segment)
	{
		super.dartHitSegment(segment);

		// Maps a segment index to its board number. For example, segment 2 scores 18 on a single
		// ring.
		int[] points = {
			20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5
		};

		// subSegment 0 scores 50 and 1 scores 25. Values 2 and 4 score the face value, 3 triples
		// it and 5 doubles it, so a 3 on segment 0 scores 60. Any other subSegment leaves the
		// score at 0.
		int score = 0;
		if (m_HitSegment.subSegment == 0)
			score = 50;
		else if (m_HitSegment.subSegment == 1)
			score = 25;
		else if (m_HitSegment.subSegment == 2 || m_HitSegment.subSegment == 4)
			score = points[m_HitSegment.segment];
		else if (m_HitSegment.subSegment == 3)
			score = points[m_HitSegment.segment] * 3;
		else if (m_HitSegment.subSegment == 5)
			score = points[m_HitSegment.segment] * 2;

		BullseyeApplication app = BullseyeApplication.g_App;
		// round4Darts is only incremented after this dart is handled, so it runs 0 to 5 here and
		// picks one of the six score fields.
		int dartIndex = app.gameState.round4Darts;

		int[] viewIDs = {R.id.dartScore1,
						 R.id.dartScore2,
						 R.id.dartScore3,
						 R.id.dartScore4,
						 R.id.dartScore5,
						 R.id.dartScore6};

		TextView dartText = (TextView)findViewById(viewIDs[dartIndex]);
		dartText.setText(Integer.toString(score));

		app.gameState.round4Score += score;

		TextView totalText = (TextView)findViewById(R.id.dartScoreTotal);
		totalText.setText(Integer.toString(app.gameState.round4Score));

		// The achievement needs 101 or more while dartIndex is 0, 1 or 2, which means the score
		// was reached within the first three darts.
		if (app.gameState.round4Score >= k_Round4WinScore && app.gameState.round4Darts < 3)
			app.unlockAchievement(R.string.BE_ACH_03);

		if (m_HitSegment.subSegment <= 1)
		{
			String[] bullseyes = {"bullseye_01", "bullseye_02"};
			// Chooses a bullseye sound by parity: 50 % 2 = 0 gives bullseye_01, and 25 % 2 = 1
			// gives bullseye_02.
			app.playSound(bullseyes[score % bullseyes.length]);
		}
		else if (score != 0)
		{
			String prefix = "single";
			if (m_HitSegment.subSegment == 3)
				prefix = "treble";
			else if (m_HitSegment.subSegment == 5)
				prefix = "double";

			app.playSound(prefix + "_" + points[m_HitSegment.segment]);
		}

		// Stores a Runnable with half a second remaining. doDartHitSegment clears it before moving
		// on, so the same advance does not run twice.
		continueTimer = new Runnable()
		{
			@Override
			public void run()
			{
				doDartHitSegment();
			}
		};
		continueTimerRemaining = 0.5f;
		continueTimerPeriod = 0;
	}

	void doDartHitSegment()
	{
		continueTimer = null;
		goToNextDart();
	}

	private void goToNextDart()
	{
		final BullseyeApplication app = BullseyeApplication.g_App;
		// Incrementing before the check makes the sixth hit (index 5) reach 6 and end the round.
		app.gameState.round4Darts++;

		if (app.gameState.round4Darts == 6)
		{
			// A prize is drawn whether or not the player wins, because a loss still shows what
			// could have been won.
			int prizeIndex = GameRandom.gameRandom() % k_StarPrizeImages.length;
			int imageID = k_StarPrizeImages[prizeIndex];

			if (app.gameState.round4Score >= k_Round4WinScore)
			{
				addScore(500);

				app.playSound("bullseye_sting_4");

				showEndOfRound("You won Bully's Mystery Star Prize and 500 points!", false);

				SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
				SharedPreferences.Editor editor = prefs.edit();

				// Both counters are read, incremented and written in one editor commit. The totals
				// persist across games in shared preferences.
				int starPrizeWins = prefs.getInt("StarPrizeWins", 0);
				starPrizeWins++;

				// The check is ==, so the achievement is unlocked only on the win that brings the
				// count to exactly 3.
				if (starPrizeWins == 3)
					app.unlockAchievement(R.string.BE_ACH_01);

				editor.putInt("StarPrizeWins", starPrizeWins);

				int consecutiveStarPrizeWins = prefs.getInt("ConsecutiveStarPrizeWins", 0);
				consecutiveStarPrizeWins++;

				if (consecutiveStarPrizeWins == 3)
					app.unlockAchievement(R.string.BE_ACH_02);

				editor.putInt("ConsecutiveStarPrizeWins", consecutiveStarPrizeWins);

				editor.commit();

				String prizeName = k_StarPrizeNames[prizeIndex];

				List<String> playerPrizes;
				List<Integer> playerPrizeIndices;

				if (app.gameState.currentPlayer == 0)
				{
					playerPrizes = app.gameState.player1Prizes;
					playerPrizeIndices = app.gameState.player1PrizeIndices;
				}
				else
				{
					playerPrizes = app.gameState.player2Prizes;
					playerPrizeIndices = app.gameState.player2PrizeIndices;
				}

				playerPrizes.add(prizeName);
				// Star prize indices come after the round 3 prize indices, so both can share one
				// index space. With 4 round 3 prizes, star prize 2 is stored as 6.
				playerPrizeIndices.add(GameplayRound3Activity.k_PrizeNames.length + prizeIndex);

				app.unlockPrizes();

				ImageView imageOverlay = (ImageView)findViewById(R.id.endOfRoundImageOverlay);
				imageOverlay.setImageResource(R.drawable.bully_thumbsup);

				Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bully_slide_in);
				imageOverlay.setAnimation(slideIn);
			}
			else
			{
				app.playSound("bullseye_sting_2");
				// A loss resets the consecutive-win streak, while the total win count is kept.
				BullseyeApplication.getSharedPrefs().edit().putInt("ConsecutiveStarPrizeWins", 0).commit();

				String text = "Oh dear, you didn't reach the score. Here's what you could have won...";

				if (app.gameState.isOnlineGame)
				{
					// Online, when the thrower is the opponent, the message names them instead of
					// saying "you".
					if ((app.gameState.isPlayer2 && app.gameState.currentPlayer == 0) ||
							(!app.gameState.isPlayer2 && app.gameState.currentPlayer == 1))
					{
						String name;
						if (app.gameState.currentPlayer == 0)
							name = app.gameState.player1Name;
						else
							name = app.gameState.player2Name;

						text = String.format("%s didn't reach the score. Here's what they could have won...", name);
					}
				}

				showEndOfRound(text, false);
			}

			// Both outcomes show the drawn prize's image.
			ImageView prizeImage = (ImageView)findViewById(R.id.endOfRoundPrizeImage);
			prizeImage.setVisibility(View.VISIBLE);
			prizeImage.setImageResource(imageID);
		}
		else
			addDart();

		updateScoreDisplay();
	}

	@Override
	public void endOfRoundContinuePressed(View view)
	{
		super.endOfRoundContinuePressed(view);

		ImageView imageOverlay = (ImageView)findViewById(R.id.endOfRoundImageOverlay);
		imageOverlay.setImageResource(0);

		roundComplete = true;

		ImageView prizeImage = (ImageView)findViewById(R.id.endOfRoundPrizeImage);
		prizeImage.setVisibility(View.GONE);
		prizeImage.setImageResource(0);

		BullseyeApplication app = BullseyeApplication.g_App;
		List<String> prizes;

		if (app.gameState.currentPlayer == 0)
			prizes = app.gameState.player1Prizes;
		else
			prizes = app.gameState.player2Prizes;

		int score;

		if (app.gameState.currentPlayer == 0)
			score = app.gameState.player1Score;
		else
			score = app.gameState.player2Score;

		// After a win, the first press shows the summary and sets shownEndOfRound. The second
		// press falls to the else branch and shows game over.
		if (app.gameState.round4Score >= k_Round4WinScore && !shownEndOfRound)
		{
			shownEndOfRound = true;

			String congrats = String.format("Well done! You have %d points", score);

			// Each prize is joined with ", " and the last with " and ". For prizes [A CAR, A
			// SCOOTER] this gives "..., A CAR and A SCOOTER", and for one prize "... points and A
			// CAR".
			for (int i = 0; i < prizes.size(); i++)
			{
				if (i == prizes.size() - 1)
					congrats += " and ";
				else
					congrats += ", ";

				congrats += prizes.get(i);
			}

			showEndOfRound(congrats, false);
		}
		else
		{
			boolean didWin = false;
			if (app.gameState.round4Score >= k_Round4WinScore)
				didWin = true;

			String gambler;
			String nonGambler;
			int gamblerScore;
			int nonGamblerScore;

			int id;

			if (app.gameState.numPlayers == 2)
			{
				if (app.gameState.currentPlayer == 0)
				{
					gambler = app.gameState.player1Name;
					nonGambler = app.gameState.player2Name;
					gamblerScore = app.gameState.player1Score;
					nonGamblerScore = app.gameState.player2Score;
				}
				else
				{
					gambler = app.gameState.player2Name;
					nonGambler = app.gameState.player1Name;
					gamblerScore = app.gameState.player2Score;
					nonGamblerScore = app.gameState.player1Score;
				}

				// The string resource is chosen by mode (online, pass-and-play or one player), by
				// choseGamble, by win or loss, and for non-gamble wins by comparing the two
				// players' scores.
				if (app.gameState.isOnlineGame)
				{
					if (app.gameState.choseGamble)
					{
						if (didWin)
							id = R.string.round4_end_online_playergambles_wins_player1;
						else
							id = R.string.round4_end_online_playergambles_loses_player1;
					}
					else
					{
						// The player who threw sits on this device, so the _player2 variants are
						// used. Otherwise the _player1 variants are used.
						if ((app.gameState.currentPlayer == 0 && !app.gameState.isPlayer2) ||
								(app.gameState.currentPlayer == 1 && app.gameState.isPlayer2))
						{
							if (didWin)
							{
								if (gamblerScore > nonGamblerScore)
									id = R.string.round4_end_online_playernogamble_wins_player2;
								else if (gamblerScore < nonGamblerScore)
									id = R.string.round4_end_online_playernogamble_winsbehind_player2;
								else
									id = R.string.round4_end_online_playernogamble_tie_player2;
							}
							else
								id = R.string.round4_end_online_playernogamble_loses_player2;
						}
						else
						{
							if (didWin)
							{
								if (gamblerScore > nonGamblerScore)
									id = R.string.round4_end_online_playernogamble_wins_player1;
								else if (gamblerScore < nonGamblerScore)
									id = R.string.round4_end_online_playernogamble_winsbehind_player1;
								else
									id = R.string.round4_end_online_playernogamble_tie_player1;
							}
							else
								id = R.string.round4_end_online_playernogamble_loses_player1;
						}
					}
				}
				else
				{
					if (app.gameState.choseGamble)
					{
						if (didWin)
							id = R.string.round4_end_passplay_gamble_wins;
						else
							id = R.string.round4_end_passplay_gamble_loses;
					}
					else
					{
						if (didWin)
						{
							if (gamblerScore > nonGamblerScore)
								id = R.string.round4_end_passplay_nogamble_wins_player2;
							else if (gamblerScore < nonGamblerScore)
								id = R.string.round4_end_passplay_nogamble_winsbehind_player2;
							else
								id = R.string.round4_end_passplay_nogamble_tie;
						}
						else
							id = R.string.round4_end_passplay_nogamble_loses_player2;
					}
				}
			}
			else
			{
				if (didWin)
					id = R.string.round4_end_win;
				else
				{
					id = R.string.round4_end_lose;
					app.unlockAchievement(R.string.BE_ACH_07);
				}

				// With one player, both name slots and both scores refer to player 1, so the
				// format arguments below stay valid.
				gambler = app.gameState.player1Name;
				nonGambler = app.gameState.player1Name;
				gamblerScore = app.gameState.player1Score;
				nonGamblerScore = gamblerScore;
			}

			int shownScore;

			// A win shows the thrower's score and a loss shows the other player's score.
			if (didWin)
				shownScore = gamblerScore;
			else
			{
				shownScore = nonGamblerScore;
			}

			String fmt = getResources().getString(id);
			// Every string resource gets the same five arguments: the two names, a score, the
			// prize count, and "prize" or "prizes" to match that count.
			String s = String.format(fmt, gambler, nonGambler, shownScore, prizes.size(), prizes.size() == 1 ? "prize" : "prizes");

			showGameOver(s, didWin);
		}
	}
}
