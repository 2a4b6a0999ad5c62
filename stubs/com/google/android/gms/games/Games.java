// Stand-in for Google Play Games services (not available here): the Games screens are Intents naming what they would show; invitation listener, scores and achievements are kept in static fields a test can read.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final String EXTRA_PLAYER_IDS = "players";

	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

	public static final class Invitations
	{
		public static OnInvitationReceivedListener listener;

		public static void registerInvitationListener(GoogleApiClient c, OnInvitationReceivedListener l)
		{
			listener = l;
		}

		public static void unregisterInvitationListener(GoogleApiClient c)
		{
			listener = null;
		}

		public static Intent getInvitationInboxIntent(GoogleApiClient c)
		{
			return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
		}
	}

	public static final class Leaderboards
	{
		// Best score submitted per leaderboard id.
		public static final Map<String, Long> scores = new HashMap<String, Long>();

		public static Intent getLeaderboardIntent(GoogleApiClient c, String leaderboardId)
		{
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		}

		/**
		 * Only the best score per leaderboard is kept, in memory; Play Games sends scores to its
		 * server.
		 */
		public static void submitScore(GoogleApiClient c, String leaderboardId, long score)
		{
			scores.merge(leaderboardId, score, Math::max);
		}
	}

	public static final class Achievements
	{
		public static final Set<String> unlocked = new HashSet<String>();

		public static Intent getAchievementsIntent(GoogleApiClient c)
		{
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static void unlock(GoogleApiClient c, String achievementId)
		{
			unlocked.add(achievementId);
		}
	}

	public static final class Players
	{
		// The one player signed in on this device.
		public static final String LOCAL_PLAYER_ID = "local_player";

		/**
		 * Returns the same fixed id whatever the client, where Play Games gives the signed-in
		 * player's own id.
		 */
		public static String getCurrentPlayerId(GoogleApiClient c)
		{
			return LOCAL_PLAYER_ID;
		}
	}
}
