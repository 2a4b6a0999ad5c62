package com.mirevio.bullseye;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.plus.PlusShare;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class OnlineServiceActivity extends ShareActivity implements OnInvitationReceivedListener
{
	// Google services stuff

	protected String m_PendingInvitation;
	
	// This is the intent we get back from Google Play services following sign in error
	public static final int k_GooglePlayResolution = 9439507;
	// This is the intent we use to pick players or set up auto-match
	public static final int k_GooglePlaySelectPlayers = 9439508;
	// This is the intent we get back from waiting room for an online game.
	public static final int k_GooglePlayWaiting = 9439509;
	// This is the intent we get back from invitation inbox
	public static final int k_GooglePlayInvitationInbox = 9439510;
	// This is the intent we get back from leaderboards
	public static final int k_GooglePlayLeaderboards = 9439511;
	// This is the intent we get back from achievements
	public static final int k_GooglePlayAchievements = 9439512;
	// This is the intent for sharing over g+
	public static final int k_GooglePlayShare = 9439520;
	
	// bluetooth stuff
	
	private BluetoothReceiver mBluetoothReceiver;
    // Adapter holding the names of found devices
    ArrayAdapter mFoundBluetoothDeviceAdapter;
    // List for the objects the adapter holds
    List mFoundBluetoothDevices;
    // Bluetooth adapter
    BluetoothAdapter mBluetoothAdapter;
    // Whether we are currently discovering devices
    boolean mBluetoothIsDiscovering;
    // Connection thread for when you want to initiate a connection
    ConnectThread mBluetoothConnectThread;
    // Connection thread for when you want to let others connect as a client
    AcceptThread mBluetoothAcceptThread;
    
	public static final int k_BluetoothEnable = 229632;
	public static final int k_BluetoothDiscovery = 229633;
    
    boolean m_ConnectionInProgress;
    
	@Override
	protected void onStart()
	{
		super.onStart();

		// register ourselves for notifications
		OnlineApplication appDelegate = (OnlineApplication)getApplication();
		appDelegate.setOnlineActivity(this);
		
		// Connect only when not already connected or connecting, when auto sign-in is on, and when
		// no resolution screen is open, so a sign-in error does not loop back into another
		// connect.
		if (!getGoogleClient().isConnected()
				&& !getGoogleClient().isConnecting()
				&& appDelegate.autoSignInEnabled()
				&& !appDelegate.connectionIntentInProgress() )
		{
			getGoogleClient().connect();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	mBluetoothReceiver = new BluetoothReceiver(this);
        // Create an instance of the array adapter and list
    	mFoundBluetoothDeviceAdapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.bluetooth_device, R.id.foundDevice );
    	mFoundBluetoothDevices = new ArrayList();
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mBluetoothReceiver, filter);
	}
	
	@Override
	protected void onDestroy()
	{
		// Don't forget to unregister the ACTION_FOUND receiver.
	    unregisterReceiver(mBluetoothReceiver);
	    // Clearing the back reference lets the activity be collected even if the receiver object
	    // is still held elsewhere.
	    mBluetoothReceiver.activity = null;
	    mBluetoothReceiver = null;
		// stop listening, connecting and discovering once Bluetooth matchmaking has started
		if( mBluetoothAdapter != null )
			cancelBluetoothPressed(null);
		// stop any notification croutons
		Crouton.cancelAllCroutons();
		// stop receiving notifications
		OnlineApplication appDelegate = (OnlineApplication)getApplication();
		appDelegate.clearOnlineActivity( this );
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Unregistering needs a connected client; the catch keeps a disconnect racing this call
		// from crashing the pause.
		if (getGoogleClient().isConnected())
		{
			try
			{
				// when paused we should stop listening for invitations
				Games.Invitations.unregisterInvitationListener(getGoogleClient());
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is registered only while the activity is in the foreground and paired with
		// the unregister in onPause.
		if (getGoogleClient().isConnected())
		{
			try
			{
				// while in the app register for invitations
				Games.Invitations.registerInvitationListener(getGoogleClient(), OnlineServiceActivity.this);
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	GoogleApiClient getGoogleClient()
	{
		OnlineApplication appDelegate = (OnlineApplication)getApplication();
		return appDelegate.getGoogleClient();
	}
		
	protected void showOnlineLeaderboard()
	{
		if (getGoogleClient().isConnected())
		{
			// The request code lets onActivityResult notice a sign-out done inside the leaderboard
			// screen.
			startActivityForResult( Games.Leaderboards.getLeaderboardIntent(getGoogleClient(), getResources().getString( R.string.leaderboard_id )), k_GooglePlayLeaderboards );
	    }
		else if (!getGoogleClient().isConnected() && !getGoogleClient().isConnecting())
		{
			getGoogleClient().connect();
		}
		else
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Error");
			alertBuilder.setMessage("Could not connect to Google Play Services. Please make sure you are logged in.");
			alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			} );
			alertBuilder.create().show();
		}
	}
	
	protected void showAchievements()
	{
		if (getGoogleClient().isConnected())
		{
			startActivityForResult( Games.Achievements.getAchievementsIntent(getGoogleClient()), k_GooglePlayAchievements );
	    }
		else if (!getGoogleClient().isConnected() && !getGoogleClient().isConnecting())
		{
			getGoogleClient().connect();
		} else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Error");
			alertBuilder.setMessage("Could not connect to Google Play Services. Please make sure you are logged in.");
			alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			} );
			alertBuilder.create().show();
		}
	}

	protected boolean multiplayerSupported()
	{
		return true;
	}
	
	protected void startMatchmaking()
	{
		try
		{
			// One to one opponent: the match is always exactly two players.
			Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(getGoogleClient(), 1, 1 );
			startActivityForResult( intent, k_GooglePlaySelectPlayers );
		}
		catch( Exception e )
		{
			// try force connecting and tell the user
			// to try again after signing in
			if( !getGoogleClient().isConnecting() && !getGoogleClient().isConnected() )
			{
				getGoogleClient().connect();
			}
			else
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Error");
				alertBuilder.setMessage("Could not connect to Google Play Services. Please make sure you are logged in.");
				alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );
				alertBuilder.create().show();
			}
		}
	}
	
	@Override
	protected void onActivityResult( int request, int response, Intent data)
	{
		super.onActivityResult(request, response, data);
		OnlineApplication appDelegate = (OnlineApplication)getApplication();
		
		// this is the number our our intent we sent to Google Play to set up a match
		// we could be getting back the intent that tells us what went wrong.
		if (request == k_GooglePlayResolution)
		{
			// this is essentially us receiving a callback from
			// the GoogleApiClient onConnectFailed method.
        	BullseyeApplication.g_App.connectionIntentFinished();
			// The resolution flow has finished, so the in-progress flag is cleared first;
			// otherwise onStart would keep skipping auto sign-in.
			if (response == RESULT_OK && !getGoogleClient().isConnecting())
			{
				// google play was able to get things in order
				// so try connect again
				getGoogleClient().connect();
			}
			else if( response != RESULT_OK )
			{
				// they don't want to do this. disable autologin
				// so that the client will connect correctly.
				BullseyeApplication.g_App.disableAutoSignIn();
			}
		}
		else if (request == k_GooglePlaySelectPlayers)
		{
			// cool I received a callback to say they finished setting up a match.
			// so now we set up our room guys
			
			if (response == RESULT_OK)
			{
				// just collect all the idea to pass to the room creation
				// which will send out invites
				ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
				
		        // get the "automatch criteria" from the bundle that was returned to us
		        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
		        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
	
		        // if we have some of our opponents auto matched
		        // create a bundle describing them
		        Bundle criteria = null;
	        
			    // A minimum of zero means the user chose no automatch slots, so no criteria are
			    // added and only the named invitees are asked.
			    if (minAutoMatchPlayers > 0)
			    {
			        // The last argument is an exclusive bit mask of zero, so no role filtering is
			        // applied when matching.
			        criteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			    }
		    
			    // build the room setup sequence
			    RoomConfig.Builder configBuilder = appDelegate.makeBasicRoomConfigBuilder();

				// add all people we invited
			    configBuilder.addPlayersToInvite(invitees);
			    // add in some automatch opponents if they were specified
			    if (criteria != null)
			    {
			    	configBuilder.setAutoMatchCriteria(criteria);
			    }

				RoomConfig roomConfig = configBuilder.build();

				Games.RealTimeMultiplayer.create(getGoogleClient(), roomConfig);
	            // The screen is kept on while the room fills; it is cleared again when the waiting
	            // room is cancelled or left.
	            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			}
		}
		else if (request == k_GooglePlayWaiting)
		{
			if ( response == Activity.RESULT_OK)
			{
				startOnlineGame();
			} else if (response == Activity.RESULT_CANCELED)
			{
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				appDelegate.onGameCancelled(null);
			} else if (response == 10005) {
				// the player left the room
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				appDelegate.onGameCancelled(null);
			}
		}
		else if( request == k_GooglePlayInvitationInbox )
		{
			if ( response == Activity.RESULT_OK)
			{
				// Get the invitation ID from the extras
				Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
	
				RoomConfig roomConfig = appDelegate.makeBasicRoomConfigBuilder()
						.setInvitationIdToAccept(inv.getInvitationId())
						.build();
				Games.RealTimeMultiplayer.join(getGoogleClient(), roomConfig);
	            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			}
		}
		else if( request == k_BluetoothEnable )
		{
			// After the user enables Bluetooth, matchmaking restarts and goes on to the
			// discoverability request.
			if( response == Activity.RESULT_OK )
			{
				startBluetoothMatchmaking();
			}
		}
		else if( request == k_BluetoothDiscovery )
		{
			// The discoverable request does not return RESULT_OK on success; it returns the
			// granted duration, so only a cancel counts as refusal.
			if( response != Activity.RESULT_CANCELED )
			{
				// the user was okay with us advertising for other players
				// immediately get picking and advertising!
				mBluetoothIsDiscovering = true;
				// Discovery is flagged and started before re-entering startBluetoothMatchmaking so
				// that call takes the branch that shows the device list and starts listening.
				mBluetoothAdapter.startDiscovery();
				startBluetoothMatchmaking();
			}
		}
		else if ((request == k_GooglePlayAchievements) || (request == k_GooglePlayLeaderboards) )
		{
			// the player signed out from within the Games UI
			if( response == 10001 )
			{
				getGoogleClient().disconnect();
			}
		}
	}
	
	// For the invitation.
	@Override
	public void onInvitationReceived(Invitation invitation)
	{
		// caught an invite so handle it through Crouton
		m_PendingInvitation = invitation.getInvitationId();
		LayoutInflater inflater = getLayoutInflater();
		View inviteMessage = inflater.inflate(R.layout.game_invite, null);
		inviteMessage.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showGameInvites();
			}
		});
		
		TextView inviteeName = (TextView)inviteMessage.findViewById(R.id.inviteeName);
		// The first participant is shown as the inviter's name on the notification.
		inviteeName.setText( invitation.getParticipants().get(0).getDisplayName() );
		// Tapping the notification opens the invitation inbox, whose result is handled under
		// k_GooglePlayInvitationInbox.
		Crouton.make(this, inviteMessage).show();
	}
 
	@Override
	public void onInvitationRemoved(String invitationId)
	{
		// don't need to do anything here
	}
	
	protected void showGameInvites()
	{
		Intent intent = Games.Invitations.getInvitationInboxIntent(getGoogleClient());
		startActivityForResult( intent, k_GooglePlayInvitationInbox);
	}
	
	protected boolean isOnline()
	{
		return getGoogleClient().isConnected();
	}

	protected void onlineStateUpdated()
	{
	}
	
	protected void startOnlineGame()
	{
		// Online games skip pack selection and do not pass TwoPlayer.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EnterNameActivity.class);
		intent.putExtra( "StartingGame", true );
		startActivity(intent);
	}

	// SHARE STUFF
	
	protected void shareOnGoogle(String text)
	{
		Intent shareIntent = new PlusShare.Builder(this)
		.setType("text/plain")
		.setText(text)
		.setContentUrl(Uri.parse(getResources().getString(R.string.share_link)))
		.getIntent();
    	startActivityForResult(shareIntent, k_GooglePlayShare);
	}
	
	public void shareScoreOnGoogle(int score)
	{
		// let's composite some text.
		String text = String.format(k_ScoreText, score );
		
		shareOnGoogle(text);
	}
	
	// BLUETOOTH STUFF
	
	protected void startBluetoothMatchmaking()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if( mBluetoothAdapter == null )
		{
			// Device does not support Bluetooth
			// inform the user
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Error");
			alertBuilder.setMessage("Your device does not support Bluetooth");
			alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			} );
			alertBuilder.create().show();
		}
		else if( !mBluetoothAdapter.isEnabled() )
		{
			// bluetooth not enabled. prompt the user to enable it
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult( enableBtIntent, k_BluetoothEnable);
		}
		else if( mBluetoothAdapter.isDiscovering() || mBluetoothIsDiscovering )
		{
			// Both sides listen and can also pick a device, so either phone can become the server
			// or the client of the match.
			mBluetoothAcceptThread = new AcceptThread();
			mBluetoothAcceptThread.start();
			
			final ViewGroup root = (ViewGroup)findViewById(R.id.root);
			// Passing root as parent attaches the inflated layout to root and returns root, so the
			// list is later found and removed by its id.
			getLayoutInflater().inflate(R.layout.select_bluetooth_device, root);
			final ListView list = (ListView)findViewById(R.id.bluetoothDevices);
			list.setAdapter(mFoundBluetoothDeviceAdapter);
			list.setOnItemClickListener( new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					root.removeView(findViewById(R.id.selectBluetoothDevice));
					getLayoutInflater().inflate(R.layout.bluetooth_connecting, root);
					// Runs on the UI thread from the list click; the index is valid only because
					// the receiver always appends a device and its name together, keeping the
					// adapter and mFoundBluetoothDevices in the same order.
					mBluetoothConnectThread = new ConnectThread((BluetoothDevice)mFoundBluetoothDevices.get(position));
					mBluetoothConnectThread.start();
				}
			} );
		}
		else
		{
			// get our adapter going
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Requests 300 seconds of discoverability so the other phone has time to find this
			// one.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(discoverableIntent, k_BluetoothDiscovery );
		}
	}
	
	public synchronized void cancelBluetoothPressed(View v)
	{
		if( mBluetoothConnectThread != null )
		{
			mBluetoothConnectThread.cancel();
			mBluetoothConnectThread = null;
		}
		if( mBluetoothAcceptThread != null )
		{
			mBluetoothAcceptThread.cancel();
			mBluetoothAcceptThread = null;
		}
		// Reached from the cancel button in the device list or connecting layout, which exist only
		// after mBluetoothAdapter has been set, and from onDestroy once it is set.
		mBluetoothAdapter.cancelDiscovery();
		mBluetoothIsDiscovering = false;
		final ViewGroup root = (ViewGroup)findViewById(R.id.root);
		View selectDeviceList = findViewById(R.id.selectBluetoothDevice);
		if( selectDeviceList != null )
		{
			root.removeView(selectDeviceList);
		}
		View connectingView = findViewById(R.id.bluetoothConnecting);
		if( connectingView != null )
		{
			root.removeView(connectingView);
		}
	}
	
	///////////////////////////////////
	//rest
	
    // The BroadcastReceiver that listens for discovered devices
    // and adds new ones to the found device list
    static class BluetoothReceiver extends BroadcastReceiver
    {
    	public OnlineServiceActivity activity;
    	
    	public BluetoothReceiver(OnlineServiceActivity activity)
    	{
    		this.activity = activity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if( BluetoothDevice.ACTION_FOUND.equals(action) )
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean deviceExists = false;
                
                // The receiver is registered in onCreate and unregistered in onDestroy, which
                // clears activity first, so a broadcast here only arrives while activity is set.
                Iterator it = activity.mFoundBluetoothDevices.iterator();
                while( it.hasNext() )
                {
                	BluetoothDevice aDev = (BluetoothDevice)it.next();
                	// Duplicates are matched by address, not name, because several devices can
                	// share a name and discovery may report the same device more than once.
                	if( aDev.getAddress().equals(device.getAddress()) )
                	{
                		deviceExists = true;
                	}
                }
                
                // The device list and the name adapter are only ever added to together, so a list
                // row position maps straight to the device at the same index.
                if( !deviceExists )
                {
		            // Add the name, or the address of a device whose name is not known, to show in a ListView
		            activity.mFoundBluetoothDeviceAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
		            activity.mFoundBluetoothDevices.add(device);
                }
            }
        }
    };
    
    private class AcceptThread extends Thread
    {
        private final BluetoothServerSocket mmServerSocket;
     
        public AcceptThread()
        {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            // If the listening socket cannot be created the exception is swallowed and
            // mmServerSocket stays null.
            try
            {
                // the service UUID comes from resources and is shared with the client code
                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord( getResources().getString(R.string.app_name),
                		UUID.fromString(getResources().getString(R.string.bluetooth_uuid)));
            }
            catch( IOException e )
            {
            }
            mmServerSocket = tmp;
        }
     
        public void run()
        {
            BluetoothSocket socket = null;
            // Keep listening, if the listening socket was made, until exception occurs or a socket
            // is returned; without it this phone can still connect out as a client
            while( mmServerSocket != null )
            {
                try
                {
                    // accept() blocks this background thread; cancel() closing the server socket
                    // makes it throw, which ends the loop.
                    socket = mmServerSocket.accept();
                }
                catch( IOException e )
                {
                    break;
                }
                // If a connection was accepted
                if( socket != null )
                {
                    // Do work to manage the connection (in a separate thread)
                    manageConnectedServerSocket(socket);
                    try
                    {
                        mmServerSocket.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Only one incoming connection is taken; the server socket is closed and the
                    // thread ends after the first accepted client.
                    break;
                }
            }
        }
     
        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel()
        {
            try
            {
                if( mmServerSocket != null )
                    mmServerSocket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Called on the accept thread, not the UI thread. Whichever side connects first wins: the
     * outgoing attempt is cancelled so only one socket is handed to the application.
     */
    synchronized void manageConnectedServerSocket(BluetoothSocket socket)
    {
    	// server won't do anything further with the connecty
    	// therefore cacnel client and pass off connection
    	
    	// The accept thread is dropped once a connection wins or matchmaking is cancelled, so a
    	// socket arriving after that is closed instead of handed over
    	if( mBluetoothAcceptThread == null )
    	{
    		closeUnusedSocket(socket);
    		return;
    	}
    	if( mBluetoothConnectThread != null )
    	{
    		mBluetoothConnectThread.cancel();
    		mBluetoothConnectThread = null;
    	}
    	// The accept thread is already finishing on its own, so it is only dropped here rather
    	// than cancelled.
    	mBluetoothAcceptThread = null;
    	
    	BullseyeApplication.g_App.startBluetoothThread(socket);
    	startOnlineGame();
    }
    
    // Client
    //
    // This thread runs while attempting to make an outgoing connection
    // with a device. It runs straight through; the connection either
    // succeeds or fails.
    private class ConnectThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
     
        public ConnectThread(BluetoothDevice device)
        {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final
            BluetoothSocket tmp = null;
            mmDevice = device;
     
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try
            {
                // the service UUID comes from resources and is shared with the server code
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString( getResources().getString(R.string.bluetooth_uuid) ));
            }
            catch (IOException e)
            {
            }
            mmSocket = tmp;
        }
     
        public void run()
        {
            // Cancel discovery because it will slow down the connection
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothIsDiscovering = false;
            
            // No socket could be made for the device: shown as a failed connection
            if( mmSocket == null )
            {
                removeConnectingView();
                return;
            }
            
            try
            {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
            }
            catch( IOException connectException )
            {
                // Unable to connect; close the socket and get out
                try
                {
                    mmSocket.close();
                }
                catch (IOException closeException)
                {
                }
                // Runs on the connect thread, so removing the view and showing the dialog is
                // posted to the UI thread.
                removeConnectingView();
                return;
            }
     
            // Do work to manage the connection (in a separate thread)
            manageConnectedClientSocket(mmSocket);
        }
        
        void removeConnectingView()
        {
        	OnlineServiceActivity.this.runOnUiThread( new Runnable()
        	{
        		@Override
        		public void run()
        		{
		    		View connecting = findViewById( R.id.bluetoothConnecting );
		    		// already removed when the user cancelled the connection
		    		if( connecting == null )
		    		{
		    			// If the user already cancelled, the view is gone and no error dialog is
		    			// shown for the closed socket.
		    			return;
		    		}
		    		ViewGroup parent = (ViewGroup)connecting.getParent();
		    		parent.removeView(connecting);
	    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(OnlineServiceActivity.this);
	    			alertBuilder.setTitle("Error");
	    			alertBuilder.setMessage("There was an error connecting to the device. Please try again.");
	    			alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int id)
	    				{
	    					dialog.dismiss();
	    				}
	    			} );
	    			alertBuilder.create().show();
        		}
        	});        	
        }
     
        /** Will cancel an in-progress connection, and close the socket */
        public void cancel()
        {
            try
            {
                if( mmSocket != null )
                    mmSocket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
 
    /**
     * Called on the connect thread. Mirrors manageConnectedServerSocket: the listening side is
     * shut down so no second connection can be accepted after this one.
     */
    synchronized void manageConnectedClientSocket(BluetoothSocket socket)
    {
    	// client waits for the server to initiate talking
    	// so cacnel server and pass off connection
    	
    	// As on the server side, a connection made after another won or a cancel is not used
    	if( mBluetoothAcceptThread == null )
    	{
    		closeUnusedSocket(socket);
    		return;
    	}
    	mBluetoothAcceptThread.cancel();
    	mBluetoothAcceptThread = null;
    	mBluetoothConnectThread = null;

    	BullseyeApplication.g_App.startBluetoothThread(socket);
    	startOnlineGame();
	}
    
    /** Closes a connected socket that is not handed to the application. */
    static void closeUnusedSocket(BluetoothSocket socket)
    {
    	try
    	{
    		socket.close();
    	}
    	catch (IOException e)
    	{
    	}
    }
}
