// Stand-in for the Tapjoy SDK: no server is contacted. It keeps a point balance (get, spend,
// refused beyond the balance, and award answer with the new total; awarded points are also
// reported as earned). Ads answer on the main looper: a full-screen ad loads for an app connected
// with an id and a secret key; a display ad of a known size is a View of that size (pixels) with
// no parent; a daily reward ad loads once until it has been shown. Cached videos report ready, or
// an error when the cache count is 0, and a full-screen ad shown with videos cached plays one to
// completion.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

public class TapjoyConnect
{
	private static TapjoyConnect instance;
	private final Context context;
	public final String appId, secretKey;
	public String userId, displayAdSize, paidAppActionId, lastAction;
	public boolean autoRefresh, videosCached, dailyRewardShown;
	public int points, videoCacheCount = 5, fullScreenAdsShown, offerWallsShown;
	private TapjoyEarnedPointsNotifier earnedNotifier;
	private TapjoyVideoNotifier videoNotifier;
	private final Handler main = new Handler( Looper.getMainLooper() );

	private TapjoyConnect( Context context, String appId, String secretKey )
	{
		this.context = context;
		this.appId = appId;
		this.secretKey = secretKey;
	}

	public static void requestTapjoyConnect( Context context, String appId, String secretKey ) { instance = new TapjoyConnect( context, appId, secretKey ); }
	public static TapjoyConnect getTapjoyConnectInstance() { return instance; }

	public void setEarnedPointsNotifier( TapjoyEarnedPointsNotifier notifier ) { earnedNotifier = notifier; }
	public void setVideoNotifier( TapjoyVideoNotifier notifier ) { videoNotifier = notifier; }
	public void enablePaidAppWithActionID( String actionId ) { paidAppActionId = actionId; }
	public void actionComplete( String actionId ) { lastAction = actionId; }
	public void setUserID( String userId ) { this.userId = userId; }
	public void setVideoCacheCount( int count ) { videoCacheCount = count; }
	public void setDisplayAdSize( String size ) { displayAdSize = size; }
	public void enableDisplayAdAutoRefresh( boolean enable ) { autoRefresh = enable; }
	/**
	 * Only counts the call in this stub, unlike the real SDK, which opens its offer wall screen.
	 */
	public void showOffers() { offerWallsShown++; }

	/**
	 * Answers at once from the local balance in this stub, unlike the real SDK, which asks the
	 * Tapjoy server and answers once that request returns.
	 */
	public void getTapPoints( TapjoyNotifier notifier ) { notifier.getUpdatePoints( "points", points ); }

	public void spendTapPoints( int amount, TapjoySpendPointsNotifier notifier )
	{
		if( amount > points )
			notifier.getSpendPointsResponseFailed( "Balance too low: " + points );
		else
		{
			points -= amount;
			notifier.getSpendPointsResponse( "points", points );
		}
	}

	public void awardTapPoints( int amount, TapjoyAwardPointsNotifier notifier )
	{
		if( amount <= 0 )
		{
			notifier.getAwardPointsResponseFailed( "Invalid amount: " + amount );
			return;
		}
		points += amount;
		notifier.getAwardPointsResponse( "points", points );
		if( earnedNotifier != null )
			earnedNotifier.earnedTapPoints( amount );
	}

	public void getFullScreenAd( final TapjoyFullScreenAdNotifier notifier )
	{
		main.post( new Runnable()
		{
			public void run()
			{
				if( appId != null && appId.length() > 0 && secretKey != null && secretKey.length() > 0 )
					notifier.getFullScreenAdResponse();
				else
					notifier.getFullScreenAdResponseFailed( 400 );
			}
		} );
	}

	public void showFullScreenAd()
	{
		fullScreenAdsShown++;
		if( videosCached && videoNotifier != null )
			videoNotifier.videoComplete();
	}

	public void getDisplayAd( final TapjoyDisplayAdNotifier notifier )
	{
		main.post( new Runnable()
		{
			public void run()
			{
				if( Arrays.asList( "320x50", "640x100", "768x90" ).contains( displayAdSize ) )
				{
					TextView ad = new DisplayAd( context, displayAdSize );
					notifier.getDisplayAdResponse( ad );
				}
				else
					notifier.getDisplayAdResponseFailed( "unsupported display ad size: " + displayAdSize );
			}
		} );
	}

	/** A display ad: a View of its size in pixels, "320x50" say. */
	public static class DisplayAd extends TextView
	{
		private final String[] size;

		DisplayAd( Context context, String size )
		{
			super( context );
			setText( size );
			this.size = size.split( "x" );
		}

		@Override
		protected void onMeasure( int widthSpec, int heightSpec )
		{
			setMeasuredDimension( Integer.parseInt( size[0] ), Integer.parseInt( size[1] ) );
		}
	}

	public void getDailyRewardAd( final TapjoyDailyRewardAdNotifier notifier )
	{
		main.post( new Runnable()
		{
			public void run()
			{
				if( dailyRewardShown )
					notifier.getDailyRewardAdResponseFailed( 204 );
				else
					notifier.getDailyRewardAdResponse();
			}
		} );
	}

	/**
	 * Only marks the daily reward ad as shown in this stub, unlike the real SDK, which displays
	 * the ad.
	 */
	public void showDailyRewardAd() { dailyRewardShown = true; }

	public void cacheVideos()
	{
		main.post( new Runnable()
		{
			public void run()
			{
				videosCached = videoCacheCount > 0;
				if( videoNotifier == null )
					return;
				if( videosCached )
					videoNotifier.videoStart();
				else
					videoNotifier.videoError( 1 );
			}
		} );
	}
}
