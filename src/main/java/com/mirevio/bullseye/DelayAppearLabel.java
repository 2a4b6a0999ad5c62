/*
 * Label that types its text out one letter per timer tick after a number of silent ticks. A
 * java.util.Timer fires on its own thread and posts each tick to the view's thread, where
 * updateLetters advances a counter. Pausing stops the counter, revealAll jumps to the full text,
 * and detaching or finishing cancels the timer.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DelayAppearLabel extends TextView {

	//////////////////////////
	// METHODS
	//////////////////////////

	public DelayAppearLabel(Context context) {
		super(context);
	}

	public DelayAppearLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DelayAppearLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * After delay ticks have elapsed, shows text one more letter per tick, about 15 per second,
	 * until the whole string is shown. Calling it again cancels the old timer and starts over.
	 */
	void displayText(String text, int delay) {
		textToDisplay = text;
		counter = 0;

		if (timer != null) {
			timer.cancel();
		}
		// 15 letters a second
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// Timer tasks run on a background thread, so the update is posted to the view's
				// thread, where setText may be called.
				DelayAppearLabel.this.post(new Runnable() {
					@Override
					public void run() {
						DelayAppearLabel.this.updateLetters();
					}
				});
			}
		}, (long) (k_TimePerLetterDisplay * 1000), (long) (k_TimePerLetterDisplay * 1000));

		// Ticks are counted from the call, so the first letter appears on tick delay+1.
		this.delay = delay;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	void updateLetters() {
		// While paused, ticks leave the counter unchanged, so the delay and the typing both
		// stretch.
		if (!paused) {
			++counter;

			// With delay 3 and "GO", ticks 1 and 2 change nothing, tick 3 sets "", tick 4 shows
			// "G" and tick 5 shows "GO" and stops the timer.
			int numDisplays = counter - delay;

			if (numDisplays >= 0) {
				if (numDisplays >= textToDisplay.length()) {
					numDisplays = textToDisplay.length();

					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				}
				setText(textToDisplay.substring(0, numDisplays));
			}
		}
	}

	/**
	 * Stops typing and shows the whole string set by the last displayText call.
	 */
	public void revealAll() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		setText(textToDisplay);
	}

	public void setPaused(boolean paused_) {
		paused = paused_;
	}

	//////////////////////////
	// VARIABLES
	//////////////////////////

	public boolean paused;
	public Timer timer;
	public String textToDisplay;
	public int delay;
	public int counter;

	//////////////////////////
	// STATICS
	//////////////////////////

	public static final float k_TimePerLetterDisplay = 1.0f / 15.0f; // 15 letters a second

}
