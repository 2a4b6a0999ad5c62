// Stand-in for Google Play Games services' room Participant (not available here): participant id, player id and display name.
package com.google.android.gms.games.multiplayer;

public class Participant
{
	final String mParticipantId;
	final String mPlayerId;
	final String mDisplayName;

	public Participant(String participantId, String playerId, String displayName)
	{
		mParticipantId = participantId;
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getParticipantId()
	{
		return mParticipantId;
	}

	public String getPlayerId()
	{
		return mPlayerId;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
}
