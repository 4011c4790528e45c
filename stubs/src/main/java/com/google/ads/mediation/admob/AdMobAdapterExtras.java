// Stand-in for the legacy AdMob SDK's extra request parameters.
package com.google.ads.mediation.admob;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdapterExtras
{
	public final Map<String, Object> extras = new HashMap<String, Object>();

	public AdMobAdapterExtras addExtra( String key, Object value ) { extras.put( key, value ); return this; }
}
