// Stand-in for the SAX RSS reader library's RssItem (not served anywhere): one item's title and publication date.
package nl.matshofman.saxrssreader;

import java.util.Date;

public class RssItem
{
	String title;
	Date pubDate;

	public String getTitle()
	{
		return title;
	}

	public Date getPubDate()
	{
		return pubDate;
	}
}
