/*
 * Menu screen that lets the player choose the local leaderboard, opened as
 * LocalLeaderboardActivity, or the online one shown through the inherited showOnlineLeaderboard.
 * Each button press plays the menu sound before navigating.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ChooseLeaderboardActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chooseleaderboard);

        Button onlineButton = (Button) findViewById(R.id.onlineLeaderboard);

        // mutate gives this button its own drawable state, so changing its background later does
        // not affect other views sharing the same drawable.
        onlineButton.setBackgroundDrawable(onlineButton.getBackground().mutate());

        updateButtons();
    }

    @Override
    protected void onlineStateUpdated() {
        super.onlineStateUpdated();
        updateButtons();
    }

    /**
     * Called on creation and on every online state change, but currently does nothing.
     */
    void updateButtons() {
    }

    public void localLeaderboardPressed(View view) {

        playButtonSound();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LocalLeaderboardActivity.class);
        startActivity(intent);
    }

    public void onlineLeaderboardPressed(View view) {
        playButtonSound();

        showOnlineLeaderboard();
    }
}
