// Stand-in for Parse's save callback: done(null) on success.
package com.parse;

public abstract class SaveCallback
{
	public abstract void done(ParseException e);
}
