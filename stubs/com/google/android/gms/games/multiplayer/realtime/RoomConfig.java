// Stand-in for Google Play Games services' RoomConfig (not available here): the listeners, invitees, invitation and auto-match criteria of a room to create or join.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

/**
 * Unlike the Play Games class, this stub has no public getters for its listeners, invitation,
 * invitees or criteria.
 */
public final class RoomConfig
{
	final RoomUpdateListener mRoomUpdateListener;
	RoomStatusUpdateListener mRoomStatusListener;
	RealTimeMessageReceivedListener mMessageListener;
	String mInvitationId;
	final ArrayList<String> mInvitees = new ArrayList<String>();
	Bundle mAutoMatchCriteria;

	RoomConfig(RoomUpdateListener listener)
	{
		mRoomUpdateListener = listener;
	}

	public static Builder builder(RoomUpdateListener listener)
	{
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static final class Builder
	{
		final RoomConfig mConfig;

		Builder(RoomUpdateListener listener)
		{
			mConfig = new RoomConfig(listener);
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener)
		{
			mConfig.mMessageListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener)
		{
			mConfig.mRoomStatusListener = listener;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId)
		{
			mConfig.mInvitationId = invitationId;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds)
		{
			mConfig.mInvitees.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			mConfig.mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		/**
		 * Hands back the builder's own config, so setter calls made after build() still change it,
		 * unlike the Play Games builder.
		 */
		public RoomConfig build()
		{
			return mConfig;
		}
	}
}
