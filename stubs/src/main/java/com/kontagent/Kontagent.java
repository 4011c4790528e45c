// Stand-in for the Kontagent analytics SDK: no server is contacted. The current session keeps
// every event it is sent, up to its key's maximum queue size, and the settings read back what was set.
package com.kontagent;

import android.content.Context;

import com.kontagent.session.ISession;
import com.kontagent.session.Session;

import java.util.HashMap;
import java.util.Map;

public class Kontagent
{
	private static final Kontagent instance = new Kontagent();
	private static final Map<String, Integer> maxQueueSizes = new HashMap<String, Integer>();
	public static boolean debug, secureHttp, heartbeat;
	private Session session;

	public static Kontagent getInstance() { return instance; }
	public ISession getSession() { return session; }

	public static void enableDebug() { debug = true; }
	public static void disableDebug() { debug = false; }

	public static ISession createSession( Context context, String apiKey, String senderId, String mode, boolean sendApa, String fbAppId )
	{
		return new Session( apiKey, senderId != null ? senderId : getSenderId( apiKey ), mode, fbAppId );
	}

	public static void startSession( String apiKey, Context context, String mode, String senderId, boolean sendApa, String timezoneApiKey, String timezoneOffset, String customId, String fbAppId )
	{
		instance.session = (Session)createSession( context, apiKey, senderId, mode, sendApa, fbAppId );
		if( sendApa )
			applicationAdded( null );
	}

	public static void stopSession() { instance.session = null; }

	private static void track( String message, Map<String, String> params )
	{
		if( instance.session == null )
			return;
		if( instance.session.events.size() < currentMaxQueueSizeForSessionApiKey( instance.session.getApiKey() ) )
			instance.session.events.add( message + ( params != null ? " " + new java.util.TreeMap<String, String>( params ) : "" ) );
		if( debug )
			KontagentLog.d( "queued " + message );
	}

	public static void applicationAdded( Map<String, String> params ) { track( "apa", params ); }
	public static void sendDeviceInformation( Map<String, String> params ) { track( "cpu", params ); }
	public static void customEvent( String event, Map<String, String> params ) { track( "evt " + event, params ); }
	public static void revenueTracking( int value, Map<String, String> params ) { track( "mtu " + value, params ); }
	public static void undirectedCommunicationClick( boolean installed, String type, Map<String, String> params ) { track( "ucc " + installed + " " + type, params ); }

	public static String getSenderId( String apiKey )
	{
		if( instance.session != null && instance.session.getApiKey().equals( apiKey ) )
			return instance.session.getSenderId();
		return Long.toString( apiKey.hashCode() & 0xffffffffL );
	}

	/**
	 * Always gives this fixed text in this stub, unlike the real SDK, which returns its own
	 * library version string.
	 */
	public static String libraryVersion() { return "stand-in"; }
	public static void startHeartbeatTimer() { heartbeat = true; }
	public static void stopHeartbeatTimer() { heartbeat = false; }
	public static void changeMaxQueueSizeForSessionApiKey( int size, String apiKey ) { maxQueueSizes.put( apiKey, size ); }
	public static int currentMaxQueueSizeForSessionApiKey( String apiKey ) { return maxQueueSizes.containsKey( apiKey ) ? maxQueueSizes.get( apiKey ) : 500; }
	public static void setSecureHttpConnectionEnabled( boolean enabled ) { secureHttp = enabled; }
	public static boolean isSecureHttpConnectionEnabled() { return secureHttp; }
}
