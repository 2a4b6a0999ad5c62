/*
 * Drives two-player Bluetooth from the Play menu: the enable and discoverable requests, the
 * found-device list, connecting in and out, and the length-prefixed packet stream in both
 * directions. The main test plays the far phone through a piped socket output and a fed socket
 * input. The second test checks that a connection arriving late, or after another has won, opens
 * nothing. The helpers frame, feed and read build and inspect that stream.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mirevio.bullseye.packets.QuestionDataPacket;
import com.mirevio.bullseye.packets.StartGamePacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Bluetooth two-player on Robolectric's Bluetooth; the test writes and reads the other phone's side of the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	@Test
	public void bluetoothAsksToEnableAndBeSeenListsDevicesOnceConnectsAndFramesPackets() throws Exception
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		PlayActivity play = Screens.open(PlayActivity.class);
		play.twoPlayerPressed(null);
		TwoPlayerActivity two = Screens.follow(play, TwoPlayerActivity.class);
		two.bluetoothPressed(null);
		// Bluetooth starts disabled, so the first request is to enable it.
		Intent enable = shadowOf(two).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(two).receiveResult(enable, Activity.RESULT_OK, null);
		Intent discoverable = shadowOf(two).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// A discoverable request returns the granted duration as its result code, hence 300 rather
		// than RESULT_OK.
		shadowOf(two).receiveResult(discoverable, 300, null);
		shadowOf(two).clearNextStartedActivities();
		// Once it is discoverable, the screen has also started device discovery.
		assertTrue(adapter.isDiscovering());

		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(peer).setName("Peer");
		shadowOf(other).setName("Other");
		// Peer is broadcast twice, yet the list must hold it only once, ahead of Other.
		for( BluetoothDevice found : new BluetoothDevice[] { peer, other, peer } )
			two.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Screens.idle();
		ListView list = (ListView)two.findViewById(R.id.bluetoothDevices);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Peer", list.getAdapter().getItem(0));

		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.fromString(two.getString(R.string.bluetooth_uuid)));
		// The 65536-byte pipe buffer lets the app write both packets before the test starts
		// reading; a full pipe would block its writer.
		PipedInputStream sink = new PipedInputStream(1 << 16);
		shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
		// Picking the first row connects out, and the picker view leaves the layout at once.
		shadowOf(list).performItemClick(0);
		assertNull(two.findViewById(R.id.selectBluetoothDevice));
		// The connect runs off the main thread, so this polls up to 500 times at 10 ms each for
		// the name screen to be started.
		for( int wait = 0 ; shadowOf(two).peekNextStartedActivity() == null && wait < 500 ; wait++ )
			Thread.sleep(10);
		EnterNameActivity name = Screens.follow(two, EnterNameActivity.class);
		name.findViewById(R.id.continueButton).performClick();

		DataInputStream sent = new DataInputStream(sink);
		// Each packet arrives as a 4-byte big-endian length, as DataInputStream.readInt reads it,
		// followed by that many bytes of a serialized Packet; the question data comes before the
		// start packet.
		byte[] questions = new byte[sent.readInt()];
		sent.readFully(questions);
		byte[] start = new byte[sent.readInt()];
		sent.readFully(start);
		// Nothing beyond those two frames was sent.
		assertEquals(0, sink.available());
		byte[] gk = app.getQuestionPackStream("General Knowledge").readAllBytes();
		// The question packet carries the General Knowledge pack gzip-compressed; once unzipped,
		// it must equal the pack stream byte for byte.
		assertArrayEquals(gk, new GZIPInputStream(new ByteArrayInputStream(((QuestionDataPacket)read(questions)).questionData)).readAllBytes());
		StartGamePacket mine = (StartGamePacket)read(start);
		// Continue was tapped with the name left as it stood, which is Player.
		assertEquals("Player", mine.name);
		assertEquals(Screens.prefs().getString("UUID", null), mine.uuid.toString());

		OnlineSyncActivity sync = Screens.follow(name, OnlineSyncActivity.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		frame(bytes, questions);
		ByteArrayOutputStream startBytes = new ByteArrayOutputStream();
		// The reply reuses this phone's question bytes and a UUID whose high half is
		// Long.MIN_VALUE, the lowest value under UUID's signed comparison; the asserts below
		// expect this phone to be player 1.
		new ObjectOutputStream(startBytes).writeObject(new StartGamePacket(2, "PEER", new UUID(Long.MIN_VALUE, 0)));
		frame(bytes, startBytes.toByteArray());
		byte[] stream = bytes.toByteArray();
		// Frame one ends at questions.length + 4. The cuts therefore split the stream inside the
		// first length prefix (at 2), inside the first body (at 9) and inside the second prefix
		// (at questions.length + 6), so the reader must join frames across reads.
		int[] cuts = { 0, 2, 9, questions.length + 6, stream.length };
		for( int i = 1 ; i < cuts.length ; i++ )
			feed(socket, stream, cuts[i - 1], cuts[i]);
		// Lets the reading thread and the main looper run, for up to about 5 seconds, until the
		// game state exists.
		for( int wait = 0 ; app.gameState == null && wait < 500 ; wait++ )
		{
			Thread.sleep(10);
			Screens.idleFor(10);
		}
		assertFalse(app.gameState.isPlayer2);
		assertEquals("PEER", app.gameState.player2Name);
		assertTrue(Screens.started(sync, MainMenuActivity.class).getBooleanExtra("StartGame", false));

		// bytes still queued for the main thread when the player leaves go with the game
		shadowOf(socket).getInputStreamFeeder().write(stream, 0, 4);
		// Waits until the reading thread has posted work to the main looper, so that exitOnline
		// runs while that work is still queued.
		for( int wait = 0 ; shadowOf(Looper.getMainLooper()).isIdle() && wait < 500 ; wait++ )
			Thread.sleep(10);
		app.exitOnline(sync);
		Screens.idle();
		assertFalse(app.isOnline());
	}

	@Test
	public void aConnectionComingAfterTheScreenClosedOrAfterAnotherWonIsNotUsed() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		ActivityController<TwoPlayerActivity> closed = Robolectric.buildActivity(TwoPlayerActivity.class).setup();
		closed.get().bluetoothPressed(null);
		// The request started here is answered with a 300 result, as a granted discoverable
		// request would be.
		shadowOf(closed.get()).receiveResult(shadowOf(closed.get()).getNextStartedActivity(), 300, null);
		// Keeps the listening thread before the screen is destroyed, so the test can connect into
		// it afterwards.
		Thread listening = closed.get().mBluetoothAcceptThread;
		closed.pause().stop().destroy();
		connectIn(listening, peer);
		// The destroyed screen must start nothing from the late connection.
		assertNull(shadowOf(closed.get()).getNextStartedActivity());

		// the peer, found with no name, connects in as the player picks it: only the first connection is used
		TwoPlayerActivity two = Screens.open(TwoPlayerActivity.class);
		two.bluetoothPressed(null);
		shadowOf(two).receiveResult(shadowOf(two).getNextStartedActivity(), 300, null);
		two.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		Screens.idle();
		ListView list = (ListView)two.findViewById(R.id.bluetoothDevices);
		assertEquals("a device with no name is listed by its address", "00:11:22:33:44:55", list.getAdapter().getItem(0));
		// The incoming connection wins and opens the name screen.
		connectIn(two.mBluetoothAcceptThread, peer);
		Screens.started(two, EnterNameActivity.class);
		// Picking the same device afterwards starts an outgoing connect; once that thread ends, it
		// must have opened nothing more.
		shadowOf(list).performItemClick(0);
		((Thread)two.mBluetoothConnectThread).join(5000);
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	/** The peer connects to the phone's listening socket; returns once the listening thread has handled it. */
	private static void connectIn(Thread listening, BluetoothDevice peer) throws Exception
	{
		// Reaches the listening thread's private mmServerSocket by reflection, so that
		// Robolectric's shadow can report the peer as connected.
		Field server = listening.getClass().getDeclaredField("mmServerSocket");
		server.setAccessible(true);
		shadowOf((BluetoothServerSocket)server.get(listening)).deviceConnected(peer);
		// Waits up to 5 seconds for the listening thread to finish after it handles that
		// connection.
		listening.join(5000);
	}

	private static void frame(OutputStream out, byte[] packet) throws Exception
	{
		// ByteBuffer defaults to big-endian, giving the same 4-byte length layout that readInt
		// reads back.
		out.write(ByteBuffer.allocate(4).putInt(packet.length).array());
		out.write(packet);
	}

	/** Writes the peer's bytes into the socket and runs what the app's reading thread hands on. */
	private static void feed(BluetoothSocket socket, byte[] stream, int from, int to) throws Exception
	{
		shadowOf(socket).getInputStreamFeeder().write(stream, from, to - from);
		InputStream appSide = socket.getInputStream();
		// Loops, up to 500 times at 10 ms each, while the app's reader still has bytes to take or
		// the main looper has nothing queued; idle then runs whatever was posted.
		for( int wait = 0 ; (appSide.available() > 0 || shadowOf(Looper.getMainLooper()).isIdle()) && wait < 500 ; wait++ )
			Thread.sleep(10);
		Screens.idle();
	}

	private static Object read(byte[] packet) throws Exception
	{
		// Deserializes one frame body back into its Packet object.
		return new ObjectInputStream(new ByteArrayInputStream(packet)).readObject();
	}
}
