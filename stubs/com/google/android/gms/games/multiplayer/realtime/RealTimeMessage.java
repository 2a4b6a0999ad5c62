// Stand-in for Google Play Games services' RealTimeMessage (not available here): the bytes of one message; a test may make one to act as the other device.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
	final byte[] mMessageData;

	public RealTimeMessage(byte[] messageData)
	{
		mMessageData = messageData;
	}

	public byte[] getMessageData()
	{
		return mMessageData;
	}
}
