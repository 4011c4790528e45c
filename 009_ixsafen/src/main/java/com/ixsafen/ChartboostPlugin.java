/*
 * Bridges a Unity game to the Chartboost Android SDK: instance methods start the SDK and cache,
 * check and show interstitials, more-apps pages and rewarded videos, while static hooks forward
 * activity lifecycle events. Setup, lifecycle, cache and show calls hand their SDK work to
 * runSafelyOnUiThread, but the has* checks call the SDK on the caller's thread. init registers
 * this object as the SDK delegate, so each did* callback turns an SDK event into a
 * UnitySendMessage call with an event name and a string payload, using JSON for load failures. The
 * shared _isChartboostInitialized flag gates lifecycle forwarding, so those hooks do nothing until
 * init's runnable has run.
 */
package com.ixsafen;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostPlugin extends ChartboostPluginBase
{
	/**
	 * Becomes true only at the end of init's runnable; until then every static lifecycle hook
	 * returns without touching the SDK.
	 */
	private boolean _isChartboostInitialized = false;


	/**
	 * Builds the payload for the load-failure callbacks; location "level_end" gives
	 * {"location":"level_end","error":...} holding the error's toString(). A null location is left
	 * out, since JSONObject.put with a null value removes the key. If put throws, the exception is
	 * logged and the partly filled object is still returned, so the caller always gets a JSON
	 * string.
	 */
	private String jsonFromErrorAndLocation( String location, CBError.CBImpressionError error )
	{
		JSONObject rootJsonObject = new JSONObject();
		try
		{
			rootJsonObject.put( "location", location );
			rootJsonObject.put( "error", error.toString() );
		}
		catch( JSONException e )
		{
			Log.i( "Prime31", "Error creating JSON: " + e );
		}

		return rootJsonObject.toString();
	}


	/**
	 * Each static lifecycle hook looks up the shared instance, returns early if init has not
	 * finished, and otherwise forwards the matching event to the SDK from a runnable.
	 */
	public static void onStart()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onStart( instance().getActivity() );
			}
		} );
	}


	public static void onDestroy()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onDestroy( instance().getActivity() );
			}
		} );
	}


	public static void onStop()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onStop( instance().getActivity() );
			}
		} );
	}


	public static void onPause()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onPause( instance().getActivity() );
			}
		} );
	}


	public static void onResume()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onResume( instance().getActivity() );
			}
		} );
	}


	public static void onBackPressed()
	{
		if( !instance()._isChartboostInitialized )
			return;

		instance().runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.onBackPressed();
			}
		} );
	}


	// chartboost methods
	public void init( final String appId, final String appSignature, final boolean shouldRequestInterstitialsInFirstSession )
	{
		// The SDK is started and the delegate set before onCreate and onStart are called here
		// directly, because the static onStart would have returned early while the flag was still
		// false. The flag is set last, so lifecycle events that arrive before this runnable
		// finishes are dropped.
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Chartboost.startWithAppId( getActivity(), appId, appSignature );
				Chartboost.setDelegate( ChartboostPlugin.this );
				Chartboost.setShouldRequestInterstitialsInFirstSession( shouldRequestInterstitialsInFirstSession );
				Chartboost.onCreate( getActivity() );
				Chartboost.onStart( getActivity() );

				_isChartboostInitialized = true;
			}
		} );
	}


	public void setImpressionsUseActivities( final boolean impressionsUseActivities )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Chartboost.setImpressionsUseActivities( impressionsUseActivities );
			}
		} );
	}


	public void cacheInterstitial( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Null or empty locations are logged and skipped rather than passed to the SDK;
				// the same check guards showInterstitial and both rewarded-video methods.
				if( ( location != null ) && ( location.length() > 0 ) )
				{
					Chartboost.cacheInterstitial( location );
				}
				else
				{
					Log.i( "Prime31", "null location found. Aborting caching the interstitial." );
				}
			}
		} );
	}


	public boolean hasCachedInterstitial( final String location )
	{
		// Short-circuit order means a null or empty location returns false without querying the
		// SDK.
		return ( ( location != null ) && ( location.length() > 0 ) && Chartboost.hasInterstitial( location ) );
	}


	public void showInterstitial( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( ( location != null ) && ( location.length() > 0 ) )
				{
					Chartboost.showInterstitial( location );
				}
				else
				{
					Log.i( "Prime31", "null location found. Aborting showing the interstitial." );
				}
			}
		} );
	}


	public void cacheMoreApps( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The more-apps methods pass location through without the null or empty check used
				// for interstitials and rewarded videos.
				Chartboost.cacheMoreApps( location );
			}
		} );
	}


	public boolean hasCachedMoreApps( final String location )
	{
		return Chartboost.hasMoreApps( location );
	}


	public void showMoreApps( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Chartboost.showMoreApps( location );
			}
		} );
	}


	public void cacheRewardedVideo( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( ( location != null ) && ( location.length() > 0 ) )
				{
					Chartboost.cacheRewardedVideo( location );
				}
				else
				{
					Log.i( "Prime31", "null location found. Aborting caching the rewarded video." );
				}
			}
		} );
	}


	public boolean hasCachedRewardedVideo( final String location )
	{
		return ( ( location != null ) && ( location.length() > 0 ) && Chartboost.hasRewardedVideo( location ) );
	}


	public void showRewardedVideo( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( ( location != null ) && ( location.length() > 0 ) )
				{
					Chartboost.showRewardedVideo( location );
				}
				else
				{
					Log.i( "Prime31", "null location found. Aborting showing the rewarded video." );
				}
			}
		} );
	}


	// ---------------- Chartboost delegate methods ----------------

	@Override
	public void didCacheInterstitial( String location )
	{
		// Each delegate callback forwards the SDK event to Unity under an event name, mostly the
		// callback's own name, with the location as the payload.
		UnitySendMessage( "didCacheInterstitial", location );
	}


	@Override
	public void didCacheMoreApps( String location )
	{
		UnitySendMessage( "didCacheMoreApps", location );
	}


	@Override
	public void didClickInterstitial( String location )
	{
		UnitySendMessage( "didClickInterstitial", location );
	}


	@Override
	public void didClickMoreApps( String location )
	{
		UnitySendMessage( "didClickMoreApps", location );
	}


	@Override
	public void didCloseInterstitial( String location )
	{
		UnitySendMessage( "didCloseInterstitial", location );
	}


	@Override
	public void didCompleteRewardedVideo( String location, int reward )
	{
		// Only the reward amount is sent, as a decimal string such as "10" for a reward of 10; the
		// location is not forwarded.
		UnitySendMessage( "didCompleteRewardedVideo", String.valueOf( reward ) );
	}


	@Override
	public void didCloseMoreApps( String location )
	{
		UnitySendMessage( "didCloseMoreApps", location );
	}


	@Override
	public void didDismissInterstitial( String location )
	{
		// Reported to Unity as didFinishInterstitial rather than under the callback's own name.
		UnitySendMessage( "didFinishInterstitial", location );
	}


	@Override
	public void didDismissMoreApps( String location )
	{
		UnitySendMessage( "didDismissMoreApps", location );
	}


	@Override
	public void didFailToLoadInterstitial( String location, CBError.CBImpressionError error )
	{
		// Logged locally, then sent as the JSON from jsonFromErrorAndLocation so Unity receives
		// location and error in one string.
		Log.i( "Prime31", "didFailToLoadInterstitial: " + error.toString() );
		UnitySendMessage( "didFailToLoadInterstitial", jsonFromErrorAndLocation( location, error ) );
	}


	@Override
	public void didFailToLoadMoreApps( String location, CBError.CBImpressionError error )
	{
		Log.i( "Prime31", "didFailToLoadMoreApps: " + error.toString() );
		UnitySendMessage( "didFailToLoadMoreApps", jsonFromErrorAndLocation( location, error ) );
	}


	@Override
	public void didCacheRewardedVideo( String location )
	{
		UnitySendMessage( "didCacheRewardedVideo", location );
	}


	@Override
	public void didFailToLoadRewardedVideo( String location, CBError.CBImpressionError error )
	{
		Log.i( "Prime31", "didFailToLoadRewardedVideo: " + error.toString() );
		UnitySendMessage( "didFailToLoadRewardedVideo", jsonFromErrorAndLocation( location, error ) );
	}


	@Override
	public void didClickRewardedVideo( String location )
	{
		UnitySendMessage( "didClickRewardedVideo", location );
	}


	@Override
	public void didCloseRewardedVideo( String location )
	{
		UnitySendMessage( "didCloseRewardedVideo", location );
	}


	@Override
	public void didDismissRewardedVideo( String location )
	{
		UnitySendMessage( "didDismissRewardedVideo", location );
	}


	@Override
	public void didFailToRecordClick( String url, CBError.CBClickError error )
	{
		// Reported as didFailToLoadUrl with only the url; the click error is not sent.
		UnitySendMessage( "didFailToLoadUrl", url );
	}
}
