/*
 * Application object that holds the current game, loads and refreshes question packs and the list
 * of other games, and keeps settings, scores, prizes, purchases and feed text in the app's private
 * shared preferences. onCreate stores the instance in g_App before anything that reads
 * preferences, because getSharedPrefs and the inner tasks reach preferences through it. Question
 * data is read from the files folder first and from the bundled assets otherwise; a background
 * download at most once a week unzips new packs into the files folder and reloads the pack list.
 * The other-games list comes from a saved JSON copy or the bundled plist, filtered to this
 * device's layout and density, sorted, and refreshed from the network at most every 30 days.
 * Starting a game decrypts the chosen pack into a Map and copies its rounds into a new GameState.
 */
package com.mirevio.bullseye;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class BullseyeApplication extends OnlineApplication {
	/**
	 * Static access point set in onCreate; getSharedPrefs and hasBoughtAllIAPs go through it, so
	 * both need onCreate to have run.
	 */
	public static BullseyeApplication g_App;

	/**
	 * Replaced by each startNewGame or startNewOnlineGame; unlockPrizes reads it, so a game must
	 * have been started first.
	 */
	public GameState gameState;
	/**
	 * Raw list of Map entries. Each load builds a new list instead of clearing this one, so code
	 * holding the old reference keeps the old contents.
	 */
	public List moreGames;
	/**
	 * Called from MoreGamesTask.onPostExecute on the main thread once each download attempt ends.
	 */
	public IMoreGamesUpdated moreGamesUpdated;
	/**
	 * Array of Maps parsed from the pack-list plist by setupQuestionPacks; hasBoughtAllIAPs reads
	 * their "IAP" and "IsBuyAll" keys.
	 */
	Object[] questionPacks = null;

	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

	/**
	 * Non-null while a download runs, so startMoreGamesUpdate never starts a second one; cleared
	 * at the end of the task's onPostExecute.
	 */
	MoreGamesTask m_MoreGamesTask;

	/**
	 * The single looping music player; playMusic and stopMusic release it before it is replaced.
	 */
	MediaPlayer m_Music;
	/**
	 * Keeps each playing sound player referenced until its completion listener removes and
	 * releases it.
	 */
	List m_SFX;

	//Consumes every touch event
	public static View.OnTouchListener k_InterceptTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * One preferences file named after the package; every stored setting, score and flag in this
	 * class lives there.
	 */
	public static SharedPreferences getSharedPrefs()
	{
		return g_App.getSharedPreferences(g_App.getPackageName(), MODE_PRIVATE);
	}

	public BullseyeApplication()
	{
		super();

		moreGames = new ArrayList();
	}

    /**
     * Long arithmetic because of the L suffix: 1000*60*60*24*30 = 2,592,000,000 ms, which is above
     * the int maximum.
     */
    private static final long k_MoreGamesUpdateInterval = 1000L*60*60*24*30; //30 days
    private static final long k_MaxInitialMoreGamesUpdateTime = 1000L*60*60*24*30; //30 days
	/**
	 * Int arithmetic: 604,800,000 ms fits in an int and is widened when added to a long time; a
	 * span above about 24.8 days would need a long literal like the 30-day constants.
	 */
	private static final long k_TimeBetweenQuestionUpdates = 1000*60*60*24*7; //7 days
	/**
	 * The stored date defaults to 0, so the first call on a fresh install always starts a
	 * download; afterwards the task's onPostExecute pushes the date 30 days ahead.
	 */
	public void startMoreGamesUpdate() {
		if(m_MoreGamesTask == null && (new Date()).getTime() >= getSharedPrefs().getLong("MoreGamesUpdateDate", 0)) {
			m_MoreGamesTask = new MoreGamesTask();
			m_MoreGamesTask.execute(getResources().getString(R.string.more_games_url));
		}
	}

	/**
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// Assigned before any call that reaches getSharedPrefs, such as LoadMoreGames below.
		g_App = this;
		super.onCreate();

		// Runs synchronously at startup so questionPacks is filled before any screen asks about
		// purchases.
		setupQuestionPacks();

		// playSound adds to this list, so it relies on onCreate having run.
		m_SFX = new ArrayList();

        LoadMoreGames();

        // Parse is set up before enablePush, which subscribes through ParsePush.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Twitter(authConfig));

        // The first two mascots are always unlocked
        getSharedPrefs().edit().putBoolean("Mascot0Unlocked", true).commit();
        getSharedPrefs().edit().putBoolean("Mascot1Unlocked", true).commit();

        // The default of true makes a fresh install subscribe; disablePush stores false, which
        // stops later startups from subscribing.
        if(getSharedPrefs().getBoolean("PushEnabled", true)) {
            enablePush();
        }

        // NextQuestionUpdate defaults to 0, so the first launch downloads; each attempt then sets
        // it one week ahead.
        if((new Date()).getTime() >= getSharedPrefs().getLong("NextQuestionUpdate", 0)) {
            new QuestionPacksTask().execute(getResources().getString(R.string.question_packs_url));
        }
	}

    /**
     * Fills moreGames at startup from the saved JSON when present, else from the bundled plist,
     * keeping only entries whose "Device Type" equals the device key built below. Any exception
     * leaves the list as it was.
     */
    private void LoadMoreGames() {
        try{
            // A list saved by MoreGamesTask is already filtered for this device and sorted
            String savedGames = getSharedPrefs().getString("MoreGames", null);
            if(savedGames != null) {
                // Gson decodes each JSON object as a Map, so later casts to Map still work; "Sort
                // Order" was saved as a String and stays one.
                moreGames = new Gson().fromJson(savedGames, ArrayList.class);
                return;
            }

            InputStream inStream = getAssets().open("more_gameshows.plist");
            Object javaObject = PropertyListParser.parse(inStream).toJavaObject();
            inStream.close();

            if(javaObject instanceof Object[]) {
                Object[] games = (Object[])javaObject;

                moreGames = new ArrayList();

                String densitySuffix;
                // Density buckets: 480 and up is xxhdpi, 320 to 479 xhdpi, 240 to 319 hdpi, lower
                // mdpi; for example, 420 dpi gives xhdpi.
                if(getResources().getDisplayMetrics().densityDpi >= 480) {
                    densitySuffix = "xxhdpi";
                }
                else if(getResources().getDisplayMetrics().densityDpi >= 320) {
                    densitySuffix = "xhdpi";
                }
                else if(getResources().getDisplayMetrics().densityDpi >= 240) {
                    densitySuffix = "hdpi";
                }
                else {
                    densitySuffix = "mdpi";
                }

                String screenSizeSuffix = "";
                int screenSize = getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;

                // Small and undefined sizes leave the size part empty, so the key then has two
                // underscores in a row.
                switch (screenSize) {
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        screenSizeSuffix = "xlarge";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        screenSizeSuffix = "large";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        screenSizeSuffix = "normal";
                        break;
                    default:
                        break;
                }

                // For example, if the string resource read tab, an xlarge 240 dpi screen gives
                // tab_xlarge_hdpi.
                String deviceType = getResources().getString(R.string.device_type_name) + "_" + screenSizeSuffix + "_" + densitySuffix;

                for(Object game: games) {
                    Map gameInfo = (Map)game;
                    String gameDeviceType = (String)gameInfo.get("Device Type");

                    // The match is exact, and entries with no "Device Type" are dropped.
                    if(gameDeviceType != null && gameDeviceType.equals(deviceType))
                        moreGames.add(gameInfo);
                }

                // Orders by the number in "Sort Order". A missing or non-numeric value throws
                // inside the try: if str1 is "3" and str2 is missing, i1 is 3 and i2 stays 0, so
                // the pair compares as 3 against 0; if str1 fails first, both stay 0 and compare
                // equal.
                Collections.sort(moreGames, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Map gameInfo1 = (Map)lhs;
                        Map gameInfo2 = (Map)rhs;
                        String key = "Sort Order";
                        String str1 = (String)gameInfo1.get(key);
                        String str2 = (String)gameInfo2.get(key);
                        Integer i1 = 0;
                        Integer i2 = 0;
                        try {
                            i1 = Integer.parseInt(str1);
                            i2 = Integer.parseInt(str2);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        return i1.compareTo(i2);
                    }
                });
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

	public interface IMoreGamesUpdated
	{
		void onMoreGamesUpdated();
	}

	/**
	 * Prefers the downloaded list in the files folder and falls back to the bundled asset; returns
	 * null only if both opens fail. The caller owns and closes the stream.
	 */
	public InputStream getQuestionPacksStream() {
		InputStream inputStream = null;
		try {
			File question_packs = new File(getFilesDir(), "QuestionPacks.plist");
			if(question_packs.exists()) {
				try {
					inputStream = new FileInputStream(question_packs);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(inputStream != null) {
				return inputStream;
			}

			inputStream = getAssets().open("questions/QuestionPacks.plist");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return inputStream;
	}

	/**
	 * Same lookup for a single pack: the filename plus ".droid", first in the files folder, then
	 * under questions/ in the assets.
	 */
	public InputStream getQuestionPackStream(String filename) {
		InputStream inputStream = null;
		try {
			File question_packs = new File(getFilesDir(), filename+".droid");
			if(question_packs.exists()) {
				try {
					inputStream = new FileInputStream(question_packs);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(inputStream != null)
				return inputStream;

			inputStream = getAssets().open("questions/"+filename+".droid");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return inputStream;
	}

	/**
	 * Parses the pack list into questionPacks; the root must be an array.
	 */
	void setupQuestionPacks()
	{
		/*
		 * Set up question pack info
		 */
		InputStream inStream = getQuestionPacksStream();
		NSArray root = null;
		try
		{
			root = (NSArray)PropertyListParser.parse(inStream);
			inStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			//A stored list that can't be read is dropped for the one that comes with the app
			if(new File(getFilesDir(), "QuestionPacks.plist").delete())
			{
				// The file is gone now, so the retry reads the bundled asset; a second failure
				// cannot recurse again, because deleting a missing file returns false.
				setupQuestionPacks();
				return;
			}
		}

		// dd-plist turns the NSArray into an Object[] whose dictionaries become Maps.
		questionPacks = (Object[])root.toJavaObject();
	}

    /**
     * The flag is stored before the subscription outcome is known; the callback only logs the
     * result.
     */
    public void enablePush() {
        getSharedPrefs().edit().putBoolean("PushEnabled", true).commit();
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
    }

    /**
     * Stores the flag so onCreate stops subscribing on later launches, then unsubscribes in the
     * background.
     */
    public void disablePush() {
        getSharedPrefs().edit().putBoolean("PushEnabled", false).commit();
        ParsePush.unsubscribeInBackground("");
    }

	@Override
	public boolean unlockMascot(int mascotIndex, ViewGroup rootView) {
		return false;
	}

	/**
	 * doInBackground makes a conditional GET and saves the body to a temp file, returning its path
	 * or null; onPostExecute unzips that file into the files folder on the main thread.
	 */
	class QuestionPacksTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			InputStream inStream = null;
			OutputStream outStream = null;
			HttpURLConnection connection = null;

			try
			{
				URL url = new URL(params[0]);
				connection = (HttpURLConnection)url.openConnection();

				SharedPreferences prefs = getSharedPrefs();
				// The Last-Modified value of the last successful download is sent back as
				// If-Modified-Since; while it is still empty, the request is unconditional.
				String modifiedTime = prefs.getString("LastQuestionUpdateModifiedTime", "");

				if(modifiedTime.length() > 0) {
					connection.setRequestProperty("If-Modified-Since", modifiedTime);
					Log.d(getPackageName(), "Checking server for modified since: "+modifiedTime);
				}

				connection.connect();

				// A 304 means nothing changed; any status other than 200 or 304 is only logged.
				// Both return null, so onPostExecute does no unzipping.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
						SharedPreferences.Editor editor = getSharedPrefs().edit();
						//Set next update time
						editor.putLong("NextQuestionUpdate", (new Date()).getTime()+k_TimeBetweenQuestionUpdates);
						editor.commit();

						Log.d(getPackageName(), "Server not updated.");
					} else {
						Log.d(getPackageName(), "Error getting question packs");
					}

					return null;
				}

				inStream = connection.getInputStream();
				// A null suffix gives a .tmp file in the default temp folder; onPostExecute
				// deletes it after unzipping.
				File outFile = File.createTempFile("Questions", null);

				outStream = new FileOutputStream(outFile);

				byte data[] = new byte[1024];
				int count;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = inStream.read(data)) > 0)
				{
					outStream.write(data, 0, count);
				}

				SharedPreferences.Editor editor = getSharedPrefs().edit();
				//Set last update modified time
				String value = connection.getHeaderField("Last-Modified");
				if(value != null) {
					editor.putString("LastQuestionUpdateModifiedTime", value);
				}
				editor.commit();

				Log.d(getPackageName(), "Updated question packs");

				return outFile.getAbsolutePath();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(outStream != null)
				{
					try
					{
						outStream.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				if(connection != null)
				{
					connection.disconnect();
				}
			}

			// Reached only after an exception.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			InputStream inStream = null;
			ZipInputStream zipStream = null;

			//Always set next update regardless of success
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			//Set next update time
			editor.putLong("NextQuestionUpdate", (new Date()).getTime()+k_TimeBetweenQuestionUpdates);
			editor.commit();

			if(result != null)
			{
				try
				{
					File outFolder = getFilesDir();

					inStream = new FileInputStream(result);
					zipStream = new ZipInputStream(new BufferedInputStream(inStream));
					ZipEntry entry;
					byte[] data = new byte[1024];

					// Each entry is written under its own name in the files folder. For example,
					// an entry QuestionPacks.plist replaces the list read by
					// getQuestionPacksStream, and an entry ending in .droid replaces that pack.
					while ((entry = zipStream.getNextEntry()) != null)
					{
						/*
						 * Extract the entry
						 */
						String filename = entry.getName();

						File newFile = new File(outFolder, filename);

						//Skip entries that would end up outside the files folder
						if(!newFile.getCanonicalPath().startsWith(outFolder.getCanonicalPath() + File.separator)) {
							continue;
						}

						// Note: need to create parent directory first, otherwise would fail on zipped up folders
						File parent = entry.isDirectory() ? newFile : newFile.getParentFile();
						if(!parent.exists()) {
							if(!parent.mkdirs()) {
								continue; //If we couldn't create the folder, skip the entry
							}
						}

						//Skip writing directories - just files
						if(newFile.isDirectory()) {
							continue;
						}
						if(newFile.exists()) {
							newFile.delete();
						}

						FileOutputStream output = new FileOutputStream(newFile);
						int count;
						// On a ZipInputStream, read returns -1 at the end of the current entry,
						// not of the whole archive.
						while ((count = zipStream.read(data)) != -1)
						{
							output.write(data, 0, count);
						}
						output.close();
						zipStream.closeEntry();
					}
					// Reloads the pack list only after every entry is written; an exception part
					// way through skips the reload.
					setupQuestionPacks();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(zipStream != null)
					{
						try
						{
							zipStream.close();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					if(inStream != null)
					{
						try
						{
							inStream.close();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					//The downloaded zip is not needed once unzipped
					new File(result).delete();
				}
			}
		}
	}

	/**
	 * Downloads the other-games plist into memory and returns its root array, or null on a non-200
	 * status, a non-array root or any exception.
	 */
	class MoreGamesTask extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... params)
		{
			InputStream inStream = null;
			HttpURLConnection connection = null;

			try
			{
				URL url = new URL(params[0]);
				connection = (HttpURLConnection)url.openConnection();
				connection.connect();

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}

				int fileLength = connection.getContentLength();

				inStream = connection.getInputStream();
				// getContentLength is -1 when the length is unknown; the buffer then starts at
				// capacity 1 and grows as data is appended.
				ByteArrayBuffer baf = new ByteArrayBuffer(fileLength > 0 ? fileLength : 1);

				byte data[] = new byte[512];
				int count;
				while ((count = inStream.read(data)) != -1) {
					baf.append(data, 0, count);
				}

				Object root = PropertyListParser.parse(baf.toByteArray()).toJavaObject();
				if(root instanceof Object[]) {
					return (Object[])root;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				if(connection != null)
				{
					connection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);

			try {
				if(result != null) {
					moreGames = new ArrayList();

					String densitySuffix;
					if(getResources().getDisplayMetrics().densityDpi >= 480) {
						densitySuffix = "xxhdpi";
					}
					else if(getResources().getDisplayMetrics().densityDpi >= 320) {
						densitySuffix = "xhdpi";
					}
					else if(getResources().getDisplayMetrics().densityDpi >= 240) {
						densitySuffix = "hdpi";
					}
					else {
						densitySuffix = "mdpi";
					}

					String screenSizeSuffix = "";
					int screenSize = getResources().getConfiguration().screenLayout
							& Configuration.SCREENLAYOUT_SIZE_MASK;

					switch (screenSize) {
						case Configuration.SCREENLAYOUT_SIZE_XLARGE:
							screenSizeSuffix = "xlarge";
							break;
						case Configuration.SCREENLAYOUT_SIZE_LARGE:
							screenSizeSuffix = "large";
							break;
						case Configuration.SCREENLAYOUT_SIZE_NORMAL:
							screenSizeSuffix = "normal";
							break;
						default:
							break;
					}

					String deviceType = getResources().getString(R.string.device_type_name) + "_" + screenSizeSuffix + "_" + densitySuffix;

					for(Object game: result) {
						Map gameInfo = (Map)game;
						String gameDeviceType = (String)gameInfo.get("Device Type");

						if(gameDeviceType != null && gameDeviceType.equals(deviceType))
							moreGames.add(gameInfo);
					}

					Collections.sort(moreGames, new Comparator() {
						@Override
						public int compare(Object lhs, Object rhs) {
							Map gameInfo1 = (Map)lhs;
							Map gameInfo2 = (Map)rhs;
							String key = "Sort Order";
							String str1 = (String)gameInfo1.get(key);
							String str2 = (String)gameInfo2.get(key);
							Integer i1 = 0;
							Integer i2 = 0;
							try {
								i1 = Integer.parseInt(str1);
								i2 = Integer.parseInt(str2);
							} catch(Exception e) {
								e.printStackTrace();
							}
							return i1.compareTo(i2);
						}
					});

					SharedPreferences prefs = getSharedPrefs();
					Gson gson = new Gson();
					// Written as a JSON array, which LoadMoreGames reads back as an ArrayList.
					prefs.edit().putString("MoreGames", gson.toJson(moreGames.toArray())).commit();
				}

				//Notify listener regardless of success
				if(moreGamesUpdated != null)
					moreGamesUpdated.onMoreGamesUpdated();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// This sits outside the try, so the next date is set even when filtering or the
			// listener throws.
			SharedPreferences prefs = getSharedPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			//Regardless of the success or failure of the update, set the next update time in any case
			Date now = new Date();
			long nowTime = now.getTime();

			long nextUpdateDate = nowTime+k_MoreGamesUpdateInterval;
			editor.putLong("MoreGamesUpdateDate", nextUpdateDate);
			editor.commit();

			// Cleared last so that startMoreGamesUpdate can start a new task once the stored date
			// has passed.
			m_MoreGamesTask = null;
		}
	}

	/**
	 * Counts finished game starts; the achievement fires only when the count reaches exactly 25,
	 * so only once.
	 */
	public void registerGamePlayed() {
		SharedPreferences prefs = getSharedPrefs();
		int numGames = prefs.getInt("NumGamesPlayed", 0);
		numGames++;

		if(numGames == 25)
			unlockAchievement(R.string.BE_ACH_05);

		prefs.edit().putInt("NumGamesPlayed", numGames).commit();
	}

    /**
     * The AES key is the 16-byte MD5 digest of the package name in UTF-8. The ObjectInputStream
     * constructor reads the stream header, so a decryption or format error shows up here and the
     * method returns null. A null return makes the caller's readObject throw a
     * NullPointerException, which its catch turns into the fallback pack.
     */
    ObjectInputStream decryptQuestionStream(InputStream inStream) {

        ObjectInputStream stream = null;
        try{

            byte[] bytes = getPackageName().getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytes);
            Cipher cipher = Cipher.getInstance("AES");
            Key key = new SecretKeySpec(thedigest, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            CipherInputStream cipherIn = new CipherInputStream(inStream, cipher);
            stream = new ObjectInputStream(cipherIn);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    //Questions of the free pack that comes with the app, for a game whose pack can't be read
    Map readFreeQuestionPack() {
        try{
            ObjectInputStream objectStream = decryptQuestionStream(getAssets().open("questions/General Knowledge.droid"));
            Map questions = (Map)objectStream.readObject();
            objectStream.close();
            return questions;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a fresh GameState from the pack named in preferences. On any read failure, the
     * preference is switched to the free pack, so later games also use it.
     */
    public void startNewGame()
    {
        gameState = new GameState();

        registerGamePlayed();

        SharedPreferences prefs = getSharedPrefs();
        String qPack = prefs.getString("QuestionPack", "");

        Map questions = null;
        try{

            InputStream inStream = getQuestionPackStream(qPack);
            ObjectInputStream objectStream = decryptQuestionStream(inStream);
            questions = (Map)objectStream.readObject();
            objectStream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            //A pack that can't be read gives way to the free one that comes with the app
            prefs.edit().putString("QuestionPack", "General Knowledge").commit();
            questions = readFreeQuestionPack();
        }

        // A pack Map holds three arrays under "Round 1 Topics", "Round 1" and "Round 2", copied
        // into new lists.
        Object[] temp = (Object[])questions.get("Round 1 Topics");
        gameState.round1Topics = new ArrayList();
        Collections.addAll(gameState.round1Topics, temp);
        temp = (Object[])questions.get("Round 1");
        gameState.round1Questions = new ArrayList();
        Collections.addAll(gameState.round1Questions, temp);
        temp = (Object[])questions.get("Round 2");
        gameState.round2Questions = new ArrayList();
        Collections.addAll(gameState.round2Questions, temp);
        // NumPlayers defaults to 0, which goes to the else branch and reads Player2Name.
        gameState.numPlayers = prefs.getInt("NumPlayers", 0);
        gameState.player1Name = prefs.getString("Player1Name", "");
        if(gameState.numPlayers == 1) {
            gameState.player2Name = "COMPUTER";
        }
        else {
            gameState.player2Name = prefs.getString("Player2Name", "");
        }
        // Called only after every field above is set.
        gameState.startNewGame();
    }

    /**
     * Holds the encrypted question Map shared for an online match, in the same format as a pack.
     */
    public String getOnlineQuestionFilePath() {
        return getFilesDir().getAbsolutePath() + "/onlinequestions";
    }

    /**
     * With useOtherPlayersQuestions set, it reads the questions stored for the online match;
     * otherwise it reads the selected pack as startNewGame does. The online fallback does not
     * change the stored pack choice.
     */
    void startNewOnlineGame(boolean useOtherPlayersQuestions) {

        gameState = new GameState();

        registerGamePlayed();

        SharedPreferences prefs = getSharedPrefs();
        String qPack = prefs.getString("QuestionPack", "");

        Map questions = null;
        if(useOtherPlayersQuestions) {
            //Load the questions stored for the online game
            String filesPath = getOnlineQuestionFilePath();
            File questionsFile = new File(filesPath);

            ObjectInputStream objectStream = null;
            try {

                InputStream inStream = new BufferedInputStream(new FileInputStream(questionsFile));
                objectStream = decryptQuestionStream(inStream);
                questions = (Map)objectStream.readObject();
            }
            catch(Exception e){
                e.printStackTrace();
                //Questions from the other device that can't be read here failed there too, so both play the free pack
                questions = readFreeQuestionPack();
            }
            finally {
                if(objectStream != null) {
                    try{
                        objectStream.close();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            //Load questions from the selected question pack
            try{

                InputStream inStream = getQuestionPackStream(qPack);
                ObjectInputStream objectStream = decryptQuestionStream(inStream);
                questions = (Map)objectStream.readObject();
                objectStream.close();
            }
            catch(Exception e) {
                //A pack that can't be read gives way to the free one that comes with the app
                prefs.edit().putString("QuestionPack", "General Knowledge").commit();
                questions = readFreeQuestionPack();
            }
        }

        Object[] temp = (Object[])questions.get("Round 1 Topics");
        gameState.round1Topics = new ArrayList();
        Collections.addAll(gameState.round1Topics, temp);
        temp = (Object[])questions.get("Round 1");
        gameState.round1Questions = new ArrayList();
        Collections.addAll(gameState.round1Questions, temp);
        temp = (Object[])questions.get("Round 2");
        gameState.round2Questions = new ArrayList();
        Collections.addAll(gameState.round2Questions, temp);
        gameState.numPlayers = prefs.getInt("NumPlayers", 0);
        gameState.player1Name = prefs.getString("Player1Name", "");
        if(gameState.numPlayers == 1) {
            gameState.player2Name = "COMPUTER";
        }
        else {
            gameState.player2Name = prefs.getString("Player2Name", "");
        }

        // Set before gameState.startNewGame so the state sees it is an online game.
        gameState.isOnlineGame = true;
        gameState.startNewGame();
    }

    /**
     * Keeps 20 slots, HighScore0 to HighScore19 with matching names, with -1 for empty. index ends
     * one past the last slot whose score is strictly higher. With 90, 80, 70 stored, a new 80 gets
     * index 1 and goes ahead of the old 80; a new 75 gets index 2.
     */
    void saveHighScore(int score, String name)
    {
        SharedPreferences prefs = getSharedPrefs();

        List<Integer> scores = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        int index = 0;

        for(int i=0; i < 20; i++) {
            String scoreKey = String.format("HighScore%d", i);
            int s = prefs.getInt(scoreKey, -1);
            if(s > score)
            {
                index = i+1;
            }
            scores.add(new Integer(s));

            String nameKey = String.format("HighScoreName%d", i);
            String n = prefs.getString(nameKey, "");
            names.add(n);
        }

        // index is 20 only when all 20 stored scores beat the new one; then nothing is saved.
        if(index < 20) {
            scores.add(index, new Integer(score));
            names.add(index, name);

            //Trim lists back down to 20 - we will not need more than that
            if(scores.size() > 20) {
                // The insert made 21 entries, and the lowest one is dropped.
                scores.remove(scores.size()-1);
                names.remove(names.size()-1);
            }

            SharedPreferences.Editor editor = prefs.edit();
            for(int i=0; i < scores.size(); i++) {
                int s = scores.get(i);
                // Empty slots stay unwritten, so their keys keep reading as -1.
                if(s != -1) {
                    String key = String.format("HighScore%d", i);
                    editor.putInt(key, s);

                    String nameKey = String.format("HighScoreName%d", i);
                    String n = names.get(i);
                    editor.putString(nameKey, n);
                }
            }

            editor.commit();
        }

        // Called whether or not the score entered the local table.
        saveOnlineScore(score);
    }

	public boolean isPrizeUnlocked(int prize) {
		return getSharedPrefs().getBoolean("PRIZE_" + prize, false);
	}

	/**
	 * In a local game, both players' prizes are stored. In an online two-player game, only this
	 * device's player's prizes are stored: player 2 skips the first block, and player 1 skips the
	 * second.
	 */
	public void unlockPrizes() {
		SharedPreferences prefs = getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if(gameState.numPlayers == 1 || (!gameState.isOnlineGame || !gameState.isPlayer2)) {
			for(Integer i : gameState.player1PrizeIndices) {
				editor.putBoolean("PRIZE_" + i, true);
			}
		}
		if(gameState.numPlayers == 2 && (!gameState.isOnlineGame || gameState.isPlayer2)) {
			for (Integer i : gameState.player2PrizeIndices) {
				editor.putBoolean("PRIZE_" + i, true);
			}
		}
		editor.commit();

        boolean gotAllPrizes = true;
        // Achievement when all four prizes 16 to 19 are unlocked.
        for(int i = 16 ; i < 20 ; i++) {
            if(!isPrizeUnlocked(i)) {
                gotAllPrizes = false;
            }
        }

		if(gotAllPrizes)
			unlockAchievement(R.string.BE_ACH_04);
	}

	/**
	 * Looks up a raw resource by the lowercased name; an unknown name gives id 0 and no sound.
	 * Each sound gets its own player, so several can overlap.
	 */
	public void playSound(String resourceName) {
		int resourceId = getResources().getIdentifier(resourceName.toLowerCase(), "raw", getPackageName());
		if(resourceId != 0) {
			final MediaPlayer player = MediaPlayer.create(this, resourceId);
			if(player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						m_SFX.remove(player);
						player.setOnCompletionListener(null);
						player.release();
					}
				});

				m_SFX.add(player);

				// Volume comes from the "SFX" setting, between 0 and 1, defaulting to full.
				float sfxVolume = getSharedPrefs().getFloat("SFX", 1.0f);
				player.setVolume(sfxVolume, sfxVolume);
				player.start();
			}
		}
	}

	/**
	 * Any current music is stopped first; an unknown name leaves no music playing.
	 */
	public void playMusic(String resourceName) {
		stopMusic();

		int resourceId = getResources().getIdentifier(resourceName.toLowerCase(), "raw", getPackageName());
		if(resourceId != 0) {
			m_Music = MediaPlayer.create(this, resourceId);

			float musicVolume = getSharedPrefs().getFloat("Music", 1.0f);
			m_Music.setVolume(musicVolume, musicVolume);

			m_Music.setLooping(true);
			m_Music.start();
		}
	}

	public void stopMusic() {
		if(m_Music != null) {
			m_Music.stop();
			m_Music.release();
			m_Music = null;
		}
	}

	/**
	 * Purchase flags and cached prices are stored under keys built from the purchase id.
	 */
	public boolean isIAPUnlocked(String iap) {
		return getSharedPrefs().getBoolean("IAP_"+iap, false);
	}

	public String getIAPPrice(String iap) {
		return getSharedPrefs().getString("IAP_Price_"+iap, "");
	}

	public void updateIAPPrice(String iap, String price) {
		getSharedPrefs().edit().putString("IAP_Price_"+iap, price).commit();
	}

	public void unlockIAP(String iap) {
		getSharedPrefs().edit().putBoolean("IAP_"+iap, true).commit();
	}

	/**
	 * Walks questionPacks in order, ignoring packs without an IAP id; the first deciding pack sets
	 * the answer. An unlocked buy-all pack gives true, and a locked ordinary pack gives false;
	 * locked buy-all and unlocked ordinary packs decide nothing, and if no pack decides, the
	 * answer is true. For example, with packs [unlocked A, locked B, buy-all C], B decides false.
	 * Needs questionPacks from onCreate.
	 */
	public boolean hasBoughtAllIAPs() {
		boolean hasBoughtAllIAPs = true;
		for(Object obj: questionPacks) {
			Map qp = (Map)obj;
			String iap = (String)qp.get("IAP");
			if(iap != null && iap.length() > 0) {
				Boolean isBuyAll = (Boolean)qp.get("IsBuyAll");
				if(g_App.isIAPUnlocked(iap)) {
					if(isBuyAll != null && isBuyAll != false) {
						hasBoughtAllIAPs = true;
						break;
					}
				}
				else {
					if(isBuyAll == null || isBuyAll == false) {
						hasBoughtAllIAPs = false;
						break;
					}
				}
			}
		}
		return hasBoughtAllIAPs;
	}

	/**
	 * Keeps the newest feed item: the text is stored only if updateDate is at or after the stored
	 * date. Dates are saved in the FULL date-time format of the default locale and parsed back; an
	 * unparseable stored date counts as none, so the new item is stored.
	 */
	public void updateFeed(String itemText, Date updateDate) {
		String lastFeedDateString = getSharedPrefs().getString("LastFeedDate", "");
		Date lastFeedDate = null;

		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		if(lastFeedDateString.length() > 0) {
			try {
				lastFeedDate = format.parse(lastFeedDateString);
			}
			catch(java.text.ParseException e) {
				e.printStackTrace();
			}
		}

		if(lastFeedDate == null || lastFeedDate.before(updateDate) || lastFeedDate.equals(updateDate)) {
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putString("LastFeedTitle", itemText);
			editor.putString("LastFeedDate", format.format(updateDate));
			editor.commit();
		}
	}

	public String getFeedItem() {
		// Until updateFeed stores something, the default text from resources is shown.
		return getSharedPrefs().getString("LastFeedTitle", getResources().getString(R.string.default_feed_item));
	}

	public boolean advertsRemoved() {
		// Ads are off when the build resource disables them or when hasBoughtAllIAPs reports true.
		boolean adverts_enabled = getResources().getBoolean(R.bool.adverts_enabled);
		if(!adverts_enabled) {
			return true;
		}
		else if(hasBoughtAllIAPs()) {
			return true;
		}
		return false;
	}

}
