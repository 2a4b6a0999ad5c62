// Stand-in for Fabric (no Fabric here): with() keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	public static Fabric singleton;

	public final Object[] kits;

	Fabric(Object[] kits)
	{
		this.kits = kits;
	}

	public static Fabric with(Context context, Object... kits)
	{
		singleton = new Fabric(kits);
		return singleton;
	}
}
