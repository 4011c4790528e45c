// Stand-in for the Flurry analytics SDK (and the ad methods older versions kept on FlurryAgent):
// no server is contacted. Sessions, events, settings and cookies are kept; ads are served by
// FlurryAds.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent
{
	public static String apiKey;
	public static int openSessions, logLevel;
	public static boolean logEnabled, captureUncaughtExceptions = true;
	public static final Map<String, String> origins = new HashMap<String, String>();
	/** Each event as "name", "name {params}", with " (timed)" or "end name" for timed events. */
	public static final List<String> events = new ArrayList<String>();

	public static void onStartSession( Context context, String apiKey ) { FlurryAgent.apiKey = apiKey; openSessions++; }
	public static void onEndSession( Context context ) { if( openSessions > 0 ) openSessions--; }
	public static void setCaptureUncaughtExceptions( boolean capture ) { captureUncaughtExceptions = capture; }
	public static void addOrigin( String name, String version ) { origins.put( name, version ); }
	public static void setLogEnabled( boolean enabled ) { logEnabled = enabled; }
	public static void setLogLevel( int level ) { logLevel = level; }
	/**
	 * This stub always returns 1; the SDK returns its own release version number.
	 */
	public static int getReleaseVersion() { return 1; }

	private static void log( String event, Map<String, String> params, String suffix )
	{
		events.add( event + ( params != null ? " " + new TreeMap<String, String>( params ) : "" ) + suffix );
	}

	public static void logEvent( String event ) { log( event, null, "" ); }
	public static void logEvent( String event, boolean timed ) { log( event, null, timed ? " (timed)" : "" ); }
	public static void logEvent( String event, Map<String, String> params ) { log( event, params, "" ); }
	public static void logEvent( String event, Map<String, String> params, boolean timed ) { log( event, params, timed ? " (timed)" : "" ); }
	public static void endTimedEvent( String event ) { log( "end " + event, null, "" ); }
	public static void endTimedEvent( String event, Map<String, String> params ) { log( "end " + event, params, "" ); }

	public static void initializeAds( Context context ) { FlurryAds.initializeAds( context ); }
	public static void setAdListener( FlurryAdListener listener ) { FlurryAds.setAdListener( listener ); }
	public static void enableTestAds( boolean enabled ) { FlurryAds.enableTestAds( enabled ); }
	public static void fetchAd( Context context, String space, ViewGroup layout, FlurryAdSize size ) { FlurryAds.fetchAd( context, space, layout, size ); }
	public static boolean getAd( Context context, String space, ViewGroup layout, FlurryAdSize size, long timeout ) { return FlurryAds.getAd( context, space, layout, size, timeout ); }
	public static void removeAd( Context context, String space, ViewGroup layout ) { FlurryAds.removeAd( context, space, layout ); }
	public static boolean isAdAvailable( Context context, String space, FlurryAdSize size, long timeout ) { return FlurryAds.isAdAvailable( context, space, size, timeout ); }
	public static void setUserCookies( Map<String, String> cookies ) { FlurryAds.setUserCookies( cookies ); }
	public static void clearUserCookies() { FlurryAds.clearUserCookies(); }
}
