/*
 * Shows the games list held by the application object as a horizontal row of square image buttons,
 * with the title of the item nearest the centre in a text view. A global-layout listener, added in
 * onResume and again by onMoreGamesUpdated, rebuilds the row once the scroller has a nonzero
 * measured height and then removes itself. Each button's tag is its index in the list, so the
 * scroller can report the nearest item to onScroll. While resumed, the activity registers itself
 * as the application's update receiver; onPause clears that and removes the layout listener.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;

public class MoreGamesActivity extends MenuActivity implements  MoreGamesScroller.OnScrollListener,
																BullseyeApplication.IMoreGamesUpdated {

	AQuery aQuery;
	List moreGames;
	ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moregames);

		aQuery= new AQuery(this);

		// Runs on every layout pass while registered; if the scroller still measures zero height
		// it leaves the row alone and stays registered for the next pass.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				updateGamesList();

				MoreGamesScroller scrollView = (MoreGamesScroller) findViewById(R.id.scrollView);

				scrollView.setOnScrollListener(MoreGamesActivity.this);

				// Button side equals the scroller height, so each button is square and fills the
				// strip.
				int buttonSize = scrollView.getMeasuredHeight();

				if (buttonSize != 0) {
					// Example: width 480 and height 200 give inset 140 and spacing 50; the 140 px
					// spacer puts the first button's centre at 140 + 100 = 240, the scroller's
					// middle.
					int inset = (scrollView.getMeasuredWidth() - buttonSize)/ 2;
					int spacing = buttonSize / 4;

					LinearLayout layout = (LinearLayout) findViewById(R.id.scrollViewContents);

					layout.removeAllViews();

					View spacerView = new View(getApplicationContext());
					spacerView.setLayoutParams(new LinearLayout.LayoutParams(inset, LinearLayout.LayoutParams.MATCH_PARENT));
					layout.addView(spacerView);

					for (int i = 0; i < moreGames.size(); i++) {
						ImageView imageView = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);

						// The last button gets no right margin so the trailing spacer can centre
						// it exactly.
						if (i < moreGames.size() - 1)
							layoutParams.rightMargin = spacing;

						imageView.setLayoutParams(layoutParams);

						// The index tag lets onScroll look up the game, and marks the view as an
						// item; spacers stay untagged and the scroller skips them.
						imageView.setTag(new Integer(i));

						layout.addView(imageView);

						Map<String,String> gameInfo = (Map<String,String>) moreGames.get(i);

						String imageName = gameInfo.get("Image Name");

						if (imageName != null && imageName.length() > 0) {
							// The image name is matched to a drawable resource of the same name
							// without the ".png" suffix.
							String resourceName = imageName.replace(".png", "");
							int resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());

							imageView.setImageResource(resourceId);
						}

						final String link = gameInfo.get("App URL");

						// Only games with a nonempty link are clickable; a click opens the link
						// through an ACTION_VIEW intent.
						if (link != null && link.length() > 0) {
							imageView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View clickedView) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
									startActivity(intent);
								}
							});
						}

						// No scroll event has happened yet, so the first game's title is shown
						// directly.
						if (i == 0)
							onScroll(imageView);
					}

					spacerView = new View(getApplicationContext());
					spacerView.setLayoutParams(new LinearLayout.LayoutParams(inset, LinearLayout.LayoutParams.MATCH_PARENT));
					layout.addView(spacerView);

					// Removing the listener here makes each registration produce one rebuild.
					findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
				}
			}
		};
	}

	/**
	 * Detaches the activity from the scroller so scroll changes no longer call back into it.
	 */
	protected void onDestroy() {
		super.onDestroy();

		MoreGamesScroller scrollView = (MoreGamesScroller) findViewById(R.id.scrollView);

		scrollView.setOnScrollListener(null);
		layoutListener = null;
	}

	protected void onResume() {
		super.onResume();

	   	BullseyeApplication.g_App.moreGamesUpdated = this;
	   	findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	protected void onPause() {
		super.onPause();

	   	BullseyeApplication.g_App.moreGamesUpdated = null;
	   	findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

	}

	/**
	 * nearestItem is null when no tagged child is near the centre; the tag is cast to Integer and
	 * used as the list index.
	 */
	public void onScroll(View nearestItem) {
		if (nearestItem != null && moreGames != null) {
			Map<String,String> gameInfo = (Map<String,String>) moreGames.get((Integer) nearestItem.getTag());
			String appTitle = gameInfo.get("App Title");

			TextView textView = (TextView) findViewById(R.id.gameName);

			textView.setText(appTitle);
		}
	}

	/**
	 * Takes the application's current list and shows the empty-list view when it has no entries.
	 */
	void updateGamesList() {
		moreGames = BullseyeApplication.g_App.moreGames;

		if (moreGames.size() == 0)
			findViewById(R.id.noGamesView).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.noGamesView).setVisibility(View.GONE);
	}

	/**
	 * Re-arms the layout listener and requests a layout so the row is rebuilt from the new list on
	 * the next pass.
	 */
	public void onMoreGamesUpdated() {
		findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		findViewById(R.id.root).requestLayout();
		findViewById(R.id.root).forceLayout();
	}


}
