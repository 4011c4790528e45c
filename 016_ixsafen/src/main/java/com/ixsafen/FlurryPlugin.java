/*
 * Bridges a Unity game to the Flurry analytics and ads SDKs. Public methods start sessions, log
 * plain, timed and parameterised events, and fetch, show, check or remove ads; the listener
 * callbacks send ad events back to Unity by name, with the ad space as the value. The logging and
 * ad calls are posted to the UI thread through runSafelyOnUiThread, and their parameter strings
 * are JSON objects that fromJSON turns into maps. onStartSession must run first: it stores a key
 * and a started flag in static fields that onStart and onStop read to reopen and end the session,
 * and it can also set up ads. Banner and fullscreen ads share the single _layout held by the base
 * class.
 */
package com.ixsafen;

import android.util.Log;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryPlugin extends FlurryPluginBase implements FlurryAdListener
{
	/**
	 * Static so that the static onStart and onStop can tell whether onStartSession has run; it is
	 * set only inside onStartSession's UI-thread task.
	 */
	private static boolean _sessionStarted;
	/**
	 * Key from the last onStartSession, which onStart reuses to reopen the session; onStart does
	 * nothing while it is null.
	 */
	private static String _apiKey;
	
	/**
	 * Holds every cookie added so far, and the whole map goes to FlurryAds on each add, so new
	 * keys join the earlier ones and a repeated key replaces its value.
	 */
	private Map<String, String> _cookies = new HashMap<String, String>();
	
	
	/**
	 * Reopens a session only after onStartSession has stored a key, so calling it before then does
	 * nothing.
	 */
	public static void onStart()
	{
		if( _sessionStarted && _apiKey != null )
		{
			Log.i( TAG, "starting Flurry session with key: " + _apiKey );
			FlurryAgent.onStartSession( instance().getActivity(), _apiKey );
		}
	}
	
	
	public static void onStop()
	{
		// _sessionStarted is never reset, so a later onStart reopens the session with the saved
		// key.
		if( _sessionStarted )
		{
			Log.i( TAG, "stopping Flurry session" );
			FlurryAgent.onEndSession( instance().getActivity() );
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//	Flurry Analytics
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onStartSession( final String apiKey, final boolean initializeAds, final boolean enableTestAdsAndLogging )
	{
		// Runs as one UI-thread task, so the origin tag and the exception-capture setting are
		// applied before the session opens, and the static fields are set only if the SDK call
		// returned without throwing.
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				FlurryAgent.addOrigin( "Prime31Android", "v4.0.0" );
				FlurryAgent.setCaptureUncaughtExceptions( false );
				FlurryAgent.onStartSession( getActivity(), apiKey );
				_sessionStarted = true;
				_apiKey = apiKey;
				
				// This is already on the UI thread, so runOnUiThread runs the ad setup at once,
				// before the logging flags below are set.
				if( initializeAds )
					initializeAds( enableTestAdsAndLogging );
				
				// The same flag turns on both test ads and verbose SDK logging.
				if( enableTestAdsAndLogging )
				{
					Log.i( TAG, "enabling Flurry verbose log" );
					FlurryAgent.setLogEnabled( true );
					FlurryAgent.setLogLevel( Log.VERBOSE );
				}
				Log.i( TAG, "Using Flurry SDK version: " + FlurryAgent.getReleaseVersion() );
			}
		} );
	}
	
	
	public void onEndSession()
	{
		// Unlike the other calls, this is not posted to the UI thread, and it leaves
		// _sessionStarted set, so a later onStart still restarts the session.
		FlurryAgent.onEndSession( getActivity() );
	}
	
	
	public void logEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				FlurryAgent.logEvent( event );
			}
		} );
	}
	
	
	public void logTimedEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The true flag makes this a timed event, which stays open until endTimedEvent is
				// called with the same name.
				FlurryAgent.logEvent( event, true );
			}
		} );
	}
	
	
	public void logEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// fromJSON gives null for an empty or unparsable string, and that null map is what
				// gets passed on; a string such as {"level":3} becomes level mapped to "3".
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.logEvent( event, map );
			}
		} );
	}
	
	
	public void logTimedEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.logEvent( event, map, true );
			}
		} );
	}
	
	
	public void endTimedEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Closes a timed event opened by logTimedEvent or logTimedEventWithParams.
				FlurryAgent.endTimedEvent( event );
			}
		} );
	}
	
	
	public void endTimedEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.endTimedEvent( event, map );
			}
		} );
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//	Flurry Ads
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * setup the ads
	 * 
	 * @param enableTestMode
	 */
	private void initializeAds( final boolean enableTestMode )
	{
		// Registers this plugin as the ad listener, which is how the callbacks below reach Unity;
		// enableTestMode comes from onStartSession's enableTestAdsAndLogging.
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( TAG, "enabled Flurry ads" );
				FlurryAds.initializeAds( getActivity() );
				FlurryAds.setAdListener( FlurryPlugin.this );
				
				if( enableTestMode )
				{
					Log.i( TAG, "ad test mode is on" );
					FlurryAds.enableTestAds( true );
				}
			}
		} );
	}
	
	
	/**
	 * tells the SDK to download an ad for the given space and size
	 * 
	 * @param adSpace
	 * @param adSize 0=BANNER_BOTTOM, 1=BANNER_TOP, 2=FULLSCREEN
	 */
	public void fetchAdsForSpace( final String adSpace, final int adSize )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Any adSize other than 0, 1 or 2 falls through the switch and keeps this
				// bottom-banner default.
				FlurryAdSize flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
					{
						flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
						break;
					}
					case 1:
					{
						flurryAdSize = FlurryAdSize.BANNER_TOP;
						break;
					}
					case 2:
					{
						flurryAdSize = FlurryAdSize.FULLSCREEN;
						break;
					}
				}
				
				// If full screen ads need to be displayed, reuse this if it exists. If not create a new RelativeLayout
				// For banner ads within the app, show on top of previously displayed layout.
				if( flurryAdSize == FlurryAdSize.FULLSCREEN )
				{
					// Banners always go through prepLayout, which re-adds the layout with the
					// gravity for the new size; adSize 1, for example, puts it at the top, centred
					// horizontally.
					if( _layout == null )
						prepLayout( adSize );
				}
				else
					prepLayout( adSize );
				
				// The prepared _layout is the container the SDK uses for this space.
				FlurryAds.fetchAd( getActivity(), adSpace, _layout, flurryAdSize );
			}
		} );
	}
	
	
	public void displayAd( final String adSpace, final int adSize, final long timeout )
	{
		Log.i( TAG, "displayAd with adSpace: " + adSpace );
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				FlurryAdSize flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
					{
						flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
						break;
					}
					case 1:
					{
						flurryAdSize = FlurryAdSize.BANNER_TOP;
						break;
					}
					case 2:
					{
						flurryAdSize = FlurryAdSize.FULLSCREEN;
						break;
					}
				}
				
				// If full screen ads need to be displayed, reuse this if it exists. If not create a new RelativeLayout
				// For banner ads within the app, show on top of previously displayed layout.
				if( flurryAdSize == FlurryAdSize.FULLSCREEN )
				{
					if( _layout == null )
						prepLayout( adSize );
				}
				else
					prepLayout( adSize );
				
				// The result is only logged, not sent to Unity; Unity hears about the ad through
				// the listener callbacks.
				boolean didGetAd = FlurryAds.getAd( getActivity(), adSpace, _layout, flurryAdSize, timeout );
				Log.i( TAG, "didGetAd: " + didGetAd );
			}
		} );
	}
	
	
	public void removeAd( final String adSpace )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The shared _layout stays in place here; the next prepLayout detaches it and adds
				// it again.
				FlurryAds.removeAd( getActivity(), adSpace, _layout );
			}
		} );
	}
	
	
	/**
	 * Answers asynchronously: once the check runs on the UI thread, Unity gets adAvailableForSpace
	 * or adNotAvailableForSpace, with the space name as the value.
	 */
	public void isAdAvailable( final String adSpace, final int adSize, final long timeout )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				FlurryAdSize flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
					{
						flurryAdSize = FlurryAdSize.BANNER_BOTTOM;
						break;
					}
					case 1:
					{
						flurryAdSize = FlurryAdSize.BANNER_TOP;
						break;
					}
					case 2:
					{
						flurryAdSize = FlurryAdSize.FULLSCREEN;
						break;
					}
				}

				// No layout is prepared, because this only asks whether an ad is available.
				boolean isAdAvailable = FlurryAds.isAdAvailable( getActivity(), adSpace, flurryAdSize, timeout );
				if( isAdAvailable )
					UnitySendMessage( "adAvailableForSpace", adSpace );
				else
					UnitySendMessage( "adNotAvailableForSpace", adSpace );
			}
		} );
	}
	
	
	// Make sure these are set before fetching ads
	public void addUserCookie( final String key, final String value )
	{
		// Runs on the calling thread, unlike the ad calls, so the cookies are already set when a
		// fetch posted afterwards runs.
		_cookies.put( key, value );
		FlurryAds.setUserCookies( _cookies );	
	}
	
	public void clearUserCookies()
	{
		// Both the local map and the SDK's cookies are cleared, so later addUserCookie calls start
		// from an empty set.
		_cookies.clear();
		FlurryAds.clearUserCookies();
	}
	
	/**
	 * Public API FlurryAdListener methods
	 */
	public void onAdClosed( String adSpace )
	{
		// Listener callbacks pass the event name and ad space to Unity unchanged.
		UnitySendMessage( "onAdClosed", adSpace );
	}
	
	
	public void onApplicationExit( String adSpace )
	{
		UnitySendMessage( "onApplicationExit", adSpace );
	}

	
	public boolean shouldDisplayAd( String adSpace, FlurryAdType type )
	{
		// Lets the SDK show every ad type in every space.
		return true;
	}

		
	public void spaceDidFailToReceiveAd( String adSpace )
	{
		// A null or empty space name is dropped rather than sent to Unity.
		if( adSpace == null || adSpace.length() == 0 )
			return;
		
		UnitySendMessage( "spaceDidFailToReceiveAd", adSpace );
	}

	
	public void spaceDidReceiveAd( String adSpace )
	{
		UnitySendMessage( "spaceDidReceiveAd", adSpace );
	}
	
	
	/**
	 * Public API FlurryAdListener methods
	 */
	public void onAdClicked( String adSpace )
	{
		UnitySendMessage( "onAdClicked", adSpace );
	}


	public void onAdOpened( String adSpace )
	{
		UnitySendMessage( "onAdOpened", adSpace );
	}


	public void onRenderFailed( String adSpace )
	{
		UnitySendMessage( "onRenderFailed", adSpace );
	}


	public void onVideoCompleted( String adSpace )
	{
		UnitySendMessage( "onVideoCompleted", adSpace );		
	}


	public void onRendered( String adSpace )
	{
		// Only logged; Unity gets no message when an ad renders.
		Log.i( TAG, "onRendered called: " + adSpace );
	}
}
