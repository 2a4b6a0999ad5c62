// Stand-in for Amazon Mobile Ads' AdProperties (no ad network here): never made, as no ad loads.
package com.amazon.device.ads;

public class AdProperties
{
}
