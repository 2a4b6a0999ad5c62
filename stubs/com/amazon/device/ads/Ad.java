// Stand-in for Amazon Mobile Ads' Ad (no ad network here): what a listener callback is about.
package com.amazon.device.ads;

public interface Ad
{
}
