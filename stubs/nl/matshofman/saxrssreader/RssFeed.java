// Stand-in for the SAX RSS reader library's RssFeed (not served anywhere): the items of a feed, in document order.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed
{
	final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public ArrayList<RssItem> getRssItems()
	{
		return rssItems;
	}
}
