// Stand-in for the Chartboost SDK's analytics: no server is contacted; each event is kept.
package com.chartboost.sdk.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class CBAnalytics
{
	private static final CBAnalytics shared = new CBAnalytics();
	public final List<String> events = new ArrayList<String>();

	public static CBAnalytics sharedAnalytics() { return shared; }

	public boolean trackEvent( String event, double value, HashMap<String, Object> meta )
	{
		events.add( event + " " + value + ( meta != null ? " " + new TreeMap<String, Object>( meta ) : "" ) );
		return true;
	}
}
