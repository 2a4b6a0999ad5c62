/*
 * Horizontal scroll view that snaps the item nearest its centre into the middle. onScrollChanged
 * records the offset, finds the tagged child nearest the centre and reports it to the listener.
 * After a finger lift or cancel, or when a fling slows to under 2 px per change, snapToView
 * computes a target and posts a smooth scroll 300 ms later. A new touch down or fling cancels any
 * pending snap. The single child must be a ViewGroup.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class MoreGamesScroller extends HorizontalScrollView {

	Runnable snap;
	Handler handler;
	boolean isFlinging;
	int snapPosition;
	final long k_SnapDelay = 300;
	OnScrollListener scrollListener;
	int currentXOffset = 0;

	public interface OnScrollListener {
		public void onScroll(View currentItem);
	}

	public MoreGamesScroller(Context context) {
		super(context);

		setupHandler();
	}

	public MoreGamesScroller(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupHandler();
	}

	public MoreGamesScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupHandler();
	}

	void setupHandler() {
		// Clearing isFlinging first stops the scroll changes caused by this smooth scroll from
		// triggering another snap.
		snap = new Runnable() {
			public void run() {
				isFlinging = false;
				smoothScrollTo(snapPosition, 0);
			}
		};

		handler = new Handler();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * Marks the fling so onScrollChanged can snap once the motion slows down.
	 */
	public void fling(int velocityX) {
		super.fling(velocityX);

		isFlinging = true;
		handler.removeCallbacks(snap);
	}

	View findViewBeingShown() {
		// Starting at the view width means only children whose centre lies within one width of the
		// viewport centre can be chosen; null otherwise.
		int smallestDistance = getMeasuredWidth();
		View viewBeingShown = null;

		ViewGroup contents = (ViewGroup) getChildAt (0);

		for (int i = 0; i < contents.getChildCount(); i++) {
			View child = contents.getChildAt(i);

			if (child.getTag() == null)
				continue;

			// Example: offset 0, width 480, child left 140 and width 200 give centre 240 and
			// distance 0.
			int center = child.getLeft() + child.getMeasuredWidth()/ 2;
			center -= currentXOffset;

			int distance = Math.abs(getMeasuredWidth()/ 2 - center);

			if (distance < smallestDistance) {
				smallestDistance = distance;
				viewBeingShown = child;
			}
		}

		return viewBeingShown;
	}

	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		currentXOffset = x;

		View currentView = findViewBeingShown();

		// A change of under 2 px during a fling is treated as the fling ending.
		if (isFlinging && Math.abs(x - oldx) < 2) {
			handler.removeCallbacks(snap);

			if (currentView != null)
				snapToView(currentView);
		}

		if (scrollListener != null)
			scrollListener.onScroll(currentView);
	}

	public boolean onInterceptTouchEvent(MotionEvent event)	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isFlinging = false;
				handler.removeCallbacks(snap);
				break;
		}

		return super.onInterceptTouchEvent(event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(snap);

				View currentView = findViewBeingShown();

				if (currentView != null)
					snapToView(currentView);

				break;
			case MotionEvent.ACTION_DOWN:
				isFlinging = false;
				handler.removeCallbacks(snap);
				break;
		}

		return super.onTouchEvent(event);
	}
 
	void snapToView(View viewBeingShown) {
		// Example: child left 390, child width 200, view width 480 give 390 + 100 - 240 = 250.
		// Callers remove any pending snap before calling, so one snap is queued at a time.
		snapPosition = viewBeingShown.getLeft() + viewBeingShown.getMeasuredWidth()/ 2 - getMeasuredWidth()/ 2;
		handler.postDelayed(snap, k_SnapDelay);
	}
}
