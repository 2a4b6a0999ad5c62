/*
 * Plays one bundled video chosen by the "Movie" extra, then opens the screen that follows that
 * video and finishes. Completion, any touch and the back button all lead to goToNextScreen, with
 * playback and listeners stopped first so the move happens once. The intro also unlocks an
 * achievement when the game state has two players.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

public class MovieActivity extends TrackingActivity {

	MovieToPlay m_MovieToPlay;

	public enum MovieToPlay {
		Intro, GameIntroRound1, GameIntroRound2, GameIntroRound3, GameIntroRound4
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movieactivity);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The extra holds a MovieToPlay ordinal, defaulting to Intro when the key is absent; the
		// ordinal must be within values().
		int ordinal = extras.getInt("Movie", MovieToPlay.Intro.ordinal());
		MovieToPlay movie = MovieToPlay.values()[ordinal];
		m_MovieToPlay = movie;

		int videoResource = 0;

		switch (movie) {
			case Intro:
				videoResource = R.raw.intro;

				BullseyeApplication app = BullseyeApplication.g_App;

				if (app.gameState.numPlayers == 2)
					app.unlockAchievement(R.string.BE_ACH_12);

				break;
			case GameIntroRound1:
				videoResource = R.raw.round_1_intro;
				break;
			case GameIntroRound2:
				videoResource = R.raw.round_2_intro;
				break;
			case GameIntroRound3:
				videoResource = R.raw.round_3_intro;
				break;
			case GameIntroRound4:
				videoResource = R.raw.round_4_intro;
				break;
		}

		// Builds an android.resource URI from the package name and the raw resource id.
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + videoResource);
		videoView.setVideoURI(video);

		final MovieToPlay videoToPlay = movie;
		final VideoView videoView_ = videoView;

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing both listeners keeps a later touch from starting the next screen a
				// second time.
				videoView_.setOnCompletionListener(null);
				videoView_.setOnTouchListener(null);
				goToNextScreen(videoToPlay);
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch skips the video; returning false leaves the event unconsumed.
				videoView_.stopPlayback();
				videoView_.setOnCompletionListener(null);
				videoView_.setOnTouchListener(null);
				goToNextScreen(videoToPlay);
				return false;
			}
		});

		videoView.start();

		// Passing 0 for both animations shows the activity without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Maps each video to the activity that follows it; finish removes this activity from the back
	 * stack so back does not replay the video.
	 */
	private void goToNextScreen(MovieToPlay videoToPlay) {
		Intent intent = new Intent();

		switch (videoToPlay) {
			case Intro:
				intent.setClass(this, MainMenuActivity.class);
				break;
			case GameIntroRound1:
				intent.setClass(this, GameplayRound1Activity.class);
				break;
			case GameIntroRound2:
				intent.setClass(this, GameplayRound2Activity.class);
				break;
			case GameIntroRound3:
				intent.setClass(this, GameplayRound3Activity.class);
				break;
			case GameIntroRound4:
				intent.setClass(this, GameplayRound4Activity.class);
				break;
		}

		startActivity(intent);

		finish();
	}

	/**
	 * super is not called, so back skips the video and moves on to the same next screen instead of
	 * only closing.
	 */
	public void onBackPressed() {
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.stopPlayback();
		videoView.setOnCompletionListener(null);
		videoView.setOnTouchListener(null);

		goToNextScreen(m_MovieToPlay);
	}

}
