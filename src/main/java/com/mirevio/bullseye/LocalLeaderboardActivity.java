/*
 * Builds a read-only list of saved local high scores from shared preferences in onCreate and shows
 * it through an inline adapter, which renders a single placeholder row when no scores exist.
 */
package com.mirevio.bullseye;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LocalLeaderboardActivity extends MenuActivity 
{
	List scores;
	List playerNames;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.localleaderboard);
		
		// Get all the local scores
		SharedPreferences prefs = BullseyeApplication.getSharedPrefs();
		scores 		= new ArrayList();
		playerNames = new ArrayList();
		
		// Slots 0 to 19 are read, and a slot holding the default -1 is skipped, so stored scores
		// are compacted; for example, slots 0 and 3 filled give two rows ranked 1 and 2.
		for (int i = 0; i < 20; i++)
		{
			String scoreID = String.format("HighScore%d", i);
			int scoreValue = prefs.getInt(scoreID, -1);
			if (scoreValue != -1)
			{
				String scoreIDName    = String.format("HighScoreName%d", i);
				String scorePlayer	  = prefs.getString(scoreIDName, "");		
				
				scores.add(new Integer(scoreValue));
				playerNames.add(scorePlayer);
			}			
		}

		ListView list = (ListView)findViewById(R.id.leaderboardTable); 
		list.setAdapter(new BaseAdapter()
		{
			public boolean areAllItemsEnabled()
			{
				return true;
			}

			public boolean isEnabled(int item)
			{
				return true;
			}

			// The lists are filled once before the adapter is set and are not changed afterwards,
			// so there are no data changes to report to observers.
			public void registerDataSetObserver(DataSetObserver observer)
			{
				
			}
			
			public void unregisterDataSetObserver(DataSetObserver observer)
			{
				
			}
			public int getCount()
			{
				// With no scores the list still reports one row, so the empty cell is drawn.
				return scores.size() == 0 ? 1 : scores.size();
			}

			public Object getItem(int position)
			{
				// The placeholder row has no score, so null is returned for it.
				return scores.size() == 0 ? null : scores.get(position);
			}

			public long getItemId(int position)
			{
				return position;
			}

			public boolean hasStableIds()
			{
				return true;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (scores.size() == 0)
				{
					if (convertView == null)
						convertView = getLayoutInflater().inflate(R.layout.leaderboard_empty_cell, parent, false);

					TextView title= ((TextView)convertView.findViewById(R.id.title));
					title.setTypeface(k_MainFont);
				}
				else
				{
					if (convertView == null)
						convertView = getLayoutInflater().inflate(R.layout.leaderboard_cell, parent, false);
					
					TextView name = ((TextView)convertView.findViewById(R.id.name));
					name.setText((String)playerNames.get(position));
					name.setTypeface(k_MainFont);
					
					TextView pos = ((TextView)convertView.findViewById(R.id.position));
					// Rank is the zero-based position plus one, so position 0 shows 1.
					pos.setText(String.format("%d.", position + 1));
					pos.setTypeface(k_MainFont);
					
					TextView score = ((TextView)convertView.findViewById(R.id.score));
					score.setText(String.format("%d", scores.get(position)));
					score.setTypeface(k_MainFont);
				}
				return convertView;
			}

			public int getItemViewType(int position)
			{
				return 0;
			}

			public int getViewTypeCount()
			{
				return 1;
			}

			public boolean isEmpty()
			{
				// Reports empty even though getCount returns 1 in that case.
				return scores.size() == 0;
			}
		}
		);		
	}	
}
