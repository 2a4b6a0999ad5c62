/*
 * Runs the app-wide online layer: it holds the Google Play games client, a real-time multiplayer
 * room or a Bluetooth link, and moves serialized Packet objects across whichever one is active.
 * Outgoing packets go through Java serialization. They are then either split into numbered room
 * messages or written to the socket behind a four-byte length. Incoming data is reordered and
 * reassembled into whole byte arrays, deserialized through a class filter, and queued until the
 * registered OnlineDelegate accepts it. Room callbacks, connection failures and Bluetooth loss all
 * end in onGameCancelled, which clears the shared transfer state and may return to the main menu.
 */
package com.mirevio.bullseye;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.Plus;
import com.mirevio.bullseye.packets.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as listener for every connection, room, message and send callback, so all of
 * them share the same reassembly fields. The room and Bluetooth paths never run at once: isOnline
 * treats either one as being online.
 */
public class OnlineApplication extends Application implements GoogleApiClient.ConnectionCallbacks, 
																GoogleApiClient.OnConnectionFailedListener, 
																RoomUpdateListener, 
																RealTimeMessageReceivedListener, 
																RoomStatusUpdateListener, 
																RealTimeMultiplayer.ReliableMessageSentCallback
{
	/**
	 * Receives reassembled packets from processReceivedPackets.
	 */
	public static interface OnlineDelegate
	{
		/**
		 * Returning false stops delivery and leaves this packet at the head of the queue, to be
		 * offered again on the next call.
		 */
		boolean receivePacket(Packet p);
	}
	
    protected GoogleApiClient m_GoogleClient;

    /**
     * Message codes that the Bluetooth reader thread posts and that mBluetoothHandler matches.
     */
    final int k_BluetoothDataReceived = -2130677753;
    final int k_BluetoothDisconnected = -2130677752;
    
    /**
     * Starts true and can only be turned off, by disableAutoSignIn; nothing in this class reads it
     * except autoSignInEnabled.
     */
    boolean m_AutoSignInEnabled = true;
    
    /**
     * Set while a Play services resolution screen is open, so a repeated failure does not start a
     * second one; connectionIntentFinished clears it.
     */
    boolean m_ConnectionIntentInProgress;
    
    /**
     * Non-null while in a room; onGameCancelled and exitOnline use it to leave the room.
     */
    protected String m_RoomID;
    List<Participant> m_Participants;
    /**
     * Set in onConnectedToRoom; sendPacket skips this participant so it never sends to itself.
     */
    String m_LocalParticipantID;
    
    /**
     * Buffer for the packet being reassembled, sized from its length header; null means the next
     * data must be a header.
     */
    byte[] m_CurrentPacketData;
    int m_CurrentPacketReceiveCount;
    /**
     * Next sequence number stamped on an outgoing room message; the header and every chunk each
     * take one.
     */
    int m_PacketIDCounter;
    /**
     * Sequence number of the next room message the receiver will process; anything else waits in
     * m_ReceivedPacketParts.
     */
    int m_NextExpectedPacket;
    
    /**
     * Maps an Integer sequence number to the raw bytes of a room message that arrived ahead of its
     * turn.
     */
    Map m_ReceivedPacketParts;
    /**
     * Deserialized packets waiting for a delegate, oldest first.
     */
    List m_ReceivedPackets;
    
    Handler mBluetoothHandler;
    BluetoothThread mBluetoothThread;
    /**
     * Bytes read from the socket but not yet consumed as a length prefix or packet body.
     */
    List<Byte> m_BluetoothBytesReceived;
    
    OnlineDelegate m_OnlineDelegate;
    
    String getRoomID()
    {
    	return m_RoomID;
    }
    
    public GoogleApiClient getGoogleClient()
    {
    	return m_GoogleClient;
    }
    
    /**
     * Setting a delegate at once drains any packets that arrived while none was set.
     */
    public void setOnlineDelegate(OnlineDelegate d)
    {
    	m_OnlineDelegate = d;
    	if (m_OnlineDelegate != null)
    		processReceivedPackets();
    }
    
    private OnlineServiceActivity m_CurrentOnlineActivity;
    
    public void setOnlineActivity(OnlineServiceActivity a)
    {
    	m_CurrentOnlineActivity = a;
    }
    
    /**
     * Clears only if the caller is still the registered activity, so a finishing screen cannot
     * unregister its replacement.
     */
    public void clearOnlineActivity(OnlineServiceActivity a)
    {
    	if (m_CurrentOnlineActivity == a)
    		m_CurrentOnlineActivity = null;
    }

	public void onCreate()
	{
		super.onCreate();
		
		// Builds the client with Plus and Games APIs and their scopes; connecting is left to
		// callers.
		m_GoogleClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_LOGIN)
        .addApi(Games.API)
        .addScope(Games.SCOPE_GAMES)
        .build();
		
		// A Handler built without a Looper binds to the thread running onCreate, the main thread,
		// so socket data and disconnects are handled on the UI thread rather than the reader
		// thread.
		mBluetoothHandler = new Handler()
		{
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                
                // A game cancel or exit drops the thread, whose messages may still be queued
                if (mBluetoothThread == null)
                	return;
                
                if(msg.what == k_BluetoothDataReceived)
                {
	                // arg1 carries the byte count from the read and obj carries a copy of just
	                // those bytes.
	                int bytesReceived = msg.arg1;
	                byte[] buffer = (byte[])msg.obj;
	                bluetoothBytesReceived(buffer, bytesReceived);
                }
                else if (msg.what == k_BluetoothDisconnected)
                {
                    onGameCancelled("The connection was lost");
                }
            }
		};
	}
	
	public boolean autoSignInEnabled()
	{
		return m_AutoSignInEnabled;
	}
	
	public void disableAutoSignIn()
	{
		m_AutoSignInEnabled = false;
	}
    
    /**
     * A connection hint can carry an invitation the user accepted from a notification. In that
     * case the player joins that room directly and the screen is kept on. The current activity is
     * then registered as the invitation listener.
     */
    public void onConnected(Bundle connectionHint) 
    {
        Log.d(getPackageName(), "Connected OK");
        
        if (m_CurrentOnlineActivity != null)
        	m_CurrentOnlineActivity.onlineStateUpdated();
        
        if (connectionHint != null) 
        {
            Invitation inv = connectionHint.getParcelable("invitation");

            if (inv != null) 
            {
                RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
                roomConfigBuilder.setInvitationIdToAccept(inv.getInvitationId());
                // The room result arrives later through onJoinedRoom.
                Games.RealTimeMultiplayer.join(m_GoogleClient, roomConfigBuilder.build());
                if (m_CurrentOnlineActivity != null)
                	m_CurrentOnlineActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
            }
        }
        
        if (m_CurrentOnlineActivity != null)
        	Games.Invitations.registerInvitationListener(m_GoogleClient, m_CurrentOnlineActivity);
    }

    public void onConnectionSuspended(int cause) 
    {
        Log.d(getPackageName(), "Connection suspended");
        
        // Reconnects at once; the activity is told either way so it can show the current state.
        m_GoogleClient.connect();
        
        if (m_CurrentOnlineActivity != null)
        	m_CurrentOnlineActivity.onlineStateUpdated();
    }

    public void onConnectionFailed(ConnectionResult connectionResult)
    {
	    // A non-null resolution means the user can fix the failure through a Play services screen,
	    // such as sign-in.
	    PendingIntent errorIntent = connectionResult.getResolution();
	    boolean resolutionAttempted = false;
 	    if (errorIntent != null && !m_ConnectionIntentInProgress) 
 	    {
 	       try 
 	        {
 	        	if (m_CurrentOnlineActivity != null)
 	        	{
 	        		m_ConnectionIntentInProgress = true;
 		            // The result comes back to the activity under k_GooglePlayResolution; the flag
 		            // stays set until connectionIntentFinished is called.
 		            connectionResult.startResolutionForResult(m_CurrentOnlineActivity, OnlineServiceActivity.k_GooglePlayResolution);
 		            resolutionAttempted = true;
 	        	}
 	            
 	        } 
 	        catch (Exception e) 
 	        {
 	        	e.printStackTrace();
 	        	m_ConnectionIntentInProgress = false;
 	        }
 	    }
    	Log.d(getPackageName(), "Error connecting: " + connectionResult.toString());

 	    // With no resolution started, because there is none, one is already open, there is no
 	    // activity, or starting it threw, the client is disconnected so it does not keep retrying.
 	    if (!resolutionAttempted){
 	    	getGoogleClient().disconnect();
 	    }
    	
        if (m_CurrentOnlineActivity != null)
        	m_CurrentOnlineActivity.onlineStateUpdated();
	}
    
    public void connectionIntentFinished()
    {
	    m_ConnectionIntentInProgress = false;
    }
    
    public boolean connectionIntentInProgress()
    {
	    return m_ConnectionIntentInProgress;
    }

    // Google Multiplayer API code
	// Create a RoomConfig.Builder for a room
	RoomConfig.Builder makeBasicRoomConfigBuilder() 
	{
	    // Every room created or joined through this builder routes its messages and status changes
	    // back to this object.
	    return RoomConfig.builder(this)
	            .setMessageReceivedListener(this)
	            .setRoomStatusUpdateListener(this);
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) 
	{
		// The room is recorded before the status check so that onGameCancelled can leave it even
		// when creation failed.
		updateRoom(room);
	    Log.d(getPackageName(), "onRoomCreated: " + statusCode);
	    
	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	    	if (m_CurrentOnlineActivity != null)
	    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        onGameCancelled("There was an error creating the room. Please try again.");
	        return;
	    }
	    
	    // Starts both sequence counters and the reassembly state fresh for the new room, and drops
	    // any queued packets from an earlier game.
	    m_ReceivedPackets = new ArrayList<Packet>();
	    m_ReceivedPacketParts = new HashMap();
	    m_PacketIDCounter = 0;
	    m_NextExpectedPacket = 0;
        m_CurrentPacketData = null;
        m_CurrentPacketReceiveCount = 0;
	    
	    if (m_CurrentOnlineActivity != null)
	    {
		    // get waiting room intent
		    Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(m_GoogleClient, room, Integer.MAX_VALUE);
		    m_CurrentOnlineActivity.startActivityForResult(i, OnlineServiceActivity.k_GooglePlayWaiting);
	    }
	}
	
	public void onJoinedRoom(int statusCode, Room room) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onJoinedRoom: " + statusCode);

	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	    	if (m_CurrentOnlineActivity != null)
	    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	
	    	onGameCancelled("There was an error joining the room. Please try again.");
	        return;
	    }
	    
	    // Same reset as in onRoomCreated; a joining player also starts counting from zero,
	    // matching the sender's first message.
	    m_ReceivedPackets = new ArrayList<Packet>();
	    m_ReceivedPacketParts = new HashMap();
	    m_PacketIDCounter = 0;
	    m_NextExpectedPacket = 0;
        m_CurrentPacketData = null;
        m_CurrentPacketReceiveCount = 0;
	    
	    if (m_CurrentOnlineActivity != null)
	    {
		    // get waiting room intent
		    Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(m_GoogleClient, room, Integer.MAX_VALUE);
		    m_CurrentOnlineActivity.startActivityForResult(i, OnlineServiceActivity.k_GooglePlayWaiting);
	    }
	}
	
	public void onLeftRoom(int statusCode, String roomId) 
	{
	    Log.d(getPackageName(), "onLeftRoom: " + statusCode);
	    // we have left the room.
	}

	/**
	 * Only failure is handled here; on success the waiting room already open reports completion to
	 * the activity.
	 */
	public void onRoomConnected(int statusCode, Room room) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onRoomConnected: " + statusCode);
	    
	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	    	if (m_CurrentOnlineActivity != null)
	    	{
	    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	}
	        onGameCancelled("There was an error connecting to the game. Please try again.");
	        return;
	    }
	}
	
	@Override
	public void onP2PConnected(String pId)
	{
		
	}
	
	@Override
	public void onP2PDisconnected(String pId)
	{
		
	}
	
	/**
	 * Peer connection changes only refresh the participant list; leaving, declining or
	 * disconnecting ends the game instead.
	 */
	public void onPeersConnected(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeersConnected: " + Arrays.toString(peers.toArray()));
	}

	public void onPeersDisconnected(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeersDisconnected: " + Arrays.toString(peers.toArray()));

    	if (m_CurrentOnlineActivity != null)
    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    onGameCancelled("The other player has left the game.");
	}
	
	public void onPeerJoined(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeerJoind: " + Arrays.toString(peers.toArray()));
	}

	public void onPeerLeft(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeerLeft: " + Arrays.toString(peers.toArray()));

    	if (m_CurrentOnlineActivity != null)
    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
	    onGameCancelled("The other player has left the game.");
	}

	public void onPeerDeclined(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeerDeclined: " + Arrays.toString(peers.toArray()));
	    
    	if (m_CurrentOnlineActivity != null)
    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    onGameCancelled("The other player declined your invite.");
	}
	
	public void onRoomConnecting(Room room) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onRoomConnecting");
	}

	public void onRoomAutoMatching(Room room) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onRoomAutoMatching");
	}
	
	public void onPeerInvitedToRoom(Room room, List<String> peers) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onPeerInvitedToRoom: " + Arrays.toString(peers.toArray()));
	}
	
	@Override
	public void onConnectedToRoom(Room room) 
	{
	    // Maps the signed-in player ID to this room's participant ID, which is what sendPacket
	    // compares against.
	    m_LocalParticipantID = room.getParticipantId(Games.Players.getCurrentPlayerId(m_GoogleClient));

	    Log.d(getPackageName(), "onConnectedToRoom. Local participant: " + m_LocalParticipantID);

	    updateRoom(room);
	}

	@Override
	public void onDisconnectedFromRoom(Room room) 
	{
	    updateRoom(room);
	    Log.d(getPackageName(), "onDisconnectedFromRoom");

    	if (m_CurrentOnlineActivity != null)
    		m_CurrentOnlineActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // onGameCancelled already resets this state; the fields are cleared again here regardless
	    // of what the game state decides.
	    onGameCancelled("You have been disconnected from the game.");
	    
	    m_RoomID = null;
	    m_Participants = null;
	    m_LocalParticipantID = null;
	    m_CurrentPacketData = null;
	    m_CurrentPacketReceiveCount = 0;
	    m_NextExpectedPacket = 0;
	    m_PacketIDCounter = 0;
	    m_ReceivedPacketParts = null;

	}

	/**
	 * Called by nearly every room callback so m_RoomID and m_Participants track the latest room
	 * snapshot.
	 */
	void updateRoom(Room room) 
	{
	    m_RoomID = room.getRoomId();
	    m_Participants = room.getParticipants();
	}
	

	/**
	 * Ends the online session from any cause. It leaves the room, closes the Bluetooth socket and
	 * resets the transfer state. Packets still in m_ReceivedPackets are kept. The menu is shown
	 * only when there is no game state, or when the game state asks to quit on online errors.
	 */
	public void onGameCancelled(String optionalError)
	{
		if (optionalError != null)
			Log.d(getPackageName(), "onGameCancelled: " + optionalError);
		else
			Log.d(getPackageName(), "onGameCancelled");
		
		if (m_RoomID != null)
		{
			Games.RealTimeMultiplayer.leave(m_GoogleClient, this, m_RoomID);
		}
		
		if(mBluetoothThread != null )
		{
			// Closing the socket makes the reader's blocked read throw, so run posts a disconnect
			// message; clearing the field below makes the handler ignore it.
			mBluetoothThread.cancel();
			mBluetoothThread = null;
			m_BluetoothBytesReceived = null;
		}
		
	    m_RoomID = null;
	    m_Participants = null;
	    m_CurrentPacketData = null;
	    m_CurrentPacketReceiveCount = 0;
	    m_NextExpectedPacket = 0;
	    m_PacketIDCounter = 0;
	    m_LocalParticipantID = null;
	    m_ReceivedPacketParts = null;
		
		BullseyeApplication appDelegate = BullseyeApplication.g_App;
		if (appDelegate.gameState == null || appDelegate.gameState.shouldQuitOnOnlineError == true)
		{
	        // Go back to the main menu
	        Intent intent = new Intent();
	        // CLEAR_TOP removes screens above an existing main menu instead of stacking a new one.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.setClass(getApplicationContext(), MainMenuActivity.class);
	        
	        if (optionalError != null)
	        	intent.putExtra("MultiplayerErrror", optionalError);
	
	        // With no online screen open, as while a round movie plays, the application opens the menu
	        if (m_CurrentOnlineActivity == null)
	        {
	        	// Starting an activity from the application context rather than an activity
	        	// requires NEW_TASK.
	        	startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        	return;
	        }
	        
	        m_CurrentOnlineActivity.startActivity(intent);
	        
	        m_CurrentOnlineActivity.finish();
		}
	
	}
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) 
	{
		try
		{
			byte[] data = realTimeMessage.getMessageData();

			Log.d(getPackageName(), "onRealTimeMessageReceived: " + data.length + " bytes");

		    // Every room message starts with a four-byte big-endian sequence number. A message
		    // shorter than that throws, as does one arriving after onGameCancelled has cleared
		    // m_ReceivedPacketParts; the catch then drops it.
		    ByteBuffer msgBuf = ByteBuffer.wrap(data);
	    	int packetNumber = msgBuf.getInt();
	    	
	    	if (packetNumber == m_NextExpectedPacket)
	    	{
	    		processReceivedPart(data);
	    	}
	    	else
	    	{
	    		Log.d(getPackageName(), String.format("Packet %d received out of order", packetNumber));
	    		// A duplicate number overwrites the earlier stored copy.
	    		m_ReceivedPacketParts.put(new Integer(packetNumber), data);
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles messages strictly in sequence order and runs one step of a small state machine. With
	 * no packet in progress the message must be an eight-byte header of sequence number and body
	 * size. Otherwise its bytes after the first four are appended to the body. Each call advances
	 * m_NextExpectedPacket by one even when the message was rejected, so one bad message does not
	 * stall the stream.
	 */
	void processReceivedPart(byte[] data)
	{
	    if (m_CurrentPacketData == null)
	    {
	    	// A non-header-sized message here is logged and skipped; reassembly stays idle until a
	    	// valid header arrives.
	    	if (data.length != 8)
	    	{
	    		Log.d(getPackageName(), "Error! 8 bytes expected for packet size, got " + data.length);
	    	}
	    	else
	    	{
	    		ByteBuffer buf = ByteBuffer.wrap(data);
	    		// Skips the sequence number, which the caller has already checked.
	    		buf.getInt();
	    		int packetSize = buf.getInt();
	    		
	    		if (packetSize < 0)
	    		{
	    			Log.d(getPackageName(), "Error! Invalid packet size " + packetSize);
	    		}
	    		else
	    		{
	    			m_CurrentPacketData = new byte[packetSize];
	    			m_CurrentPacketReceiveCount = 0;
	    		}
	    	}
	    }
	    else
	    {
	    	int partSize = data.length - 4;
	    	// Example: a 3000-byte packet with 2792 bytes received leaves room for 208, so a
	    	// 1396-byte chunk is rejected and the partial packet discarded.
	    	if (partSize < 0 || partSize > m_CurrentPacketData.length - m_CurrentPacketReceiveCount)
	    	{
	    		Log.d(getPackageName(), "Error! Received data of " + partSize + " bytes exceeds packet size");
	    		m_CurrentPacketData = null;
	    		m_CurrentPacketReceiveCount = 0;
	    	}
	    	else
	    	{
		    	Log.d(getPackageName(), "Received data of " + partSize + " bytes");
		    	for (int i = 0; i < partSize; i++)
		    	{
		    		m_CurrentPacketData[m_CurrentPacketReceiveCount + i] = data[i + 4];
		    	}
		    	
		    	m_CurrentPacketReceiveCount += partSize;
		    	
		    	if (m_CurrentPacketReceiveCount == m_CurrentPacketData.length)
		    	{
		    		Log.d(getPackageName(), "Full packet received");
		    		
			    	try
			    	{
					    Packet receivedPacket = readPacket(m_CurrentPacketData);
					    
					    // The packet is queued before delivery so ordering is kept if the delegate
					    // refuses it or none is set.
					    m_ReceivedPackets.add(receivedPacket);
					    
					    Log.d(getPackageName(), "Packet received: " + receivedPacket.getClass().getSimpleName());
					    
					    m_CurrentPacketData = null;
					    m_CurrentPacketReceiveCount = 0;
		
					    processReceivedPackets();
					} 
			    	catch (Exception e) 
			    	{
						e.printStackTrace();
						m_CurrentPacketData = null;
						m_CurrentPacketReceiveCount = 0;
					}
		    	}
		    	else
		    	{
		    		Log.d(getPackageName(), "Still " + (m_CurrentPacketData.length - m_CurrentPacketReceiveCount) + " bytes remaining");
		    	}
	    	}
	    }
	    
	    // Check if the next packet is ready, and if so process it as well
	    m_NextExpectedPacket++;
	    Integer packetNumObj = new Integer(m_NextExpectedPacket);
	    // Recursion drains a run of buffered parts: if parts 5 and 6 were stored while 4 was
	    // awaited, processing 4 pulls in 5, which pulls in 6.
	    if (m_ReceivedPacketParts.containsKey(packetNumObj))
	    {
	    	byte[] nextPart = (byte[])m_ReceivedPacketParts.get(packetNumObj);
	    	m_ReceivedPacketParts.remove(packetNumObj);
	    	processReceivedPart(nextPart);
	    }
	}
	
	/**
	 * Deserializes a complete packet body. Each class named in the stream must pass
	 * isPacketContentClass, and proxy classes are refused outright, so the stream can only build
	 * objects from the allowed packages. The result is cast to Packet, so another allowed type at
	 * the top level throws ClassCastException.
	 */
	private Packet readPacket(byte[] data) throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				Class<?> c = super.resolveClass(desc);
				if (!isPacketContentClass(c))
					throw new InvalidClassException(desc.getName(), "Unexpected class in packet");
				return c;
			}
			
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in packet");
			}
		};
		try
		{
			return (Packet)ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}
	
	/**
	 * Arrays are judged by their element type and primitives always pass. For example,
	 * "[Ljava.lang.String;" unwraps to String, package "java.lang", and is allowed.
	 * "java.util.concurrent.Foo" has package "java.util.concurrent" and fails, because only
	 * java.lang and java.util match exactly. Any class whose name begins with this class's package
	 * plus a dot passes, which covers subpackages such as packets.
	 */
	private static boolean isPacketContentClass(Class<?> c)
	{
		while (c.isArray())
			c = c.getComponentType();
		if (c.isPrimitive())
			return true;
		String name = c.getName();
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		String appName = OnlineApplication.class.getName();
		// Keeps the trailing dot so a package that only shares the prefix text, without a dot
		// after it, does not match.
		String appPrefix = appName.substring(0, appName.lastIndexOf('.') + 1);
		return name.startsWith(appPrefix) || pkg.equals("java.lang") || pkg.equals("java.util");
	}
	
	/**
	 * Serializes once and then frames the bytes for the active link. Bluetooth sends a four-byte
	 * length followed by the raw body. A room gets an eight-byte header, then chunks of at most
	 * 1396 body bytes, each behind its own four-byte sequence number, sent reliably to every
	 * participant but the local one. Errors are printed and the packet is not retried.
	 */
	public void sendPacket(Packet packet)
	{
		try
		{
			Log.d(getPackageName(), "Sending packet: " + packet.getClass().getSimpleName());
				
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(packet);
			byte[] buffer = bos.toByteArray();
			oos.close();
			
			if (mBluetoothThread != null)
			{
				Log.d(getPackageName(), "Sending object size " + buffer.length);
				// Big-endian, matching the ByteBuffer.getInt in bluetoothBytesReceived.
				byte[] sizeBuffer = ByteBuffer.allocate(4).putInt(buffer.length).array();
				mBluetoothThread.write(sizeBuffer);
				mBluetoothThread.write(buffer);
			}
			else
			{
                // Real-time multiplayer room: send to every other participant
				if (m_Participants != null)
				{
					for (Participant part : m_Participants)
					{
						if (part.getParticipantId().equals(m_LocalParticipantID))
							continue;
						
						Log.d(getPackageName(), "Sending object size " + buffer.length + " to participant " + part.getParticipantId());
						
						// The header takes one sequence number and states the body size. A
						// receiver with nothing in progress reads it as the start of a packet.
						byte[] sizeBuffer = ByteBuffer.allocate(8).putInt(m_PacketIDCounter++).putInt(buffer.length).array();
						int result = Games.RealTimeMultiplayer.sendReliableMessage(m_GoogleClient, this, sizeBuffer, m_RoomID, part.getParticipantId());
						
						Log.d(getPackageName(), "Send object size result: " + result);
						Log.d(getPackageName(), "Sending packet to " + part.getParticipantId());
						
						int remaining = buffer.length;
						int sent = 0;
						
						// 1400 bytes per message: four for the sequence number and 1396 for data.
						byte[] sendBuffer = new byte[1400];
						while (remaining > 0)
						{
							// Example: a 3000-byte body goes as the header, then chunks of 1396,
							// 1396 and 208 bytes, taking four sequence numbers in all.
							int amountSend = Math.min(remaining, 1396);
							ByteBuffer sendData = ByteBuffer.wrap(sendBuffer);
							sendData.putInt(m_PacketIDCounter++);
							
							for (int i = 0; i < amountSend; i++)
							{
								sendBuffer[i + 4] = buffer[sent + i];
							}
								
							// Are we on the last packet? We can minimize the send size!
							if (sendBuffer.length > (amountSend + 4))
								sendBuffer = Arrays.copyOf(sendBuffer, amountSend + 4);
							
							Log.d(getPackageName(), "Sending " + sendBuffer.length + " bytes");
							
							result = Games.RealTimeMultiplayer.sendReliableMessage(m_GoogleClient, this, sendBuffer, m_RoomID, part.getParticipantId());
							
							Log.d(getPackageName(), "Send packet result: " +  result);
							
							remaining -= amountSend;
							sent += amountSend;
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Delivery status of reliable messages is only logged; a failed send is not resent.
	 */
	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId)
	{
		Log.d(getPackageName(), "Message sent OK - Status: " + statusCode + " Token: " + tokenId);
	}

	// End Multiplayer API
	
	public void exitOnline(Activity activity)
	{
		Log.d(getPackageName(), "exitOnline called");
		
		if (m_RoomID != null)
		{
			// Leave the multiplayer room
			Games.RealTimeMultiplayer.leave(m_GoogleClient, this, m_RoomID);
			m_RoomID = null;
		}
		
		if(mBluetoothThread != null )
		{
			mBluetoothThread.cancel();
			mBluetoothThread = null;
			m_BluetoothBytesReceived = null;
		}
		
        // Go back to the main menu
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        
        activity.finish();
	}
	
	/**
	 * True while either transport is active; a room counts from the first room callback, before
	 * anyone has connected.
	 */
	public boolean isOnline()
	{
		return m_RoomID != null || mBluetoothThread != null;
	}
	
	/**
	 * Resets the same reassembly state the room path uses, then starts reading; sequence numbers
	 * are not used over Bluetooth.
	 */
	public void startBluetoothThread(BluetoothSocket socket)
	{
		m_ReceivedPackets = new ArrayList<Packet>();
	    m_ReceivedPacketParts = new HashMap();
	    m_PacketIDCounter = 0;
	    m_NextExpectedPacket = 0;
        m_CurrentPacketData = null;
        m_CurrentPacketReceiveCount = 0;
        
        m_BluetoothBytesReceived = new ArrayList<Byte>();
        
        mBluetoothThread = new BluetoothThread(socket);
        mBluetoothThread.start();
	}
	
    /**
     * Runs on the main thread through mBluetoothHandler. New bytes are appended to the pending
     * list, and the loop then alternates between reading a four-byte big-endian length and filling
     * the body. A complete body is deserialized, queued and delivered.
     */
    void bluetoothBytesReceived(byte[] data, int dataLen)
    {
    	Log.d(getPackageName(), "Received " + dataLen + " bytes");
    	
    	for (int i = 0; i < dataLen; i++)
    	{
    		m_BluetoothBytesReceived.add(data[i]);
    	}
    	
    	while (true)
    	{
            if (m_CurrentPacketData == null)
            {
            	// A length prefix split across reads waits here until all four bytes have arrived.
            	if (m_BluetoothBytesReceived.size() < 4)
            		break;
            	else
            	{
            		byte[] packetSizeBytes = new byte[4];

            		for (int i = 0; i < 4; i++)
		    		{
            			packetSizeBytes[i] = m_BluetoothBytesReceived.remove(0);
		    		}
            		
            		ByteBuffer buf = ByteBuffer.wrap(packetSizeBytes);
            		int packetSize = buf.getInt();
            		// A negative length is logged and its four bytes discarded; reading resumes
            		// with the next four bytes as a new length.
            		if (packetSize < 0)
            		{
            			Log.d(getPackageName(), "Error! Invalid packet size " + packetSize);
            		}
            		else
            		{
            			m_CurrentPacketData = new byte[packetSize];
            			m_CurrentPacketReceiveCount = 0;
            			
            			Log.d(getPackageName(), "Next packet size: " + packetSize + " bytes");
            		}
            	}
            }
            else
            {
            	while(true)
            	{
	            	// Copies only up to the packet's size, so bytes of the following packet stay
	            	// in the list for the next pass.
	            	if (m_BluetoothBytesReceived.size() > 0 && m_CurrentPacketReceiveCount < m_CurrentPacketData.length)
		    		{
		            	m_CurrentPacketData[m_CurrentPacketReceiveCount] = m_BluetoothBytesReceived.remove(0);
		            	m_CurrentPacketReceiveCount++;
	            	}
		            else
		            	break;
            	}
            	
		    	if (m_CurrentPacketReceiveCount == m_CurrentPacketData.length)
		    	{
		    		Log.d(getPackageName(), "Full packet received");
		    		
			    	try
			    	{
					    Packet receivedPacket = readPacket(m_CurrentPacketData);
					    
					    m_ReceivedPackets.add(receivedPacket);
					    
					    Log.d(getPackageName(), "Packet received: " + receivedPacket.getClass().getSimpleName());
					    
					    m_CurrentPacketData = null;
					    m_CurrentPacketReceiveCount = 0;
		
					    processReceivedPackets();
					} 
			    	catch (Exception e) 
			    	{
						e.printStackTrace();
						m_CurrentPacketData = null;
						m_CurrentPacketReceiveCount = 0;
					}
		    	}
		    	else
		    	{
		    		Log.d(getPackageName(), "Still " + (m_CurrentPacketData.length - m_CurrentPacketReceiveCount) + " bytes remaining");
		    	}
            }
    		
    		// The loop also stops with fewer than four bytes left, so a shorter remainder waits
    		// for the next read.
    		if (m_BluetoothBytesReceived.size() < 4)
    			break;
    	}
    }
    
    /**
     * Owns the socket streams. run blocks reading on its own thread, while write and cancel are
     * called from the main thread.
     */
    private class BluetoothThread extends Thread
    {
    	private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        
        public BluetoothThread(BluetoothSocket socket) 
        {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
 
        /**
         * Loops on the blocking read until it throws, typically when cancel closes the socket or
         * the link drops, and then posts one disconnect message.
         */
        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()
 
            try
            {
                while (true) {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // Send the obtained bytes to the UI thread
                    byte[] bufCopy = Arrays.copyOf(buffer, bytes);
                    
                    mBluetoothHandler.obtainMessage(k_BluetoothDataReceived, bytes, -1, bufCopy).sendToTarget();
                }
            } 
            catch (IOException e)
            {
                mBluetoothHandler.obtainMessage(k_BluetoothDisconnected).sendToTarget();
            }
        }
        
        public void write(byte[] bytes) 
        {
            try 
            {
                mmOutStream.write(bytes);
            } 
            catch (IOException e) 
            {
            	e.printStackTrace();
            }
        }
        
        /**
         * Closing the socket is what stops run; a close failure is ignored.
         */
        public void cancel()
        {
        	try 
        	{
        		mmSocket.close();
        	} 
        	catch (IOException e) { }
        }
    }
    
	public boolean isOnlineEnabled()
    {
		return true;
    }
    /**
     * Submits only while the client is connected; scores earned offline are not kept for later.
     */
    protected void saveOnlineScore(int score)
    {
    	if (getGoogleClient().isConnected())
        	Games.Leaderboards.submitScore(getGoogleClient(), getResources().getString(R.string.leaderboard_id), score);
    }
    
    
    public boolean unlockMascot(int questNum, ViewGroup alertOwner)
    {
    	return false;
    }
    
    /**
     * The argument is a string resource ID whose value is the achievement code; an empty value or
     * a disconnected client skips the unlock.
     */
    public void unlockAchievement(int achievementID)
	{
    	String achievementCode = getResources().getString(achievementID);
    	if (achievementCode != null && achievementCode.length() > 0)
			if (getGoogleClient().isConnected())
			{
    			Games.Achievements.unlock(getGoogleClient(), achievementCode);
			}
	}
    
    /**
     * Hands queued packets to the delegate in arrival order. It stops at the first one refused, so
     * later packets are never delivered ahead of it. With no delegate, everything stays queued.
     */
    void processReceivedPackets()
    {
    	if (m_OnlineDelegate != null && m_ReceivedPackets != null)
        {
            while (m_ReceivedPackets.size() > 0)
            {
            	Packet p = (Packet)m_ReceivedPackets.get(0);
            	if (m_OnlineDelegate.receivePacket(p) == false)
            		break;

                m_ReceivedPackets.remove(0);
            }
        }
    }
    
    /**
     * Calls unlockMascot with quest 3 first. It then opens the store app's page for this package
     * and falls back to the web store page when no app handles the market link.
     */
    public void launchRateApp(ViewGroup alertOwner)
    {
		unlockMascot(3, alertOwner );
		
    	Uri uri = Uri.parse("market://details?id=" + getPackageName());
    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	
    	try
    	{
    	    m_CurrentOnlineActivity.startActivity(goToMarket);
    	} 
    	catch (ActivityNotFoundException e) 
    	{
    	    m_CurrentOnlineActivity.startActivity(new Intent(Intent.ACTION_VIEW,
    	               Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    	}
    }


}
