/*
 * Shows the question packs read from the application's property-list stream, with a price or PLAY
 * beside each one, and sends a tap to a purchase, to another copy of this screen, or to name
 * entry. rebuildPackList replaces m_QuestionPacks and recomputes m_bBoughtAll. The adapter and the
 * click listener both read these two fields. So a rebuild must happen before the adapter is
 * notified, which iapsUpdated does on every resume and after purchase changes. While m_bBoughtAll
 * is set, array entry 0 is hidden by shifting every row index up by one.
 */
package com.mirevio.bullseye;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionPacks extends MenuActivity
{
	/**
	 * Entries are maps keyed by Title, IAP, IsBuyAll or GoToBuyMore; the whole array is replaced
	 * on each rebuild.
	 */
	Object m_QuestionPacks[] = null;
	/**
	 * Also sets the one-row offset used by getCount, getItem and onItemClick.
	 */
	boolean m_bBoughtAll = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

    	// Must run before the loop below, which iterates m_QuestionPacks.
    	rebuildPackList();

    	// Only packs with a non-empty IAP id are purchasable; those ids are handed to updateIAPs.
    	List<String> skus = new ArrayList<String>(); 
    	for( Object pack : m_QuestionPacks )
    	{
    		Map m = (Map)pack;
    		String IAP = (String)m.get("IAP");
    		if( IAP != null && IAP.length() > 0 )
    			skus.add( IAP );
    	}
		updateIAPs( skus );
    	
        setContentView(R.layout.questionpacks);

        ListView lv = (ListView)findViewById( R.id.questions );
        lv.setAdapter(new BaseAdapter()
        {
			@Override
			public boolean areAllItemsEnabled() { return true; }
			@Override
			public boolean isEnabled(int position) { return true; }
			@Override
			public void registerDataSetObserver(DataSetObserver observer) { super.registerDataSetObserver(observer); }
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) { super.unregisterDataSetObserver(observer); }
			@Override
			public int getCount() { return m_bBoughtAll ? m_QuestionPacks.length - 1 : m_QuestionPacks.length; }
			@Override
			public Object getItem(int position) { return m_bBoughtAll ? m_QuestionPacks[position + 1] : m_QuestionPacks[position]; }
			@Override
			public long getItemId(int position) { return position; }
			@Override
			public boolean hasStableIds() { return false; }
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled cell is safe to reuse because the title and every price branch below
				// overwrite the old text.
				if( null == convertView )
			        convertView = getLayoutInflater().inflate( R.layout.questionpack_cell, null );
				
	            TextView button = (TextView) convertView.findViewById(R.id.packName);
				Map<String, Object> m = (Map<String, Object>)getItem(position);
	            String title = (String)m.get("Title");
	            button.setText( title );
	            button.setTypeface( k_MainFont );
	            
	            String IAP = (String)m.get("IAP");
	            TextView price = (TextView) convertView.findViewById(R.id.packPrice);
	            // Purchasable packs show PLAY once unlocked or once everything is bought,
	            // otherwise their store price; free packs show PLAY; the synthetic buy-more row
	            // shows nothing.
	            if( IAP != null && IAP.length() > 0 )
	            {
	            	if( BullseyeApplication.g_App.isIAPUnlocked(IAP) || BullseyeApplication.g_App.hasBoughtAllIAPs() )
	            		price.setText( "PLAY" );
	            	else
	            		price.setText( BullseyeApplication.g_App.getIAPPrice(IAP) );
	            }
	            else if( m.get("GoToBuyMore") == null )
            		price.setText( "PLAY" );
	            else
            		price.setText( "" );
	            price.setTypeface( k_MainFont );
	            
		        return convertView;
			}
			@Override
			public int getItemViewType(int position) { return 0; }
			@Override
			public int getViewTypeCount() { return 1; }
			@Override
			public boolean isEmpty() { return m_QuestionPacks.length == 0; }
        });
        
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    	    @Override
    	    public void onItemClick( AdapterView<?> adapterView, View view, int pos, long id )
    	    {
    	    	Map<String, Object> m;
    	    	
    	    	// Repeats getItem's offset, so the two must change together.
    	    	if( m_bBoughtAll )
    	        	m = (Map<String, Object>)m_QuestionPacks[pos + 1];
    	    	else
    	        	m = (Map<String, Object>)m_QuestionPacks[pos];
    	    	
            	String IAP = (String)m.get("IAP");
    	    	// A locked purchasable pack starts a purchase instead of playing.
    	    	if( IAP != null && IAP.length() > 0 && !BullseyeApplication.g_App.isIAPUnlocked(IAP) && !BullseyeApplication.g_App.hasBoughtAllIAPs() )
    	    	{
    	    		purchaseIAP( IAP );
    	    	}
    	    	else
    	    	{
    	        	playButtonSound();
    	    		
    	    		// Opens another QuestionPacks with StartingGame false, so its rebuild skips
    	    		// filtering and lists locked packs to buy.
    	    		if( m.get("GoToBuyMore") != null )
    	    		{
    	    			Intent intent = new Intent();
    	    			intent.setClass(getApplicationContext(), QuestionPacks.class);
    	    			intent.putExtra( "StartingGame", false );
    	    			intent.putExtra( "TwoPlayer", getIntent().getBooleanExtra("TwoPlayer", false));
    	    			startActivity(intent);
    	    		}
    	    		else
    	    		{
    	    			String title = (String)m.get("Title");
    	    			// The chosen title and a Difficulty reset to 0 are stored before name
    	    			// entry reads them.
    	    			BullseyeApplication.getSharedPrefs().edit().putString( "QuestionPack", title ).commit();
    	    			BullseyeApplication.getSharedPrefs().edit().putInt( "Difficulty", 0 ).commit();
    	    			
    	        		Intent intent = new Intent();
    	        		intent.setClass(getApplicationContext(), EnterNameActivity.class);
    	        		intent.putExtra( "StartingGame", true );
    	    			intent.putExtra( "TwoPlayer", getIntent().getBooleanExtra("TwoPlayer", false));
    	        		startActivity(intent);
    	    		}
    	    	}
    	    }
    	});
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onResume also follows onCreate, so purchases made elsewhere show when the screen
		// returns.
		iapsUpdated();
	}
	
	/**
	 * Needs the layout set, since it looks up the list view.
	 */
	public void iapsUpdated()
	{
		super.iapsUpdated();

		rebuildPackList();
		ListView lv = (ListView)findViewById( R.id.questions );
		ListAdapter adapter = lv.getAdapter();
		((BaseAdapter)adapter).notifyDataSetChanged();
		lv.invalidateViews();
		lv.refreshDrawableState();
	}
	
	public void checkForBoughtAll()
	{
    	// Starts true and scans purchasable packs in order. An unlocked buy-all pack settles it
    	// true. A locked ordinary pack settles it false. Locked buy-all packs and unlocked
    	// ordinary packs are passed over. Example: [A unlocked, B locked] gives false at B.
    	// [bundle locked, A unlocked] gives true. With no purchasable packs it stays true.
    	m_bBoughtAll = true;
    	for( Object pack : m_QuestionPacks )
    	{
    		Map m = (Map)pack;
    		String IAP = (String)m.get("IAP");
    		if( IAP != null && IAP.length() > 0 )
    		{
    			Boolean bIsBuyAll = (Boolean) m.get("IsBuyAll");
    			if( BullseyeApplication.g_App.isIAPUnlocked(IAP) )
    			{
    				if( bIsBuyAll != null && bIsBuyAll )
    				{
    					m_bBoughtAll = true;
    					break;
    				}
    			}
    			else if( bIsBuyAll == null || !bIsBuyAll )
    			{
    				m_bBoughtAll = false;
    				break;
    			}
    		}
    	}
	}
	
	void rebuildPackList()
	{
    	InputStream stream = BullseyeApplication.g_App.getQuestionPacksStream();
    	NSArray rootArray = null;
    	try
    	{
			rootArray = (NSArray)PropertyListParser.parse(stream);
			stream.close();
		}
    	catch( Exception e )
    	{
			e.printStackTrace();
		}

    	// toJavaObject turns the parsed NSArray into an Object array of maps.
    	m_QuestionPacks = (Object[])rootArray.toJavaObject();
    	
    	// Runs on the full list, before any filtering below.
    	checkForBoughtAll();
    	
    	// Filtering happens only without adverts, when starting a game and not everything is
    	// bought. The result is a buy-more row first, then free packs, then unlocked non-bundle
    	// packs. Because m_bBoughtAll is false here, no offset hides that first row.
    	boolean bAdvertsEnabled = getResources().getBoolean(R.bool.adverts_enabled);
    	if( !bAdvertsEnabled )
    	{
    		boolean bStartingGame = getIntent().getBooleanExtra("StartingGame", false);
    		if( !m_bBoughtAll && bStartingGame )
    		{
    			List<Object> toShow = new ArrayList<Object>();
    			
    			// Has no IAP, so the cell shows an empty price and a tap takes the GoToBuyMore
    			// branch.
    			Map<String, Object> m = new HashMap();
    			m.put( "Title", "BUY MORE TRIVIA PACKS" );
    			m.put( "GoToBuyMore", true );
    			toShow.add( m );
    			
    			for( Object pack : m_QuestionPacks )
    			{
    				// Don't show bundles when more packs can be bought
    				Boolean bIsBuyAll = (Boolean) ((Map)pack).get("IsBuyAll");
    				if( bIsBuyAll != null && bIsBuyAll )
    					continue;
    				
    	    		String IAP = (String)((Map)pack).get("IAP");
    	    		if( IAP != null && IAP.length() > 0 )
    	    		{
    	    			if( BullseyeApplication.g_App.isIAPUnlocked(IAP) )
    	    				toShow.add( pack );
    	    		}
    	    		else
    	    			toShow.add( pack );
    			}
    			m_QuestionPacks = toShow.toArray();
    		}
    	}
	}
}
