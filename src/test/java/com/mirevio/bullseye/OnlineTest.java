/*
 * Plays the remote device's part in online matches. It answers the player-picker and waiting-room
 * screens with canned results, decodes what the app sends into packets, and feeds its own packets
 * back through the app's real-time message callback. Packets travel as Java-serialised objects cut
 * into messages numbered by a counter; chunk builds these messages and unchunk checks and
 * reassembles them. The tests cover a full online start with one shared turn, leaving a room by
 * cancel or by the peer departing, a pack that cannot be read, the classes a packet may hold, and
 * accepting an invitation.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.mirevio.bullseye.packets.AnswerPacket;
import com.mirevio.bullseye.packets.MoveDartPacket;
import com.mirevio.bullseye.packets.Packet;
import com.mirevio.bullseye.packets.QuestionDataPacket;
import com.mirevio.bullseye.packets.StartGamePacket;
import com.mirevio.bullseye.packets.ThrowDartPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Online two-player and invitations on the Play Games stand-in; the test is the other device. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
	/**
	 * A packet whose only field holds an arbitrary object, used to probe which classes the
	 * receiver will deserialise.
	 */
	static class Cargo extends Packet
	{
		Object cargo;

		Cargo(Object cargo)
		{
			this.cargo = cargo;
		}
	}

	@Test
	@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
	public void onlineGameMatchesSyncsPlaysPeerTurnAndEndsWhenPeerLeaves() throws Exception
	{
		// The sent-message log is static, so it is cleared first; unchunk expects the counters to
		// start at 0.
		RealTimeMultiplayer.sentMessages.clear();
		BullseyeApplication app = BullseyeApplication.g_App;
		// Starting a game on the Sport pack records its round 1 topics. The synced game must match
		// these once the peer's Sport data is adopted.
		Screens.prefs().edit().putString("QuestionPack", "Sport").putBoolean("ShownThrowTip", true).commit();
		app.startNewGame();
		List sportTopics = app.gameState.round1Topics;

		PlayActivity play = Screens.open(PlayActivity.class);
		play.twoPlayerPressed(null);
		TwoPlayerActivity two = Screens.follow(play, TwoPlayerActivity.class);
		two.findViewById(R.id.onlineButton).performClick();
		Intent pick = shadowOf(two).getNextStartedActivityForResult().intent;
		// The picker result names a single peer.
		shadowOf(two).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("peer"))));
		Screens.idle();
		Intent waiting = shadowOf(two).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_REALTIME_WAITING_ROOM", waiting.getAction());
		// Clearing the started list leaves only what the waiting-room result starts, which must be
		// just the name screen.
		shadowOf(two).clearNextStartedActivities();
		shadowOf(two).receiveResult(waiting, Activity.RESULT_OK, null);
		EnterNameActivity name = Screens.follow(two, EnterNameActivity.class);
		assertNull(shadowOf(two).getNextStartedActivity());
		name.findViewById(R.id.continueButton).performClick();

		// After Continue, the app has sent exactly two packets. The first is the gzipped question
		// pack, expected to be the General Knowledge bytes; the second is the start packet with
		// the local name and the UUID kept in preferences.
		List<Packet> sent = unchunk(RealTimeMultiplayer.sentMessages);
		assertEquals(2, sent.size());
		assertArrayEquals(bytes("General Knowledge"), gunzip(((QuestionDataPacket)sent.get(0)).questionData));
		StartGamePacket start = (StartGamePacket)sent.get(1);
		assertEquals("Player", start.name);
		assertEquals(Screens.prefs().getString("UUID", null), start.uuid.toString());

		OnlineSyncActivity sync = Screens.follow(name, OnlineSyncActivity.class);
		// The peer's messages start at counter 0 and carry the Sport pack, then a start packet
		// named PEER with a UUID whose high half is Long.MAX_VALUE.
		List<RealTimeMessage> peer = chunk(0, new QuestionDataPacket(gzip(bytes("Sport"))), new StartGamePacket(1, "PEER", new UUID(Long.MAX_VALUE, 0)));
		// Swapping two messages makes them arrive out of counter order, and the assertions that
		// follow still expect both packets to be rebuilt.
		Collections.swap(peer, 2, 3);
		feed(app, peer);
		// The half second gives the sync screen time to write the received pack and move on to the
		// menu.
		Screens.idleFor(500);
		assertArrayEquals(bytes("Sport"), Files.readAllBytes(new java.io.File(app.getOnlineQuestionFilePath()).toPath()));
		// With these UUIDs, the local device is expected to become player 2, with the peer as
		// player 1 and the topics taken from the peer's Sport pack.
		assertTrue(app.gameState.isPlayer2);
		assertEquals("PEER", app.gameState.player1Name);
		assertEquals("Player", app.gameState.player2Name);
		assertEquals(sportTopics, app.gameState.round1Topics);
		// The menu is only created, from the intent the sync screen started, which is enough for
		// it to launch the intro movie.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, Screens.started(sync, MainMenuActivity.class)).create().get();
		MovieActivity movie = Screens.follow(menu, MovieActivity.class);
		// Pressing back leaves the movie and leads to round 1.
		movie.onBackPressed();
		GameplayRound1Activity round = Screens.follow(movie, GameplayRound1Activity.class);
		Screens.idle();
		round.findViewById(R.id.introContinue).performClick();
		// Four seconds let the round reach the point where the peer's dart packets are acted on.
		Screens.idleFor(4000);

		// The last child of the holder is the dart in play, and its left margin before the move
		// serves as the baseline.
		ImageView dart = (ImageView)round.dartHolder.getChildAt(round.dartHolder.getChildCount() - 1);
		int left = ((RelativeLayout.LayoutParams)dart.getLayoutParams()).leftMargin;
		// Counters carry on from peer.size(). The move packet is expected to shift the dart right
		// by half its intrinsic width, within a pixel, and the throw is expected to hit segment 3.
		feed(app, chunk(peer.size(), new MoveDartPacket(0.5f, -1), new ThrowDartPacket(0.5f, 0.2f, 3, 1)));
		assertEquals(left + dart.getDrawable().getIntrinsicWidth() / 2, ((RelativeLayout.LayoutParams)dart.getLayoutParams()).leftMargin, 1);
		Screens.idleFor(1500);
		assertTrue(app.gameState.hitRound1Segments.contains(3));
		assertEquals(app.gameState.round1Topics.get(3) + " FOR 100 POINTS", ((TextView)round.findViewById(R.id.categoryText)).getText().toString());
		// Finds which of the four buttons shows the correct answer, so that the peer's answer
		// packet names that index.
		int answer = 0;
		int[] buttons = { R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4 };
		while( !((Button)round.findViewById(buttons[answer])).getText().toString().equals(round.currentQuestion.questionInfo.get("Correct Answer")) )
			answer++;
		// Each of the two dart packets used one header and one data message, so the next counter
		// is peer.size() + 4.
		feed(app, chunk(peer.size() + 4, new AnswerPacket(answer)));
		Screens.idleFor(1200);
		// The correct answer on a 100-point question gives player 1, the peer, 100 points, and the
		// turn passes back to this device.
		assertEquals(100, app.gameState.player1Score);
		assertEquals("100", ((TextView)round.findViewById(R.id.opponentScore)).getText().toString());
		assertTrue(app.gameState.isOurTurn());

		// A room with no participants, reporting that the peer has left, ends the match and
		// returns to the menu with the error text.
		app.onPeerLeft(new Room(app.getRoomID(), new ArrayList<Participant>()), List.of("p_peer"));
		assertEquals("The other player has left the game.", Screens.started(round, MainMenuActivity.class).getStringExtra("MultiplayerErrror"));
		assertFalse(app.isOnline());
	}

	@Test
	public void cancellingTheSyncScreenLeavesTheRoomSoTheNextGameIsOffline()
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// Joining a room with status OK puts the app online before the sync screen opens.
		app.onJoinedRoom(GamesStatusCodes.STATUS_OK, new Room("room", new ArrayList<Participant>()));
		OnlineSyncActivity sync = Screens.open(OnlineSyncActivity.class);
		// Cancel must leave the room. The second half proves this by starting a game from the name
		// screen, which then hands the menu the StartGame flag.
		sync.cancelPressed(null);
		Screens.started(sync, MainMenuActivity.class);
		assertFalse(app.isOnline());
		Screens.prefs().edit().putString("QuestionPack", "General Knowledge").commit();
		EnterNameActivity name = Screens.open(EnterNameActivity.class, new Intent().putExtra("StartingGame", true));
		name.findViewById(R.id.continueButton).performClick();
		assertTrue(Screens.started(name, MainMenuActivity.class).getBooleanExtra("StartGame", false));
	}

	@Test
	public void peerLeavingDuringARoundMovieAndAnUnreadablePackReturnToTheMenuWithTheirError()
	{
		RealTimeMultiplayer.sentMessages.clear();
		BullseyeApplication app = BullseyeApplication.g_App;
		// The peer is in the room, so its departure during the round 2 intro movie must still end
		// the match.
		Room room = new Room("room", new ArrayList<>(List.of(new Participant("p_peer", "peer", "Peer"))));
		app.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
		MovieActivity movie = Screens.open(MovieActivity.class, new Intent().putExtra("Movie", MovieActivity.MovieToPlay.GameIntroRound2.ordinal()));
		app.onPeerLeft(room, List.of("p_peer"));
		assertEquals("The other player has left the game.", Screens.started(movie, MainMenuActivity.class).getStringExtra("MultiplayerErrror"));
		assertFalse(app.isOnline());

		// After rejoining, choosing a pack name with no data makes Continue fail before anything
		// is sent; the app then leaves the room and reports a read error.
		app.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
		Screens.prefs().edit().putString("QuestionPack", "Missing").commit();
		EnterNameActivity name = Screens.open(EnterNameActivity.class, new Intent().putExtra("StartingGame", true));
		name.findViewById(R.id.continueButton).performClick();
		assertTrue(RealTimeMultiplayer.sentMessages.isEmpty());
		assertEquals("There was an error reading the questions. Please try again.", Screens.started(name, MainMenuActivity.class).getStringExtra("MultiplayerErrror"));
		assertFalse(app.isOnline());
	}

	@Test
	public void packetHoldingClassOutsideAppJavaLangAndJavaUtilIsRefused() throws Exception
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// Only the third Cargo, whose list holds an Integer, a String, a UUID and an int array, is
		// expected to arrive. The ones holding a File and an AtomicInteger are refused.
		app.onJoinedRoom(GamesStatusCodes.STATUS_OK, new Room("room", new ArrayList<Participant>()));
		List<Packet> got = new ArrayList<>();
		app.setOnlineDelegate(p -> got.add(p));
		ArrayList<Object> allowed = new ArrayList<>(List.of(7, "x", UUID.randomUUID(), new int[1]));
		feed(app, chunk(0, new Cargo(new java.io.File("f")), new Cargo(new java.util.concurrent.atomic.AtomicInteger()), new Cargo(allowed)));
		assertEquals(1, got.size());
		// Only the first three elements are compared, because List.equals compares the int array
		// by identity and a deserialised array is a new object.
		assertEquals(allowed.subList(0, 3), ((List)((Cargo)got.get(0)).cargo).subList(0, 3));
	}

	@Test
	public void invitationShowsInviterAndAcceptingItJoinsTheRoomAndOpensNameEntry() throws Exception
	{
		MainMenuActivity menu = Screens.open(MainMenuActivity.class);
		// The invitation's only participant is Ann, whose name the menu is expected to show.
		Invitation invitation = new Invitation("inv", new ArrayList<>(List.of(new Participant("p_ann", "ann", "Ann"))));
		Games.Invitations.listener.onInvitationReceived(invitation);
		Screens.idle();
		TextView inviter = (TextView)menu.findViewById(R.id.inviteeName);
		assertEquals("Ann", inviter.getText().toString());
		((View)inviter.getParent()).performClick();
		Intent inbox = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_INVITATIONS", inbox.getAction());
		// Accepting returns the invitation in the result, and joining gives two participants with
		// Ann's ID at index 1.
		shadowOf(menu).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
		Screens.idle();
		BullseyeApplication app = BullseyeApplication.g_App;
		assertEquals(2, app.m_Participants.size());
		assertEquals("p_ann", app.m_Participants.get(1).getParticipantId());
		Intent waiting = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_REALTIME_WAITING_ROOM", waiting.getAction());
		shadowOf(menu).clearNextStartedActivities();
		shadowOf(menu).receiveResult(waiting, Activity.RESULT_OK, null);
		// The waiting-room result opens name entry, flagged as starting a game.
		assertTrue(Screens.started(menu, EnterNameActivity.class).getBooleanExtra("StartingGame", false));
	}

	/**
	 * Delivers each message through the app's callback in list order, then runs the looper so that
	 * any posted work completes.
	 */
	private static void feed(BullseyeApplication app, List<RealTimeMessage> messages)
	{
		for( RealTimeMessage m : messages )
			app.onRealTimeMessageReceived(m);
		Screens.idle();
	}

	/** The chunked protocol: an 8-byte header (counter, size), then counter + at most 1396 bytes. */
	private static List<RealTimeMessage> chunk(int counter, Packet... packets) throws Exception
	{
		// Serialises each packet and sends an 8-byte header holding the counter and byte length,
		// then the bytes in slices of at most 1396, each prefixed with the next counter. For
		// example, a 3000-byte packet starting from counter 0 becomes a header with counter 0 and
		// size 3000, then slices of 1396, 1396 and 208 bytes with counters 1, 2 and 3.
		List<RealTimeMessage> out = new ArrayList<>();
		for( Packet p : packets )
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(p);
			byte[] data = bytes.toByteArray();
			out.add(new RealTimeMessage(ByteBuffer.allocate(8).putInt(counter++).putInt(data.length).array()));
			for( int at = 0 ; at < data.length ; at += 1396 )
			{
				int n = Math.min(1396, data.length - at);
				// Each data message is 4 + n bytes, so it is never over 1400.
				out.add(new RealTimeMessage(ByteBuffer.allocate(4 + n).putInt(counter++).put(data, at, n).array()));
			}
		}
		return out;
	}

	/**
	 * Reverses chunk for what the app sent. It asserts that every counter equals the message's
	 * index in the list, so the log must start at counter 0 with nothing missing or reordered.
	 */
	private static List<Packet> unchunk(List<RealTimeMessage> messages) throws Exception
	{
		List<Packet> out = new ArrayList<>();
		for( int i = 0 ; i < messages.size() ; )
		{
			ByteBuffer header = ByteBuffer.wrap(messages.get(i).getMessageData());
			assertEquals(8, header.capacity());
			assertEquals(i++, header.getInt());
			// The size in the header fixes the buffer, and data messages are read until it is
			// full, so a slice that runs past the stated size makes put throw.
			ByteBuffer data = ByteBuffer.allocate(header.getInt());
			while( data.hasRemaining() )
			{
				ByteBuffer part = ByteBuffer.wrap(messages.get(i).getMessageData());
				// 1400 is the 4-byte counter plus the 1396-byte slice limit.
				assertTrue(part.capacity() <= 1400);
				assertEquals(i++, part.getInt());
				data.put(part);
			}
			out.add((Packet)new ObjectInputStream(new ByteArrayInputStream(data.array())).readObject());
		}
		return out;
	}

	/**
	 * Returns the raw bytes of a named question pack as the app reads them. They are used both to
	 * check what was sent and to build the peer's data.
	 */
	private static byte[] bytes(String pack) throws Exception
	{
		return BullseyeApplication.g_App.getQuestionPackStream(pack).readAllBytes();
	}

	private static byte[] gzip(byte[] data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is closed before the bytes are taken because closing writes the gzip trailer;
		// without it, the data would be cut short.
		try( GZIPOutputStream zip = new GZIPOutputStream(out) )
		{
			zip.write(data);
		}
		return out.toByteArray();
	}

	/**
	 * Inflates a whole gzip payload, such as a QuestionDataPacket's questionData.
	 */
	private static byte[] gunzip(byte[] data) throws Exception
	{
		return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}
}
