// Stand-in for Google Play Games real-time multiplayer (not available here): a room holds the local player and the invitees (or the invitation's players) and connects at once; sent messages are kept as copies in sentMessages; callbacks come later on the main thread.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealTimeMultiplayer
{
	public interface ReliableMessageSentCallback
	{
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	// A copy of every message given to sendReliableMessage, in order, for a test to read or feed to the other side.
	public static final List<RealTimeMessage> sentMessages = new ArrayList<RealTimeMessage>();

	int mRoomCount;
	int mTokenCount;

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient c, int minPlayers, int maxPlayers)
	{
		if (!c.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS");
	}

	public Intent getWaitingRoomIntent(GoogleApiClient c, Room room, int minParticipantsToStart)
	{
		return new Intent("com.google.android.gms.games.SHOW_REALTIME_WAITING_ROOM").putExtra("room", room.getRoomId());
	}

	// The local player's participant id is "p_" + player id; so is each invitee's.
	Room openRoom(GoogleApiClient c, List<Participant> others)
	{
		String me = Games.Players.getCurrentPlayerId(c);
		ArrayList<Participant> participants = new ArrayList<Participant>();
		participants.add(new Participant("p_" + me, me, me));
		for (Participant p : others)
			if (!me.equals(p.getPlayerId()))
				participants.add(p);
		return new Room("room_" + (++mRoomCount), participants);
	}

	static void roomConnected(RoomConfig config, Room room)
	{
		config.mRoomStatusListener.onConnectedToRoom(room);
		config.mRoomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
	}

	public void create(GoogleApiClient c, final RoomConfig config)
	{
		ArrayList<Participant> invitees = new ArrayList<Participant>();
		for (String playerId : config.mInvitees)
			invitees.add(new Participant("p_" + playerId, playerId, playerId));
		final Room room = openRoom(c, invitees);
		post(() ->
		{
			config.mRoomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
			roomConnected(config, room);
		});
	}

	public void join(GoogleApiClient c, final RoomConfig config)
	{
		Invitation invitation = Invitation.find(config.mInvitationId);
		// An unknown invitation still gives a connected room holding only the local player; the
		// real join reports an error status.
		final Room room = openRoom(c, invitation != null ? invitation.getParticipants() : new ArrayList<Participant>());
		post(() ->
		{
			config.mRoomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
			roomConnected(config, room);
		});
	}

	public void leave(GoogleApiClient c, final RoomUpdateListener listener, final String roomId)
	{
		post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
	}

	public int sendReliableMessage(GoogleApiClient c, final ReliableMessageSentCallback callback, byte[] messageData, String roomId, final String recipientParticipantId)
	{
		sentMessages.add(new RealTimeMessage(Arrays.copyOf(messageData, messageData.length)));
		final int token = ++mTokenCount;
		if (callback != null)
			post(() -> callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId));
		return token;
	}
}
