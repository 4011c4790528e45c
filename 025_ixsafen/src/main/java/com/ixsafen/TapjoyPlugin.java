/*
 * Connects a Unity game to the Tapjoy SDK on Android: the game calls the public methods, and
 * nearly all of them post their SDK call onto the current Activity's UI thread. This object passes
 * itself as the notifier for those requests, so SDK results come back through the callback methods
 * at the end, which forward them as strings to the game object TapjoyAndroidManager. The Unity
 * player class is found by reflection in the constructor; when it is absent, activity lookups fall
 * back to _activity and outgoing messages are only logged. Banner state (_adView, _layout) and the
 * full-screen flag are shared between the SDK callbacks and the show methods.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDailyRewardAdNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TapjoyPlugin implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier, TapjoyDisplayAdNotifier, TapjoyVideoNotifier, TapjoyFullScreenAdNotifier, TapjoyDailyRewardAdNotifier
{
	/**
	 * Set true by getFullScreenAdResponse and false by its failure callback; showFullScreenAd
	 * shows the ad only while it is true.
	 */
	private boolean _hasFullscreenAd = false;
	
	/**
	 * Changed only through setUseScreenDensity.
	 */
	private boolean _useScreenDensity = true;
	/**
	 * One RelativeLayout, created by prepLayout on first use and then reused by every
	 * showDisplayAd call; it is detached from its parent and re-added, never rebuilt.
	 */
	private RelativeLayout _layout;
	/**
	 * Banner view delivered by getDisplayAdResponse; null before that and again after
	 * destroyBanner, and both showDisplayAd and destroyBanner return at once while it is null.
	 */
	private View _adView;
	private String TAG = "Prime31";
	/**
	 * Filled on the first instance() call and returned by every later call.
	 */
	private static TapjoyPlugin _instance;
	
	// Necessary for Unity3d specific calls
	private Class<?> _unityPlayerClass;
	/**
	 * Both reflection handles stay null if their lookup fails; getActivity and UnitySendMessage
	 * check for null before using them.
	 */
	private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

	/**
	 * Lazily creates the shared object, so the reflection lookups in the constructor run on the
	 * first call.
	 */
	public static TapjoyPlugin instance()
	{
		if( _instance == null )
			_instance = new TapjoyPlugin();
		return _instance;
	}
	
	
	public TapjoyPlugin()
	{
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			// If this lookup throws, getMethod below is skipped as well, so messages are then only
			// logged.
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	

	// Reads Unity's current Activity via reflection; falls back to the _activity field
	// when the Unity player is not available
	public Activity _activity;
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is read as a static field, so the object argument is ignored;
				// the class is passed only to fill the parameter.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}

		// Reached when reflection is unavailable or the read failed; it is null unless the caller
		// has set _activity.
		return _activity;
	}


	// If the method does not exist or an exception is thrown, catch it and log it so it doesn't affect the calling code
	private void UnitySendMessage( String gameObject, String method, String message )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Invoked with a null receiver because UnitySendMessage is a static method of the
				// Unity player.
				_unitySendMessageMethod.invoke( null, gameObject, method, message );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			// Returning here keeps a failed invocation from also being logged as a plain message
			// below.
			return;
		}
		
		Log.i( TAG, "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
	}


	private float getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// Needs a non-null activity from getActivity; the result is the display's density scale
		// factor.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
		
		return metrics.density;
	}
	
	
	private void setUseScreenDensity( int value )
	{
		// Only the value 1 turns density scaling on; 0, 2 or any other int turns it off.
		_useScreenDensity = (value == 1) ? true : false;
	}
	
	
	private void prepLayout( int adPosition )
	{
		if( _layout == null )
			_layout = new RelativeLayout( getActivity() );
		else
		{
	    	// remove from parent just in case
	    	FrameLayout parentView = (FrameLayout)_layout.getParent();
			// The layout was added with addContentView, so its parent is the content FrameLayout;
			// detaching it lets showDisplayAd add it again, which would otherwise fail because a
			// view cannot have two parents.
			if( parentView != null )
				parentView.removeView( _layout );
		}
		
		// Codes outside 0 to 6 match no case and keep gravity 0, so none of the placements below
		// applies.
		int gravity = 0;
		// Codes 0 to 2 are top-left, top-centre and top-right, 3 is centre, and 4 to 6 are the
		// bottom row; for example 5 places the banner at bottom centre.
		switch( adPosition )
		{
		    case 0:
		    	gravity = Gravity.TOP | Gravity.LEFT;
		    	break;
		    case 1:
		    	gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		    	break;
		    case 2:
		    	gravity = Gravity.TOP | Gravity.RIGHT;
		    	break;
		    case 3:
		    	gravity = Gravity.CENTER;
		    	break;
		    case 4:
		    	gravity = Gravity.BOTTOM | Gravity.LEFT;
		    	break;
		    case 5:
		    	gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		    	break;
		    case 6:
		    	gravity = Gravity.BOTTOM | Gravity.RIGHT;
		    	break;
		}
		_layout.setGravity( gravity );
	}
	
	
	/**
	 * shouldInitVideo is an int flag: only 1 enables video caching. init also requests a
	 * full-screen ad at once, so fullScreenAdDidLoad can reach the game without a separate
	 * getFullScreenAd call.
	 */
	public void init( final String appId, final String secretKey, final int shouldInitVideo )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Runs first so that the getTapjoyConnectInstance calls that follow in this
				// runnable come after the connect request.
				TapjoyConnect.requestTapjoyConnect( getActivity(), appId, secretKey );
				
				// you should comment this out once you have finished integration
				TapjoyLog.enableLogging( true );
				
				// if you want to show the webview, you will need to set up callbacks for GetFullScreenAd
				TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd( TapjoyPlugin.this );
				
				// also, if you want to know when a user has successfully signed up using a Tap Points offer, you can set a EarnedPointsNotifier callback listener
				TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier( TapjoyPlugin.this );
					
				if( shouldInitVideo == 1 )
				{
					Log.i( TAG, "initializing video ads" );
					// The notifier is registered before cacheVideos so that video start, error and
					// completion events reach the callbacks below.
					TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier( TapjoyPlugin.this );
					TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
				}
			}
		} );
	}
	
	
	/**
	 * Requests a fresh full-screen ad; the result arrives through the two getFullScreenAdResponse
	 * callbacks, which update _hasFullscreenAd.
	 */
	public void getFullScreenAd()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd( TapjoyPlugin.this );
			}
		} );
	}
	
	
	public void enablePaidAppWithActionID( final String actionId )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().enablePaidAppWithActionID( actionId );
			}
		} );
	}
	

	public void getDisplayAd( final String adSize, final boolean enableAutoRefresh )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Size and auto-refresh are set before the request so they apply to it; the banner
				// view arrives later in getDisplayAdResponse.
				TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize( adSize );
				TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh( enableAutoRefresh );
				TapjoyConnect.getTapjoyConnectInstance().getDisplayAd( TapjoyPlugin.this );
			}
		} );
	}
	
	
	/**
	 * alignment uses the same 0 to 6 position codes as prepLayout, and nothing happens until
	 * getDisplayAdResponse has supplied a view.
	 */
	public void showDisplayAd( final int alignment )
	{
		if( _adView == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// if we have a cached layout, ditch it, and take the ad out of it
				prepLayout( alignment );
				// Removing the view first lets the same view be re-added to the reused layout on
				// repeated calls.
				_layout.removeView( _adView );
				
				_layout.addView( _adView );
				// The layout fills the whole content area, so its gravity places the banner
				// relative to the screen.
				getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
				
				// Needed because destroyBanner leaves the layout GONE.
				_layout.setVisibility( RelativeLayout.VISIBLE );
			}
		} );
	}
	
	
	public void destroyBanner()
	{
		if( _adView == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// an ad that was never shown has no layout yet
				if( _layout != null )
				{
					// The layout itself stays attached, empty and GONE, until the next
					// showDisplayAd detaches and re-adds it.
					_layout.removeAllViews();
					_layout.setVisibility( RelativeLayout.GONE );
				}
				// With the view cleared, showDisplayAd does nothing until a new
				// getDisplayAdResponse arrives.
				_adView = null;
			}
		} );
	}
	
	
	public void showFullScreenAd()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The flag is read when the runnable runs on the UI thread, not when
				// showFullScreenAd was called.
				if( _hasFullscreenAd )
					TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
			}
		} );
	}
	
	
	public void getDailyRewardAd()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().getDailyRewardAd( TapjoyPlugin.this );
			}
		} );
	}
	
	
	public void showDailyRewardAd()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().showDailyRewardAd();
			}
		} );
	}
	

	public void setUserId( final String userId )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().setUserID( userId );
			}
		} );
	}
	
	public void showOffers()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		} );
	}

	
	public void getTapPoints()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints( TapjoyPlugin.this );
			}
		} );
	}


	public void spendTapPoints( final int points )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints( points, TapjoyPlugin.this );
			}
		} );
	}


	public void awardTapPoints( final int points )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().awardTapPoints( points, TapjoyPlugin.this );
			}
		} );
	}
	
	
	public void actionComplete( final String action )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().actionComplete( action );
			}
		} );
	}
	
	
	public void setVideoCacheCount( final int count )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().setVideoCacheCount( count );
			}
		} );
	}
	
	
// Sent to delegate
	
	public void getUpdatePoints( String currencyName, final int pointTotal )
	{
		// currencyName is dropped; the total is sent as a decimal string, for example 150 becomes
		// "150". The spend, award and earned callbacks below follow the same pattern.
		UnitySendMessage( "TapjoyAndroidManager", "getUpdatePoints", String.valueOf( pointTotal ) );
	}


	public void getUpdatePointsFailed( String error )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getUpdatePointsFailed", error );
	}
	
	
	public void getSpendPointsResponse( String currencyName, final int pointTotal )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getSpendPointsResponse", String.valueOf( pointTotal ) );
	}


	public void getSpendPointsResponseFailed( String error )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getSpendPointsResponseFailed", error );
	}
	
	
	public void getAwardPointsResponse( String currencyName, final int pointTotal )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getAwardPointsResponse", String.valueOf( pointTotal ) );
	}


	public void getAwardPointsResponseFailed( String error )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getAwardPointsResponseFailed", error );
	}
	
	
	public void earnedTapPoints( final int amount )
	{
		UnitySendMessage( "TapjoyAndroidManager", "earnedTapPoints", String.valueOf( amount ) );
	}

	
// Events
	
	public void getDisplayAdResponse( View adView )
	{
		// The view is stored before the game is notified, so it is already in place when the game
		// reacts by calling showDisplayAd.
		_adView = adView;
		UnitySendMessage( "TapjoyAndroidManager", "getDisplayAdResponse", "" );
	}


	public void getDisplayAdResponseFailed( String error )
	{
		UnitySendMessage( "TapjoyAndroidManager", "getDisplayAdResponseFailed", error );
	}
	
	
	public void videoStart()
	{
		// The SDK's video start is reported to the game under the name videoReady.
		UnitySendMessage( "TapjoyAndroidManager", "videoReady", "" );
	}
	
	
	public void videoError( final int statusCode )
	{
		UnitySendMessage( "TapjoyAndroidManager", "videoError", String.valueOf( statusCode ) );
	}
	
	
	public void videoComplete()
	{
		UnitySendMessage( "TapjoyAndroidManager", "videoComplete", "" );
	}

	
	public void getFullScreenAdResponse()
	{
		_hasFullscreenAd = true;
		// Success and failure share one message name and differ only in the argument, "1" or "0";
		// the failure's responseCode is not forwarded.
		UnitySendMessage( "TapjoyAndroidManager", "fullScreenAdDidLoad", "1" );
	}

	
	public void getFullScreenAdResponseFailed( final int responseCode )
	{
		_hasFullscreenAd = false;
		UnitySendMessage( "TapjoyAndroidManager", "fullScreenAdDidLoad", "0" );
	}



	/**
	 * Unlike the full-screen case, no flag is kept, so showDailyRewardAd does not check whether
	 * this load succeeded.
	 */
	public void getDailyRewardAdResponse()
	{
		UnitySendMessage( "TapjoyAndroidManager", "dailyRewardAdLoaded", "1" );
	}


	public void getDailyRewardAdResponseFailed( final int responseCode )
	{
		UnitySendMessage( "TapjoyAndroidManager", "dailyRewardAdLoaded", "0" );
	}
	
}
