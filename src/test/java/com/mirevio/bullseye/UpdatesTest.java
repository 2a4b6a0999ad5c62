/*
 * Serves question packs, a more-games list and a news feed from a local HttpServer. Every response
 * carries MODIFIED as Last-Modified, and a request whose If-Modified-Since equals it gets 304 with
 * no body. The server records every If-Modified-Since it receives, and can hold the more-games
 * reply on the gate latch. The tests trigger the application's update tasks and then call
 * finishTasks. That drains the AsyncTask serial queue and runs the main looper before the stored
 * files, preferences and views are checked.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background updates from a server in the test on the port the URL settings name. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest
{
	static final String MODIFIED = "Wed, 01 Jan 2025 00:00:00 GMT";
	/**
	 * Milliseconds in a day, 86,400,000; seven of them are 604,800,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	static HttpServer server;
	static byte[] zip, sport;
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread clears and
	 * reads it.
	 */
	static final List<String> ifModifiedSince = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Count 0 lets await return at once; a test swaps in a latch of 1 to hold the more-games reply
	 * until it counts down.
	 */
	static CountDownLatch gate = new CountDownLatch(0);

	/**
	 * Two entries for bullseye_normal_mdpi with sort orders 2 and 1, and one for another device
	 * type; the tests expect Alpha first, Beta second and no Gamma.
	 */
	static final String GAMES = "<plist><array>"
			+ game("bullseye_normal_mdpi", "2", "Beta") + game("bullseye_normal_mdpi", "1", "Alpha") + game("bullseye_large_xhdpi", "0", "Gamma")
			+ "</array></plist>";
	/**
	 * Items are out of date order and Newest sits in the middle, so the ticker test fails if the
	 * app picks by position instead of date.
	 */
	static final String FEED = "<rss><channel>"
			+ item("Older", "Mon, 01 Jan 2024 10:00:00 +0000") + item("Newest", "Fri, 01 Mar 2024 10:00:00 +0000") + item("Oldest", "Fri, 01 Dec 2023 10:00:00 +0000")
			+ "</channel></rss>";

	@BeforeClass
	public static void serve() throws Exception
	{
		sport = Files.readAllBytes(Path.of("src/main/assets/questions/Sport.droid"));
		// Renaming Sport to Darts lets a test tell the downloaded list from the bundled one by the
		// title of pack 2.
		String packs = Files.readString(Path.of("src/main/assets/questions/QuestionPacks.plist")).replace(">Sport<", ">Darts<");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ZipOutputStream out = new ZipOutputStream(bytes) )
		{
			// The first entry's name climbs out of the folder it is unpacked into; the first test
			// checks no outside.droid appears in the parent of filesDir.
			for( Object[] entry : new Object[][] { { "../outside.droid", sport }, { "QuestionPacks.plist", packs.getBytes() }, { "Darts.droid", sport } } )
			{
				out.putNextEntry(new ZipEntry((String)entry[0]));
				out.write((byte[])entry[1]);
			}
		}
		zip = bytes.toByteArray();
		// The port must match the one in the app's URL settings; backlog 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			// Any path other than the zip and the feed gets the games plist.
			byte[] body = path.equals("/questions.zip") ? zip : (path.equals("/feed.rss") ? FEED : GAMES).getBytes();
			if( since != null )
				ifModifiedSince.add(since);
			// Waits before any header is sent, so the app's more-games task stays blocked on the
			// response.
			if( path.equals("/more_gameshows.plist") )
				await(gate);
			exchange.getResponseHeaders().set("Last-Modified", MODIFIED);
			// A length of -1 sends no body. Example: since equal to MODIFIED gives 304 and -1,
			// while no header gives 200 with the full body length.
			exchange.sendResponseHeaders(MODIFIED.equals(since) ? 304 : 200, MODIFIED.equals(since) ? -1 : body.length);
			exchange.getResponseBody().write(MODIFIED.equals(since) ? new byte[0] : body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	/** Lets the question pack download that the app starts with finish. */
	@Before
	public void appStarted() throws Exception
	{
		finishTasks();
	}

	@Test
	public void questionPacksAreUnzippedInsideFilesAndReloadedThenNotModifiedOnlyMovesNextUpdate() throws Exception
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		SharedPreferences prefs = Screens.prefs();
		File files = app.getFilesDir();
		assertArrayEquals(sport, Files.readAllBytes(new File(files, "Darts.droid").toPath()));
		assertFalse(new File(files.getParentFile(), "outside.droid").exists());
		assertEquals("Darts", ((Map)app.questionPacks[2]).get("Title"));
		assertEquals(MODIFIED, prefs.getString("LastQuestionUpdateModifiedTime", null));
		// The 60000 ms delta covers the time between the app storing now plus 7 days and this
		// check.
		assertEquals(System.currentTimeMillis() + 7 * DAY, prefs.getLong("NextQuestionUpdate", 0), 60000);

		Object[] packs = app.questionPacks;
		// Zeroing the next update time and running the task directly makes the app send the stored
		// Last-Modified; the server answers 304, so the pack array must stay the same instance
		// while the next update still moves a week ahead.
		prefs.edit().putLong("NextQuestionUpdate", 0).commit();
		ifModifiedSince.clear();
		app.new QuestionPacksTask().execute(app.getString(R.string.question_packs_url));
		finishTasks();
		assertEquals(List.of(MODIFIED), ifModifiedSince);
		assertSame(packs, app.questionPacks);
		assertEquals(System.currentTimeMillis() + 7 * DAY, prefs.getLong("NextQuestionUpdate", 0), 60000);

		// A stored list cut short, as by a stop while unzipping, gives way to the bundled one at the next start
		Path stored = new File(files, "QuestionPacks.plist").toPath();
		// Keeps only the first 200 bytes of the stored list.
		Files.write(stored, Arrays.copyOf(Files.readAllBytes(stored), 200));
		// Running onCreate again on the same application makes it load the stored list once more.
		app.onCreate();
		assertEquals("Sport", ((Map)app.questionPacks[2]).get("Title"));
		assertEquals(3, ((ListView)Screens.open(QuestionPacks.class).findViewById(R.id.questions)).getCount());
	}

	@Test
	public void moreGamesListIsReplacedForThisDeviceAndTheOpenScreenRebuilt() throws Exception
	{
		BullseyeApplication app = BullseyeApplication.g_App;
		// The held reply keeps the bundled list on screen, so the title is still Quiz Night until
		// the gate opens.
		gate = new CountDownLatch(1);
		Screens.open(MainMenuActivity.class);
		MoreGamesActivity more = Screens.open(MoreGamesActivity.class);
		TextView title = (TextView)more.findViewById(R.id.gameName);
		assertEquals("Quiz Night", title.getText().toString());
		gate.countDown();
		finishTasks();
		// Also runs anything posted with a delay of up to 100 ms, so the screen's rebuild has
		// happened.
		Screens.idleFor(100);
		assertEquals("Alpha", title.getText().toString());
		assertEquals(2 + 2, ((ViewGroup)more.findViewById(R.id.scrollViewContents)).getChildCount());
		assertEquals("Beta", ((Map)app.moreGames.get(1)).get("App Title"));
		assertEquals(System.currentTimeMillis() + 30 * DAY, Screens.prefs().getLong("MoreGamesUpdateDate", 0), 60000);
		// With the update date 30 days ahead, a second call must leave m_MoreGamesTask null.
		app.startMoreGamesUpdate();
		assertNull(app.m_MoreGamesTask);

		// The next start keeps the downloaded list
		app.onCreate();
		more = Screens.open(MoreGamesActivity.class);
		assertEquals("Alpha", ((TextView)more.findViewById(R.id.gameName)).getText().toString());
	}

	@Test
	public void newestFeedItemReachesTheTicker() throws Exception
	{
		Screens.open(MainMenuActivity.class);
		finishTasks();
		// A fresh main menu is opened after the feed task finishes; the loop then gives the ticker
		// up to 100 × 20 ms, 2 seconds, to show its first item.
		ViewGroup ticker = (ViewGroup)Screens.open(MainMenuActivity.class).findViewById(R.id.ticker);
		for( int wait = 0 ; ticker.getChildCount() == 0 && wait < 100 ; wait++ )
		{
			Thread.sleep(20); // the ticker moves on a Timer thread
			Screens.idle();
		}
		finishTasks();
		assertEquals("Newest", ((TextView)ticker.getChildAt(0)).getText().toString());
	}

	/** The app's AsyncTasks run one after another: waits for those started so far and runs what they post. */
	private static void finishTasks() throws Exception
	{
		// SERIAL_EXECUTOR runs its tasks one after another, so this countDown runs only after
		// every task queued before it has finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		await(done);
		// Runs what those tasks posted back to the main looper, such as their onPostExecute.
		Screens.idle();
	}

	private static void await(CountDownLatch latch)
	{
		try
		{
			// The boolean result is ignored, so after 10 seconds the caller goes on whether or not
			// the latch reached zero.
			latch.await(10, TimeUnit.SECONDS);
		}
		catch( InterruptedException e )
		{
			// Wrapped in an unchecked exception so await can also be called inside the server
			// handler lambda.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds one more-games plist dict; the title doubles as the end of the app URL, and every
	 * entry shares one image name.
	 */
	private static String game(String device, String order, String title)
	{
		return "<dict><key>Device Type</key><string>" + device + "</string><key>Sort Order</key><string>" + order
				+ "</string><key>Image Name</key><string>moregames_darts.png</string><key>App URL</key><string>https://example.com/" + title
				+ "</string><key>App Title</key><string>" + title + "</string></dict>";
	}

	private static String item(String title, String date)
	{
		return "<item><title>" + title + "</title><pubDate>" + date + "</pubDate></item>";
	}
}
