// Stand-in for the InMobi analytics SDK: no server is contacted; each report is kept as a line.
package com.inmobi.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InMobiAnalytics
{
	public static final List<String> reports = new ArrayList<String>();

	private static void report( String line, Map<String, String> params )
	{
		reports.add( line + ( params != null ? " " + new TreeMap<String, String>( params ) : "" ) );
	}

	public static void startSessionManually( Map<String, String> params ) { report( "startSession", params ); }
	public static void endSessionManually( Map<String, String> params ) { report( "endSession", params ); }
	public static void beginSection( String name, Map<String, String> params ) { report( "beginSection " + name, params ); }
	public static void endSection( String name, Map<String, String> params ) { report( "endSection " + name, params ); }
	public static void tagEvent( String name, Map<String, String> params ) { report( "tagEvent " + name, params ); }
	public static void reportCustomGoal( String goal ) { report( "goal " + goal, null ); }
	public static void setUserAttribute( String key, String value ) { report( "attribute " + key + "=" + value, null ); }
}
