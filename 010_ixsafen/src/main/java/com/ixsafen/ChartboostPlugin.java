/*
 * Bridges a game runtime and the Chartboost SDK: static lifecycle methods forward Activity events
 * to the SDK, instance methods cache and show interstitials, more-apps pages and rewarded videos,
 * and the did* callbacks relay SDK events back as named messages. init must run first, because it
 * registers this object as the SDK delegate and sets the flag that every lifecycle method checks.
 * Cache and show calls are wrapped in a Runnable passed to runSafelyOnUiThread, while the has*
 * queries call the SDK directly on the caller's thread and answer at once.
 */
package com.ixsafen;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;

public class ChartboostPlugin extends ChartboostPluginBase
{
	/**
	 * Set only at the end of init's Runnable, after the SDK has been started and given its
	 * delegate; while it is false, every static lifecycle method returns without touching the SDK.
	 */
	private boolean _isChartboostInitialized = false;


	/**
	 * Lifecycle events that arrive before init's Runnable has finished are dropped rather than
	 * forwarded to an SDK that has not been started.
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
		});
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
		});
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
		});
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
		});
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
		});
	}
	
	
	/**
	 * Unlike the other lifecycle forwards, the SDK's back-press call takes no Activity.
	 */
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
		});
	}


	
	
	/**
	 * The order matters: the SDK is started with the credentials before the delegate and
	 * first-session option are set, and onCreate and onStart are called here directly because the
	 * static onStart is skipped until the flag below becomes true.
	 */
	public void init( final String appId, final String appSignature, final boolean shouldRequestInterstitialsInFirstSession )
	{
		runSafelyOnUiThread( new Runnable()
		{	
			@Override
			public void run()
			{
				Chartboost.startWithAppId( getActivity(), appId, appSignature );
				Chartboost.setDelegate( ChartboostPlugin.this );
				Chartboost.setShouldRequestInterstitialsInFirstSession( shouldRequestInterstitialsInFirstSession );
				Chartboost.onCreate( getActivity() );
				Chartboost.onStart( getActivity() );
				// Set last, so the lifecycle methods see true only once all setup calls above have
				// returned.
				_isChartboostInitialized = true;
			}
		});
	}


	public void setImpressionsUseActivities( final boolean impressionsUseActivities )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.setImpressionsUseActivities( impressionsUseActivities );
			}
		});
	}
	
	
	public void cacheInterstitial( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// A null or empty location is logged and dropped, so nothing is sent to the SDK
				// for it.
				if( location == null || location.length() <= 0 )
				{
					Log.i( "Prime31", "null location found. Aborting caching the interstitial." );
					return;
				}
				Chartboost.cacheInterstitial( location );
			}
		});
	}


	/**
	 * Answers synchronously on the calling thread; null or empty yields false without asking the
	 * SDK, so hasCachedInterstitial("") is false.
	 */
	public boolean hasCachedInterstitial( String location )
	{
		if( location == null || location.length() <= 0 )
		{
			return false;
		}
		return Chartboost.hasInterstitial( location );
	}


	public void showInterstitial( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( location == null || location.length() <= 0 )
				{
					Log.i( "Prime31", "null location found. Aborting showing the interstitial." );
					return;
				}
				Chartboost.showInterstitial( location );
			}
		});
	}


	/**
	 * No location check here, unlike the interstitial and rewarded-video paths; the value reaches
	 * the SDK as given, null included.
	 */
	public void cacheMoreApps( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.cacheMoreApps( location );
			}
		});
	}
	
	
	public boolean hasCachedMoreApps( final String location )
	{
		return Chartboost.hasMoreApps( location );
	}


	public void showMoreApps( final String location )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.showMoreApps( location );
			}
		});
	}

	public void cacheRewardedVideo(final String location)
	{
		runSafelyOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if( location == null || location.length() <= 0 )
				{
					Log.i( "Prime31", "null location found. Aborting caching the rewarded video." );
					return;
				}
				
				Chartboost.cacheRewardedVideo(location);
			}
		});
	}
	
	/**
	 * Same guard as hasCachedInterstitial: null or empty gives false before any SDK call.
	 */
	public boolean hasCachedRewardedVideo(String location)
	{
		if( location == null || location.length() <= 0 )
		{
			return false;
		}
		
		return Chartboost.hasRewardedVideo(location);
	}
	
	public void showRewardedVideo(final String location)
	{
		runSafelyOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				if( location == null || location.length() <= 0 )
				{
					Log.i( "Prime31", "null location found. Aborting showing the rewarded video." );

					return;
				}
				
				Chartboost.showRewardedVideo(location);
			}
		});
	}
	
	
	
	/**
	 * Each delegate callback below relays the SDK's location string under a message name for the
	 * receiving side.
	 */
	public void didCacheInterstitial( String location )
	{
		UnitySendMessage( "didCacheInterstitial", location );
	}


	public void didCacheMoreApps( String location )
	{
		UnitySendMessage( "didCacheMoreApps", location );
	}


	public void didClickInterstitial( String location )
	{
		UnitySendMessage( "didClickInterstitial", location );
	}


	public void didClickMoreApps( String location )
	{
		UnitySendMessage( "didClickMoreApps", location );
	}


	public void didCloseInterstitial( String location )
	{
		UnitySendMessage( "didCloseInterstitial", location );
	}
	
	/**
	 * Sends the reward amount as its decimal string instead of the location, so a reward of 10
	 * arrives as "10" and the location is not passed on.
	 */
	public void didCompleteRewardedVideo(String location, int reward)
	{
		UnitySendMessage("didCompleteRewardedVideo", String.valueOf(reward));
	}


	public void didCloseMoreApps( String location )
	{
		UnitySendMessage( "didCloseMoreApps", location );
	}


	/**
	 * Reported under the name didFinishInterstitial, not didDismissInterstitial, so the receiver
	 * must listen for that name.
	 */
	public void didDismissInterstitial( String location )
	{
		UnitySendMessage( "didFinishInterstitial", location );
	}


	public void didDismissMoreApps( String location )
	{
		UnitySendMessage( "didDismissMoreApps", location );
	}


	/**
	 * The error detail is only logged; the message itself carries just the location.
	 */
	public void didFailToLoadInterstitial( String location, CBError.CBImpressionError error )
	{
		Log.i( "Prime31", "didFailToLoadInterstitial: " + error.toString() );
		UnitySendMessage( "didFailToLoadInterstitial", location );
	}


	/**
	 * Unlike the interstitial and rewarded-video failures, the error here is neither logged nor
	 * sent.
	 */
	public void didFailToLoadMoreApps( String location, CBError.CBImpressionError error )
	{
		UnitySendMessage( "didFailToLoadMoreApps", location );
	}
	
	public void didCacheRewardedVideo(String location)
	{
		UnitySendMessage( "didCacheRewardedVideo", location );
	}
	
	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
	{
		Log.i( "Prime31", "didFailToLoadRewardedVideo: " + error.toString() );
		UnitySendMessage( "didFailToLoadRewardedVideo", location );
	}
	
	public void didClickRewardedVideo(String location)
	{
		UnitySendMessage( "didClickRewardedVideo", location );
	}
	
	public void didCloseRewardedVideo(String location)
	{
		UnitySendMessage( "didCloseRewardedVideo", location );
	}
	
	public void didDismissRewardedVideo(String location)
	{
		UnitySendMessage( "didDismissRewardedVideo", location );
	}


	/**
	 * Click failures are reported as didFailToLoadUrl, with the URL as the payload and the error
	 * left out.
	 */
	@Override
	public void didFailToRecordClick(String url, CBError.CBClickError error)
	{
		UnitySendMessage("didFailToLoadUrl", url);
	}

}
