/*
 * Tests of GameState and GameRandom: how two devices settle on one question set, how round 1 and
 * round 2 questions advance and wrap, and that random draws stay non-negative. The online tests
 * first store this device's pack, player count and UUID in preferences. They then feed
 * OnlineSyncActivity the other device's packets through receivePacket and read the GameState the
 * app builds.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mirevio.bullseye.packets.QuestionDataPacket;
import com.mirevio.bullseye.packets.StartGamePacket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest
{
	@Test
	public void onlineOrderIsTheSameOnBothDevices() throws Exception
	{
		UUID big = UUID.fromString("6b1d3f2a-9c4e-4a7b-8d2f-1e3c5a7b9d0f");
		UUID small = UUID.fromString("2a5c8e1f-3b7d-4c9e-a1f3-5d7b9c2e4a6f");
		// Player 1's device: its own pack and the larger UUID, as name entry saves them.
		GameState one = joinOnline("General Knowledge", big, "Sport", small);
		// Player 2's device chose another pack and drew the smaller UUID.
		GameState two = joinOnline("Sport", small, "General Knowledge", big);
		assertTrue(!one.isPlayer2 && two.isPlayer2);
		// Each device holds a different own pack and receives the other's, yet both end with
		// identical round 1 lists and identical round 2 contents.
		assertEquals(one.round1Questions, two.round1Questions);
		assertEquals(texts(one.round2Questions), texts(two.round2Questions));
	}

	/** A device with no readable pack, e.g. one that took an invitation before choosing any, sends no questions. */
	@Test
	public void bothDevicesPlayTheFreePackWhenOnesPackCannotBeRead() throws Exception
	{
		Screens.startGame(1);
		List free = BullseyeApplication.g_App.gameState.round1Topics;
		// An empty pack name gives no readable pack; the device with the larger UUID still ends up
		// on the free pack's topics.
		assertEquals(free, joinOnline("", new UUID(2, 0), "Sport", new UUID(1, 0)).round1Topics);
		Screens.prefs().edit().putString("QuestionPack", "Sport").putString("UUID", new UUID(1, 0).toString()).commit();
		OnlineSyncActivity sync = Screens.open(OnlineSyncActivity.class);
		// Null question data from the device with the larger UUID also makes this device fall back
		// to the free pack, despite its own choice of Sport.
		sync.receivePacket(new QuestionDataPacket(null));
		sync.receivePacket(new StartGamePacket(0, "OTHER", new UUID(2, 0)));
		assertEquals(free, BullseyeApplication.g_App.gameState.round1Topics);
	}

	/** Feeds this device's sync screen the other device's question data and start packet. */
	private static GameState joinOnline(String myPack, UUID mine, String theirPack, UUID theirs) throws Exception
	{
		Screens.prefs().edit().putString("QuestionPack", myPack).putInt("NumPlayers", 2).putString("UUID", mine.toString()).commit();
		// Gzips the other pack's stream in reads of up to 1024 bytes, the form the question packet
		// carries.
		InputStream in = BullseyeApplication.g_App.getQuestionPackStream(theirPack);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(bytes);
		byte[] buf = new byte[1024];
		for( int n ; (n = in.read(buf)) != -1 ; )
			zip.write(buf, 0, n);
		zip.close();
		OnlineSyncActivity sync = Screens.open(OnlineSyncActivity.class);
		sync.receivePacket(new QuestionDataPacket(bytes.toByteArray()));
		// The question data goes first, then the start packet.
		sync.receivePacket(new StartGamePacket(0, "OTHER", theirs));
		return BullseyeApplication.g_App.gameState;
	}

	private static List texts(List round2)
	{
		List out = new ArrayList();
		for( Object q : round2 )
			out.add(((GameState.Round2Question)q).toMap());
		return out;
	}

	/** Three callers use gameRandom() unmasked as a list index, so no seed may give a negative draw. */
	@Test
	public void gameRandomIsNeverNegative()
	{
		// The fixed seed 7 gives the same 1000 UUID seeds on every run, and each of them yields
		// 1000 draws.
		Random seeds = new Random(7);
		for( int s = 0 ; s < 1000 ; ++s )
		{
			GameRandom.seed(new UUID(seeds.nextLong(), seeds.nextLong()).toString());
			for( int i = 0 ; i < 1000 ; ++i )
				assertTrue(GameRandom.gameRandom() >= 0);
		}
	}

	@Test
	public void round2QuestionsWrapAndReshuffleWithStoredSeed()
	{
		// Round2Seed 42 must be the seed of the reshuffle, which is checked against
		// Collections.shuffle with new Random(42).
		Screens.prefs().edit().putInt("Round2Seed", 42).commit();
		Screens.startGame(1);
		GameState game = BullseyeApplication.g_App.gameState;
		List before = texts(game.round2Questions);
		int last = before.size() - 1;
		// A replaced question gives the one after it.
		GameQuestion old = new GameQuestion();
		old.questionInfo = (Map)before.get(3);
		// Given the question at index 3, the next one is at index 4.
		assertEquals(before.get(4), game.nextRound2Question(old).questionInfo);
		Screens.prefs().edit().putInt("LastRound2QuestionIndex", last - 1).commit();
		// With the saved index at last - 1, the next question is the last one.
		assertEquals(before.get(last), game.nextRound2Question(null).questionInfo);
		List after = new ArrayList(before);
		Collections.shuffle(after, new Random(42));
		// Confirms that seed 42 really reorders the list; otherwise the wrap check would also pass
		// on an unshuffled list.
		assertNotEquals(before, after);
		// Past the end, the list is reshuffled with the stored seed and play restarts at index 0,
		// which is saved as well.
		assertEquals(after.get(0), game.nextRound2Question(null).questionInfo);
		assertEquals(after, texts(game.round2Questions));
		assertEquals(0, Screens.prefs().getInt("LastRound2QuestionIndex", -1));
		// Play again keeps the list: its order and the saved index go on into the next game
		game.startNewGame();
		assertEquals(after, texts(game.round2Questions));
		// After startNewGame the saved index 0 carries on, so the next question is at index 1.
		assertEquals(after.get(1), game.nextRound2Question(null).questionInfo);
	}

	@Test
	public void round1QuestionsCycleWithinTheirCategory()
	{
		Screens.startGame(1);
		GameState game = BullseyeApplication.g_App.gameState;
		List categories = new ArrayList(game.round1Topics);
		// Bullseye is checked as a category alongside the topics.
		categories.add("Bullseye");
		for( Object category : categories )
		{
			List inCategory = new ArrayList();
			for( Object q : game.round1Questions )
				if( category.equals(((Map)q).get("Category")) )
					inCategory.add(q);
			GameQuestion question = null;
			// Makes one more call than the category has questions, so the last call wraps back to
			// the category's first question.
			for( int i = 0 ; i <= inCategory.size() ; i++ )
			{
				question = game.nextRound1Question((String)category, question);
				assertEquals(inCategory.get(i % inCategory.size()), question.questionInfo);
			}
		}
	}
}
