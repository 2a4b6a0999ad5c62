// Stand-in for the Presage ad SDK's ad handler (no ad network here).
package io.presage.utils;

public interface IADHandler
{
	void onAdClosed();
	void onAdFound();
	void onAdNotFound();
}
