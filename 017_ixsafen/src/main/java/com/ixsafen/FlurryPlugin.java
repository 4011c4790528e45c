/*
 * Bridges the Flurry analytics, ads and wallet SDKs to a Unity game. The game's calls start
 * sessions, log events, fetch or show ads and change currency, and results go back as string
 * messages through the base class's UnitySendMessage. onStartSession must run first: it stores the
 * API key and a started flag in static fields, so the static onStart and onStop lifecycle hooks
 * can resume and end the session later. Most calls are posted to the UI thread. The ad calls share
 * the base class's _layout container, and the class registers itself as ad listener so that SDK ad
 * callbacks reach the game by event name.
 */
package com.ixsafen;

import android.util.Log;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryWallet;
import com.flurry.android.FlurryWalletError;
import com.flurry.android.FlurryWalletOperationHandler;

import java.util.HashMap;
import java.util.Map;

public class FlurryPlugin extends FlurryPluginBase implements FlurryAdListener
{
	/**
	 * Set only by onStartSession; until then onStart and onStop do nothing.
	 */
	private static boolean _sessionStarted;
	private static String _apiKey;
	/**
	 * Accumulated user cookies; the whole map is handed to the ads SDK on each addition.
	 */
	private Map<String, String> _cookies = new HashMap<String, String>();
	

	// restarts the Flurry session if one was started before
	public static void onStart()
	{
		// Static so it can be reached without a live plugin call; it uses the key saved by
		// onStartSession and the activity from instance().
		if( _sessionStarted )
		{
			Log.i( TAG, "starting Flurry session" );
			FlurryAgent.onStartSession( instance().getActivity(), _apiKey );
		}
	}
	
	
	/**
	 * Ends the session only when one was started, pairing with onStart.
	 */
	public static void onStop()
	{
		if( _sessionStarted )
		{
			Log.i( TAG, "stopping Flurry session" );
			FlurryAgent.onEndSession( instance().getActivity() );
		}
	}
	
	
	////// interface methods //////
	
	public void onStartSession( final String apiKey, final boolean initializeAds, final boolean initializeWalletModule, final boolean enableTestAds )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Crash capture is turned off before the session starts, so the SDK does not
				// record uncaught exceptions.
				FlurryAgent.setCaptureUncaughtExceptions( false );
				FlurryAgent.onStartSession( getActivity(), apiKey );
				// Key and flag are stored only after the session call returns; if it throws,
				// runSafelyOnUiThread logs it and onStart keeps doing nothing.
				_apiKey = apiKey;
				_sessionStarted = true;
				
				if( initializeAds )
				{
					// initializeAds posts its own runnable, so ad setup runs after this one
					// finishes and the log below appears before the ad setup log.
					initializeAds( enableTestAds );
					Log.i( TAG, "enabling Flurry ads" );
				}
				
				if( initializeWalletModule )
				{
					FlurryWallet.initWalletModule( getActivity() );
					Log.i( TAG, "enabling Flurry Wallet" );
				}
			}
		} );
	}
	
	
	public void onEndSession()
	{
		// Runs on the caller's thread and leaves _sessionStarted as it is, so a later onStart
		// starts a session again.
		FlurryAgent.onEndSession( getActivity() );
	}
	
	
	public void logEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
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
			public void run()
			{
				// The true flag makes this a timed event that endTimedEvent closes by the same
				// name.
				FlurryAgent.logEvent( event, true );
			}
		} );
	}
	
	
	public void logEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// fromJSON returns null for empty or unparseable text, and that null is passed on
				// to the SDK as is.
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.logEvent( event, map );
			}
		} );
	}
	
	
	public void logTimedEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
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
			public void run()
			{
				FlurryAgent.endTimedEvent( event );		
			}
		} );
	}
	
	
	////// helpers //////
	
	private void initializeAds( final boolean enableTestAds )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "enabled Flurry ads" );
				FlurryAds.initializeAds( getActivity() );
				// Registers this plugin so the listener methods below forward ad events to the
				// game.
				FlurryAds.setAdListener( FlurryPlugin.this );
				
				if( enableTestAds )
				{
					Log.i( TAG, "test mode is on" );
					FlurryAds.enableTestAds( true );
					FlurryAgent.setLogEnabled( true );
				}
			}
		} );
	}
	
	
	public void fetchAdsForSpace( final String adSpace, final int adSize )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Sizes map 0 to bottom banner, 1 to top banner and 2 to fullscreen; any other
				// number keeps the bottom banner default, e.g. 5 gives BANNER_BOTTOM while
				// prepLayout leaves gravity 0.
				FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
						adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
					break;
					case 1:
						adSizeEnum = FlurryAdSize.BANNER_TOP;
					break;
					case 2:
						adSizeEnum = FlurryAdSize.FULLSCREEN;
					break;
				}
				
				// fullscreen ads reuse the existing layout
				if( adSizeEnum == FlurryAdSize.FULLSCREEN )
				{
					// Fullscreen only creates the layout when none exists; banners always go
					// through prepLayout, which detaches and re-adds the layout with new gravity,
					// e.g. adSize 1 pins it to the top center.
					if( _layout == null )
						prepLayout( adSize );
				}
				else
				{
					prepLayout( adSize );
				}
				
				FlurryAds.fetchAd( getActivity(), adSpace, _layout, adSizeEnum );
			}
		} );
	}
	
	
	public void displayAd( final String adSpace, final int adSize, final long timeout )
	{
		Log.i( TAG, "displayAd with adSpace: " + adSpace );
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
						adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
					break;
					case 1:
						adSizeEnum = FlurryAdSize.BANNER_TOP;
					break;
					case 2:
						adSizeEnum = FlurryAdSize.FULLSCREEN;
					break;
				}
				
				// fullscreen ads reuse the existing layout
				if( adSizeEnum == FlurryAdSize.FULLSCREEN )
				{
					if( _layout == null )
						prepLayout( adSize );
				}
				else
				{
					prepLayout( adSize );
				}
				
				// Unlike fetchAdsForSpace this asks the SDK to show an ad, passing the timeout on;
				// the result is only logged, and outcomes reach the game through the listener
				// callbacks.
				boolean didGetAd = FlurryAds.getAd( getActivity(), adSpace, _layout, adSizeEnum, timeout );
				Log.i( TAG, "didGetAd: " + didGetAd );
			}
		} );
	}
	

	public void removeAd( final String adSpace )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Removes the ad from the same shared _layout that fetch and display fill.
				FlurryAds.removeAd( getActivity(), adSpace, _layout );
			}
		} );
	}
	
	
	public void isAdAvailable( final String adSpace, final int adSize, final long timeout )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
				switch( adSize )
				{
					case 0:
						adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
					break;
					case 1:
						adSizeEnum = FlurryAdSize.BANNER_TOP;
					break;
					case 2:
						adSizeEnum = FlurryAdSize.FULLSCREEN;
					break;
				}
				
				// Needs no layout; the answer goes back as adAvailableForSpace or
				// adNotAvailableForSpace with the space name, since the method returns nothing.
				boolean isAdAvailable = FlurryAds.isAdAvailable( getActivity(), adSpace, adSizeEnum, timeout );
				if( isAdAvailable )
					UnitySendMessage( "adAvailableForSpace", adSpace );
				else
					UnitySendMessage( "adNotAvailableForSpace", adSpace );
			}
		} );
	}
	
	
	public void addUserCookie( final String key, final String value )
	{
		// A repeated key replaces its earlier value; this runs on the caller's thread, not the UI
		// thread.
		_cookies.put( key, value );
		FlurryAds.setUserCookies( _cookies );
	}
	
	
	public void clearUserCookies()
	{
		_cookies.clear();
		FlurryAds.clearUserCookies();
	}
	
	

////// FlurryWallet methods //////

	public void addObserverForCurrency( String currency )
	{
		// This plugin is the handler, so updates arrive at onValueUpdated and onError in the base
		// class.
		FlurryWallet.addObserverForCurrencyKey( currency, this );
	}
	
	
	public void decrementCurrency( final String currency, float amount )
	{
		try
		{
			// Results come back through the handler; onError and exceptions thrown by the call
			// itself both send onCurrencyValueFailedToUpdate.
			FlurryWallet.decrementWalletForCurrencyKey( currency, amount, new FlurryWalletOperationHandler()
			{
				@Override
				public void onError( FlurryWalletError error )
				{
					UnitySendMessage( "onCurrencyValueFailedToUpdate", error.getErrorMessage() );
				}
				
				
				@Override
				public void onOperationSucceed()
				{
					// Reports currency and amount joined by a comma, e.g. coins,42.0, read from
					// the last value the SDK received for that key.
					String response = currency + "," + FlurryWallet.getLastReceivedValueForCurrencyKey( currency ).getCurrencyAmount();
					UnitySendMessage( "onCurrencyValueUpdated", response );
				}
			} );
		}
		catch( Exception e )
		{
			UnitySendMessage( "onCurrencyValueFailedToUpdate", e.getMessage() );
		}
	}
	
	
	public float getCurrencyAmount( String currency )
	{
		// Returns the last value the SDK received for the key rather than querying again.
		return FlurryWallet.getLastReceivedValueForCurrencyKey( currency ).getCurrencyAmount();
	}

	
////// FlurryAdListener methods //////

	@Override
	public void onAdClosed( String adSpace )
	{
		UnitySendMessage( "onAdClosed", adSpace );
	}
	
	
	@Override
	public void onApplicationExit( String adSpace )
	{
		UnitySendMessage( "onApplicationExit", adSpace );
	}
	
	
	@Override
	public void onRenderFailed( String adSpace )
	{
		UnitySendMessage( "onRenderFailed", adSpace );
	}

	
	@Override
	public boolean shouldDisplayAd( String adSpace, FlurryAdType type )
	{
		// Every ad is allowed to show, whatever its space or type.
		return true;
	}
	
	
	@Override
	public void spaceDidFailToReceiveAd( String adSpace )
	{
		// Failures without a space name are dropped instead of sent to the game.
		if( adSpace == null || adSpace.length() == 0 )
			return;
		
		UnitySendMessage( "spaceDidFailToReceiveAd", adSpace );
	}
	

	@Override
	public void spaceDidReceiveAd( String adSpace )
	{
		UnitySendMessage( "spaceDidReceiveAd", adSpace );
	}
	
	
	@Override
	public void onAdClicked( String adSpace )
	{
		UnitySendMessage( "onAdClicked", adSpace );
	}
	
	
	@Override
	public void onAdOpened( String adSpace )
	{
		UnitySendMessage( "onAdOpened", adSpace );
	}
	
	
	@Override
	public void onVideoCompleted( String adSpace )
	{
		UnitySendMessage( "onVideoCompleted", adSpace );
	}

}
