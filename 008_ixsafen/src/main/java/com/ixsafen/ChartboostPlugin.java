/*
 * Bridges the Chartboost SDK to Unity. The instance registers itself as the SDK's delegate in
 * init, and each delegate callback becomes a UnitySendMessage call with a method name and a string
 * argument. The public API methods and the static lifecycle hooks check the shared chartboost
 * field, then post the SDK call through runSafelyOnUiThread. Until init's posted task assigns that
 * field, they do nothing. The has-cached queries call the SDK directly on the caller's thread
 * instead.
 */
package com.ixsafen;

import android.util.Log;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import java.util.HashMap;

public class ChartboostPlugin extends ChartboostPluginBase implements ChartboostDelegate
{
	/**
	 * Null until the task posted by init runs. The methods that test it treat null as not
	 * initialized and return early, or return false for the queries.
	 */
	private Chartboost chartboost;
	/**
	 * Defaults to true unless init passes false. Init writes it on the calling thread before
	 * posting its task.
	 */
	private boolean _shouldRequestInterstitialsInFirstSession = true;
	
	
	// Interstitials
	
	@Override
	public boolean shouldRequestInterstitialsInFirstSession()
	{
		return _shouldRequestInterstitialsInFirstSession;
	}

	@Override
	public boolean shouldRequestInterstitial( String location )
	{
		return true;
	}

	@Override
	public boolean shouldDisplayInterstitial( String location )
	{
		// Sends the same Unity message as didShowInterstitial when the SDK asks whether to
		// display. Returning true always allows the display.
		UnitySendMessage( "didShowInterstitial", location );
		return true;
	}
	
	@Override
	public void didCacheInterstitial( String location )
	{
		UnitySendMessage( "didCacheInterstitial", location );
	}

	@Override
	public void didFailToLoadInterstitial( String location )
	{
		UnitySendMessage( "didFailToLoadInterstitial", location );
	}

	@Override
	public void didShowInterstitial( String location )
	{
		UnitySendMessage( "didShowInterstitial", location );
	}

	@Override
	public void didDismissInterstitial( String location )
	{
		// Dismiss, close and click all report didFinishInterstitial. The argument names how the
		// interstitial ended, and the location is not passed on.
		UnitySendMessage( "didFinishInterstitial", "dismiss" );
	}

	@Override
	public void didCloseInterstitial( String location )
	{
		UnitySendMessage( "didFinishInterstitial", "close" );
	}

	@Override
	public void didClickInterstitial( String location )
	{
		UnitySendMessage( "didFinishInterstitial", "click" );
	}
	
	
	// More Apps
	@Override
	public boolean shouldRequestMoreApps()
	{
		return true;
	}

	@Override
	public boolean shouldDisplayMoreApps()
	{
		return true;
	}

	@Override
	public void didShowMoreApps()
	{
		// More Apps callbacks carry no location, so an empty string is sent as the argument.
		UnitySendMessage( "didShowMoreApps", "" );
	}

	@Override
	public void didCacheMoreApps()
	{
		UnitySendMessage( "didCacheMoreApps", "" );
	}

	@Override
	public void didFailToLoadMoreApps()
	{
		UnitySendMessage( "didFailToLoadMoreApps", "" );
	}

	@Override
	public void didDismissMoreApps()
	{
		UnitySendMessage( "didFinishMoreApps", "dismiss" );
	}

	@Override
	public void didCloseMoreApps()
	{
		UnitySendMessage( "didFinishMoreApps", "close" );
	}

	@Override
	public void didClickMoreApps()
	{
		UnitySendMessage( "didFinishMoreApps", "click" );
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps()
	{
		return true;
	}
	
	
	// Event Lifecycle
	
	public static void onStart() 
	{ 
		// The null check runs on the calling thread, while the SDK call is posted. The runnable
		// reads the field again through instance() when it runs.
		if( instance().chartboost == null )
			return;
		
		instance().runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{ 
				// The activity is looked up when the task runs, not when onStart was called.
				instance().chartboost.onStart( instance().getActivity() );
			}
		} ); 
	}
	
	public static void onDestroy() 
	{ 
		if( instance().chartboost == null )
			return;
		
		instance().runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{ 
				instance().chartboost.onDestroy( instance().getActivity() ); 
			}
		} );
	}
	
	public static void onStop() 
	{ 
		if( instance().chartboost == null )
			return;
		
		instance().runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{ 
				instance().chartboost.onStop( instance().getActivity() ); 
			}
		} );
	}
	
	public static void onBackPressed()
	{ 
		if( instance().chartboost == null )
			return;
		
		instance().runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{ 
				instance().chartboost.onBackPressed(); 
			}
		} );
	}
	
	
	// Chartboost API methods
	
	/**
	 * Chartboost, initializes and starts a new session on the UI thread.
	 */
	public void init( final String appId, final String appSignature, final boolean shouldRequestInterstitialsInFirstSession )
	{
		// Stored on the calling thread before the SDK is created on the UI thread, so the value is
		// already in place once this plugin becomes the delegate.
		_shouldRequestInterstitialsInFirstSession = shouldRequestInterstitialsInFirstSession;
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The SDK gets this plugin as its delegate and activity-based impressions are
				// enabled before startSession and onStart are called.
				chartboost = Chartboost.sharedChartboost();
								
				chartboost.onCreate( getActivity(), appId, appSignature, ChartboostPlugin.this );
				chartboost.setImpressionsUseActivities( true );
				chartboost.startSession();
				chartboost.onStart( getActivity() );
			}
		} );
	}
	
	
	
	/**
	 * Chartboost, shows an interstitial for the given location, or the default one
	 * when no location is given.
	 * 
	 */
	public void showInterstitial( final String location )
	{
		if( chartboost == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// A null or empty location falls back to the default interstitial. For example, ""
				// calls showInterstitial() with no argument.
				if( location != null && location.length() > 0 )
					chartboost.showInterstitial( location );
				else
					chartboost.showInterstitial();
			}
		} );
	}
	
	
	
	/**
	 * Chartboost, call this method to pre-cache an interstitial for the given location,
	 * or the default one when no location is given.
	 * 
	 */
	public void cacheInterstitial( final String location )
	{
		if( chartboost == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( location != null && location.length() > 0 )
					chartboost.cacheInterstitial( location );
				else
					chartboost.cacheInterstitial();
			}
		} );
	}
	
	
	
	/**
	 * Chartboost, call this method to determine if an interstitial has been cached or not.
	 * If an interstitial has been cached, call showInterstitial to show the cached interstitial.
	 * 
	 */
	public boolean hasCachedInterstitial( String location )
	{
		// Unlike the posting methods, this query is answered on the calling thread. It returns
		// false before init's task has set the field.
		if( chartboost == null )
			return false;
		
		if( location != null && location.length() > 0 )
			return chartboost.hasCachedInterstitial( location );
		else
			return chartboost.hasCachedInterstitial();
	}
	
	
	/**
	 * Chartboost, displays the Chartboost More Apps interface.
	 * 
	 */
	public void showMoreApps()
	{
		if( chartboost == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				chartboost.showMoreApps();
			}
		} );
	}
	
	
	public void cacheMoreApps()
	{
		if( chartboost == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				chartboost.cacheMoreApps();
			}
		} );
	}
	
	
	/**
	 * Answered synchronously on the caller's thread. Returns false until init has created the SDK
	 * instance.
	 */
	public boolean hasCachedMoreApps()
	{
		if( chartboost == null )
			return false;
		
		return chartboost.hasCachedMoreApps();
	}
	
	
	/**
	 * Chartboost, track an event with optional JSON metadata
	 * 
	 */
	public void trackEvent( final String eventIdentifier, final double value, final String jsonMetaData )
	{
		// The JSON is parsed with fromJSON on the calling thread, and null or empty metadata
		// becomes a null map. This method does not test the chartboost field.
		final HashMap<String,Object> meta = ( jsonMetaData != null && jsonMetaData.length() > 0 ) ? fromJSON( jsonMetaData ) : null;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					CBAnalytics.sharedAnalytics().trackEvent( eventIdentifier, value, meta );
				}
				catch( Exception e )
				{
					// Any exception from the analytics call is logged under the "Prime31" tag and
					// swallowed, so it does not escape the UI task.
					Log.e( "Prime31", "error tracking event: " + e.getMessage() );
				}
			}
		} );
	}

}
