// Stand-in for the Flurry ads SDK: no server is contacted. A fetch for a named space answers
// through the listener on the main looper (a space name that is empty or holds blanks can't load);
// a fetched space is available; getAd displays it as a View in the given layout (full screen:
// opens, plays, closes; a banner with no layout fails to render); a click on a banner reports a
// click and leaving the app.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAds
{
	public static boolean initialized, testAds;
	public static final Map<String, String> cookies = new HashMap<String, String>();
	private static final Set<String> fetched = new HashSet<String>();
	private static FlurryAdListener listener;
	private static final Handler main = new Handler( Looper.getMainLooper() );

	public static void initializeAds( Context context ) { initialized = true; }
	public static void setAdListener( FlurryAdListener listener ) { FlurryAds.listener = listener; }
	public static void enableTestAds( boolean enabled ) { testAds = enabled; }
	public static void setUserCookies( Map<String, String> cookies ) { FlurryAds.cookies.clear(); FlurryAds.cookies.putAll( cookies ); }
	public static void clearUserCookies() { cookies.clear(); }

	public static void fetchAd( Context context, final String space, ViewGroup layout, FlurryAdSize size )
	{
		final boolean loaded = space != null && space.matches( "\\S+" );
		if( loaded )
			fetched.add( space );
		main.post( new Runnable()
		{
			public void run()
			{
				if( listener == null )
					return;
				if( loaded )
					listener.spaceDidReceiveAd( space );
				else
					listener.spaceDidFailToReceiveAd( space );
			}
		} );
	}

	public static boolean isAdAvailable( Context context, String space, FlurryAdSize size, long timeout )
	{
		return fetched.contains( space );
	}

	public static boolean getAd( Context context, final String space, ViewGroup layout, FlurryAdSize size, long timeout )
	{
		if( space == null || !space.matches( "\\S+" ) )
		{
			fetchAd( context, space, layout, size );
			return false;
		}
		fetched.add( space );
		if( listener != null && !listener.shouldDisplayAd( space, size == FlurryAdSize.FULLSCREEN ? FlurryAdType.WEB_TAKEOVER : FlurryAdType.WEB_BANNER ) )
			return false;
		if( size == FlurryAdSize.FULLSCREEN )
		{
			if( listener != null )
			{
				listener.onAdOpened( space );
				listener.onVideoCompleted( space );
				listener.onAdClosed( space );
			}
			return true;
		}
		if( layout == null )
		{
			if( listener != null )
				listener.onRenderFailed( space );
			return false;
		}
		TextView ad = new TextView( context );
		ad.setText( space );
		ad.setTag( space );
		ad.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( listener != null )
				{
					listener.onAdClicked( space );
					listener.onApplicationExit( space );
				}
			}
		} );
		layout.addView( ad );
		if( listener != null )
			listener.onRendered( space );
		return true;
	}

	public static void removeAd( Context context, String space, ViewGroup layout )
	{
		View ad = layout == null ? null : layout.findViewWithTag( space );
		if( ad != null )
			layout.removeView( ad );
	}
}
