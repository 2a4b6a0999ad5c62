// Stand-in for Google Play Games services' Invitation (not available here): an id and its participants (inviter first); every invitation made is known by id, so joining it puts its participants in the room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Invitation implements Parcelable
{
	static final Map<String, Invitation> s_Known = new HashMap<String, Invitation>();

	public static Invitation find(String invitationId)
	{
		return s_Known.get(invitationId);
	}

	final String mInvitationId;
	final ArrayList<Participant> mParticipants;

	public Invitation(String invitationId, ArrayList<Participant> participants)
	{
		mInvitationId = invitationId;
		mParticipants = participants;
		s_Known.put(invitationId, this);
	}

	public String getInvitationId()
	{
		return mInvitationId;
	}

	public ArrayList<Participant> getParticipants()
	{
		return mParticipants;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the id is written; read back, an unknown id gives null.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mInvitationId);
	}

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>()
	{
		public Invitation createFromParcel(Parcel in)
		{
			return find(in.readString());
		}

		public Invitation[] newArray(int size)
		{
			return new Invitation[size];
		}
	};
}
