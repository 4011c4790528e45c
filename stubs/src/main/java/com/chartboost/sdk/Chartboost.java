// Stand-in for the Chartboost ad SDK, both its older instance API (sharedChartboost) and its
// newer static API: no server is contacted. A cache asks the delegate, then answers on the main
// looper: it loads for a started session and a non-empty location, else fails. A show displays the
// cached impression (caching it first if needed) as a View over the activity; a rewarded video
// plays to completion with a reward of 10. A click on the impression reports the click, tries to
// open the ad's URL (a failure is reported) and dismisses it; the back button closes and dismisses it.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Chartboost
{
	public static final String DEFAULT_LOCATION = "Default";
	/**
	 * A fixed reward of 10 in this stub; the SDK reports the reward set for the ad.
	 */
	public static final int REWARD = 10;
	private static final Chartboost shared = new Chartboost();
	private static final Handler main = new Handler( Looper.getMainLooper() );
	private static final Set<String> cached = new HashSet<String>();
	public static final List<String> lifecycle = new ArrayList<String>();
	public static String appId, appSignature;
	public static int sessions;
	public static boolean firstSessionInterstitials = true, impressionsUseActivities;
	private static ChartboostDelegate delegate;
	private static Activity activity;
	private static TextView showing;

	// ---- older instance API
	public static Chartboost sharedChartboost() { return shared; }

	public void onCreate( Activity activity, String appId, String appSignature, ChartboostDelegate delegate )
	{
		startWithAppId( activity, appId, appSignature );
		setDelegate( delegate );
	}

	public void startSession() { sessions++; }
	public void cacheInterstitial() { cacheInterstitial( DEFAULT_LOCATION ); }
	public void showInterstitial() { showInterstitial( DEFAULT_LOCATION ); }
	public boolean hasCachedInterstitial() { return hasInterstitial( DEFAULT_LOCATION ); }
	public boolean hasCachedInterstitial( String location ) { return hasInterstitial( location ); }
	public void cacheMoreApps() { cacheMoreApps( DEFAULT_LOCATION ); }
	public void showMoreApps() { showMoreApps( DEFAULT_LOCATION ); }
	public boolean hasCachedMoreApps() { return hasMoreApps( DEFAULT_LOCATION ); }

	// ---- static API
	public static void startWithAppId( Activity activity, String appId, String appSignature )
	{
		Chartboost.activity = activity;
		Chartboost.appId = appId;
		Chartboost.appSignature = appSignature;
		cached.clear();
	}

	public static void setDelegate( ChartboostDelegate delegate ) { Chartboost.delegate = delegate; }
	public static void setShouldRequestInterstitialsInFirstSession( boolean should ) { firstSessionInterstitials = should; }
	public static void setImpressionsUseActivities( boolean use ) { impressionsUseActivities = use; }
	public static void onCreate( Activity activity ) { Chartboost.activity = activity; lifecycle.add( "create" ); }
	public static void onStart( Activity activity ) { Chartboost.activity = activity; lifecycle.add( "start" ); }
	public static void onStop( Activity activity ) { lifecycle.add( "stop" ); }
	public static void onDestroy( Activity activity ) { lifecycle.add( "destroy" ); }
	public static void onPause( Activity activity ) { lifecycle.add( "pause" ); }
	public static void onResume( Activity activity ) { lifecycle.add( "resume" ); }

	public static boolean onBackPressed()
	{
		lifecycle.add( "back" );
		if( showing == null )
			return false;
		String[] shown = (String[])showing.getTag();
		if( shown[0].equals( "interstitial" ) )
			delegate.didCloseInterstitial( shown[1] );
		else if( shown[0].equals( "moreApps" ) )
		{
			delegate.didCloseMoreApps();
			delegate.didCloseMoreApps( shown[1] );
		}
		else
			delegate.didCloseRewardedVideo( shown[1] );
		dismiss();
		return true;
	}

	public static void cacheInterstitial( String location ) { cache( "interstitial", location, false ); }
	public static boolean hasInterstitial( String location ) { return cached.contains( "interstitial/" + location ); }
	public static void showInterstitial( String location ) { cache( "interstitial", location, true ); }
	public static void cacheMoreApps( String location ) { cache( "moreApps", location, false ); }
	public static boolean hasMoreApps( String location ) { return cached.contains( "moreApps/" + location ); }
	public static void showMoreApps( String location ) { cache( "moreApps", location, true ); }
	public static void cacheRewardedVideo( String location ) { cache( "rewardedVideo", location, false ); }
	public static boolean hasRewardedVideo( String location ) { return cached.contains( "rewardedVideo/" + location ); }
	public static void showRewardedVideo( String location ) { cache( "rewardedVideo", location, true ); }

	private static void cache( final String kind, final String location, final boolean show )
	{
		// Without a delegate this stub neither caches nor shows anything, whereas the SDK's
		// delegate is optional and ads still load without one.
		if( delegate == null )
			return;
		if( !show || !cached.contains( kind + "/" + location ) )
		{
			boolean asked = kind.equals( "interstitial" ) ? delegate.shouldRequestInterstitial( location ) && ( sessions > 1 || firstSessionInterstitials && delegate.shouldRequestInterstitialsInFirstSession() )
					: !kind.equals( "moreApps" ) || delegate.shouldRequestMoreApps();
			if( !asked )
				return;
		}
		main.post( new Runnable()
		{
			public void run()
			{
				String key = kind + "/" + location;
				if( !cached.contains( key ) )
				{
					CBError.CBImpressionError error = appId == null || appId.length() == 0 ? CBError.CBImpressionError.SESSION_NOT_STARTED
							: location == null || location.length() == 0 ? CBError.CBImpressionError.NO_AD_FOUND : null;
					if( error != null )
					{
						failed( kind, location, error );
						return;
					}
					cached.add( key );
					if( kind.equals( "interstitial" ) )
						delegate.didCacheInterstitial( location );
					else if( kind.equals( "moreApps" ) )
					{
						delegate.didCacheMoreApps();
						delegate.didCacheMoreApps( location );
					}
					else
						delegate.didCacheRewardedVideo( location );
				}
				if( show )
					show( kind, location );
			}
		} );
	}

	private static void failed( String kind, String location, CBError.CBImpressionError error )
	{
		if( kind.equals( "interstitial" ) )
		{
			delegate.didFailToLoadInterstitial( location );
			delegate.didFailToLoadInterstitial( location, error );
		}
		else if( kind.equals( "moreApps" ) )
		{
			delegate.didFailToLoadMoreApps();
			delegate.didFailToLoadMoreApps( location, error );
		}
		else
			delegate.didFailToLoadRewardedVideo( location, error );
	}

	private static void show( final String kind, final String location )
	{
		boolean display = kind.equals( "interstitial" ) ? delegate.shouldDisplayInterstitial( location )
				: kind.equals( "moreApps" ) ? delegate.shouldDisplayMoreApps() : delegate.shouldDisplayRewardedVideo( location );
		if( !display || showing != null )
			return;
		cached.remove( kind + "/" + location );
		showing = new TextView( activity );
		showing.setText( kind + " " + location );
		showing.setTag( new String[] { kind, location } );
		showing.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				click( kind, location );
			}
		} );
		activity.addContentView( showing, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		if( kind.equals( "interstitial" ) )
			delegate.didShowInterstitial( location );
		else if( kind.equals( "moreApps" ) )
			delegate.didShowMoreApps();
		else
			delegate.didCompleteRewardedVideo( location, REWARD );
	}

	private static void click( String kind, String location )
	{
		if( kind.equals( "interstitial" ) )
			delegate.didClickInterstitial( location );
		else if( kind.equals( "moreApps" ) )
		{
			delegate.didClickMoreApps();
			delegate.didClickMoreApps( location );
		}
		else
			delegate.didClickRewardedVideo( location );
		String url = "market://details?id=" + appId + "&location=" + location;
		Intent open = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		if( activity.getPackageManager().resolveActivity( open, 0 ) != null )
			activity.startActivity( open );
		else
			delegate.didFailToRecordClick( url, CBError.CBClickError.NO_HOST_ACTIVITY );
		dismiss();
	}

	private static void dismiss()
	{
		String[] shown = (String[])showing.getTag();
		( (ViewGroup)showing.getParent() ).removeView( showing );
		showing = null;
		if( shown[0].equals( "interstitial" ) )
			delegate.didDismissInterstitial( shown[1] );
		else if( shown[0].equals( "moreApps" ) )
		{
			delegate.didDismissMoreApps();
			delegate.didDismissMoreApps( shown[1] );
		}
		else
			delegate.didDismissRewardedVideo( shown[1] );
	}
}
