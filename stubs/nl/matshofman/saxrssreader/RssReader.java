// Stand-in for the SAX RSS reader library (not served anywhere): reads RSS 2.0 items (title, pubDate as an RFC 822 date) with the platform SAX parser.
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssReader
{
	/**
	 * Keeps only each item's title and pubDate; the library's reader also fills other item fields
	 * such as link and description, and the feed's channel details.
	 */
	public static RssFeed read(InputStream stream) throws SAXException, IOException
	{
		final RssFeed feed = new RssFeed();
		final StringBuilder text = new StringBuilder();
		final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

		DefaultHandler handler = new DefaultHandler()
		{
			RssItem item;

			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				text.setLength(0);
				if (qName.equals("item"))
					item = new RssItem();
			}

			public void characters(char[] ch, int start, int length)
			{
				text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName)
			{
				if (item == null)
					return;
				if (qName.equals("title"))
					item.title = text.toString().trim();
				else if (qName.equals("pubDate"))
				{
					try
					{
						item.pubDate = rfc822.parse(text.toString().trim());
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				else if (qName.equals("item"))
				{
					feed.rssItems.add(item);
					item = null;
				}
			}
		};

		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		return feed;
	}
}
