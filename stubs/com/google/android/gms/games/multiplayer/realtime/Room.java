// Stand-in for Google Play Games services' real-time Room (not available here): a room id and its participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room
{
	final String mRoomId;
	final ArrayList<Participant> mParticipants;

	public Room(String roomId, ArrayList<Participant> participants)
	{
		mRoomId = roomId;
		mParticipants = participants;
	}

	public String getRoomId()
	{
		return mRoomId;
	}

	public ArrayList<Participant> getParticipants()
	{
		return mParticipants;
	}

	public String getParticipantId(String playerId)
	{
		for (Participant p : mParticipants)
			if (playerId.equals(p.getPlayerId()))
				return p.getParticipantId();
		return null;
	}
}
