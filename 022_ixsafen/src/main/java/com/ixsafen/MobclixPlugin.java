/*
 * Connects a Unity game to the Mobclix ad SDK on Android: instance() lazily creates a shared
 * object that holds one banner ad view inside a RelativeLayout and one full-screen interstitial.
 * The constructor looks up UnityPlayer.currentActivity and UnitySendMessage by reflection, so SDK
 * listener callbacks can forward events to the Unity object "MobclixAndroidManager", or only log
 * them when the lookup failed. Methods that change views post their work to the activity's UI
 * thread. Each posted runnable re-checks _adView, because an earlier queued destroyBanner may
 * already have cleared it. createBanner first tears down any existing banner, and the interstitial
 * is created lazily on the first request.
 */
package com.ixsafen;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobclixPlugin
{
	/**
	 * Fallback returned by getActivity when the reflected currentActivity field is missing or
	 * cannot be read; it is null unless set from outside.
	 */
	public Activity _activity;
	
	private MobclixAdView _adView;
	private RelativeLayout _layout;
	private MobclixFullScreenAdView _interstitial;
	/**
	 * Created on the first instance() call and returned on every later call.
	 */
	private static MobclixPlugin _instance;
	
	// for Unity
	private Class<?> _unityPlayerClass;
	/**
	 * Both stay null if the constructor's lookup fails: getActivity then returns _activity, and
	 * UnitySendMessage only logs.
	 */
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	
	/**
	 * standard way of getting the MobclixPlugin shared instance.
	 * @return
	 */
	public static MobclixPlugin instance()
	{
		if( _instance == null )
			_instance = new MobclixPlugin();
        return _instance;
	}
	
	
	/**
	 * looks up UnityPlayer.currentActivity and UnityPlayer.UnitySendMessage via reflection
	 */
	public MobclixPlugin()
	{
		try
		{
			// The lookups run in sequence, so a failure skips the rest. If the class is missing,
			// the field and method stay null. If the field is missing, getMethod never runs and
			// the send method stays null too.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the object argument to get is ignored. A value
				// that is not an Activity throws ClassCastException, which is caught, and the
				// method falls back to _activity.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// Reached when the field was not found or reading it threw; the result may be null.
		return _activity;
	}
	
	
	private void UnitySendMessage( String gameObject, String method, String message )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// UnitySendMessage is static, hence the null receiver.
				_unitySendMessageMethod.invoke( null, gameObject, method, message );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without the reflected method, events are only logged, so callers still work outside
			// a Unity player.
			Log.i( "Prime31", "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
		}
	}
	
	
	//
    // listeners for Mobclix callbacks
    //
	
    // ad view listener for banner ads
    private final class AdViewListener implements MobclixAdViewListener
    {
    	/**
    	 * No keywords or query are supplied to the SDK for banner requests.
    	 */
    	public String keywords()
    	{
    		return null;
    	}
    	
    	
    	public String query()
    	{
    		return null;
    	}
    	
    	
    	/**
    	 * Each successful load leaves the banner VISIBLE, including when hideBanner(true) had set
    	 * it GONE.
    	 */
    	public void onSuccessfulLoad( MobclixAdView adView )
    	{
    		UnitySendMessage( "MobclixAndroidManager", "adDidLoad", "" );
    		adView.setVisibility( View.VISIBLE );
    		Log.d( "Prime31", "adView: onSuccessfulLoad" );
    	    
    		adView.setVisibility( View.GONE );
    		adView.setVisibility( View.VISIBLE );
    	}
    	
    	
    	public void onFailedLoad( MobclixAdView adView, int errorCode )
    	{
    		// Only three codes get a text suffix; any other code is sent as the bare number. For
    		// example, -503 becomes "-503: Advertisement is not available at this time".
    		String errorString = String.valueOf( errorCode );
			switch( errorCode )
			{
				case -999999:
					errorString += ": Ad size has been disabled on the Mobclix Developer Dashboard";
					break;
				case -503:
					errorString += ": Advertisement is not available at this time";
					break;
				case 0 :
					errorString += ": An unknown error has occurred";
					break;
			}

    		UnitySendMessage( "MobclixAndroidManager", "adDidFail", errorString );
    		Log.d( "Prime31", "onFailedLoad. errorString: " + errorString );
    	}
    	
    	
    	/**
    	 * Unity receives the code as a string; the method returns false on every path.
    	 */
    	public boolean onOpenAllocationLoad( MobclixAdView adView, int openAllocationCode )
    	{
    		UnitySendMessage( "MobclixAndroidManager", "openAllocationLoaded", String.valueOf( openAllocationCode ) );
    		Log.d( "Prime31", "onSuccessfulLoad.  openAllocationCode: " + openAllocationCode );
    		
    		// This branch only adds a log line; it returns the same false as the fall-through.
    		if( openAllocationCode == -750 )
    		{
    			Log.d( "Prime31", "Suballocating to AdMob" );
    			return false;
    		}
    		
    		return false;    		
    	}
    	
    	
    	public void onCustomAdTouchThrough( MobclixAdView adView, String str )
    	{
    		Log.d( "Prime31", "onCustomAdTouchThrough. str: " + str );
    	}
    	
    	
    	public void onAdClick( MobclixAdView adView )
    	{
    		UnitySendMessage( "MobclixAndroidManager", "adWasClicked", "" );
    		Log.d( "Prime31", "onAdClick" );
    	}
    }
	
    
    // ad listener for full screen ads
    private final class FullScreenAdViewListener implements MobclixFullScreenAdViewListener
    {
        /**
         * Each full-screen callback maps to its own Unity method name, so Unity can tell shown,
         * dismissed, failed and loaded events apart.
         */
        public void onPresentAd( MobclixFullScreenAdView adView )
        {
    		UnitySendMessage( "MobclixAndroidManager", "fullScreenAdShown", "" );
        	Log.d( "Prime31", "presented full screen ad" );
        }


        public void onDismissAd( MobclixFullScreenAdView adView )
        {
    		UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDismissed", "" );
        	Log.d( "Prime31", "dismissed full screen ad" );
        }
        
        
    	public String query()
    	{
    		return null;
    	}
    	
    	
    	public String keywords()
    	{
    		return null;
    	}
        
        
        // Full Screen Ad Loading is either successful or fails
        public void onFailedLoad( MobclixFullScreenAdView adView, int errorCode )
        {
    		// Builds the same code-to-text string as the banner listener, but sends it to
    		// fullScreenAdDidFail.
    		String errorString = String.valueOf( errorCode );
			switch( errorCode )
			{
				case -999999:
					errorString += ": Ad size has been disabled on the Mobclix Developer Dashboard";
					break;
				case -503:
					errorString += ": Advertisement is not available at this time";
					break;
				case 0 :
					errorString += ": An unknown error has occurred";
					break;
			}
			
    		UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDidFail", errorString );
    		Log.d( "Prime31", "onFailedLoad. errorString: " + errorString );
        }
        
        
        /**
         * After this callback, displayFullScreenAd finds hasAd true and shows the ad.
         */
        public void onFinishLoad( MobclixFullScreenAdView adView )
        {
        	Log.d( "Prime31", "interstitial onFinishLoad" );
    		UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDidLoad", "" );
        }
    }
    
    
    /**
     * Gets the screen density of the current activity
     * @return
     */
	public float getScreenDensity()
	{
		// Reads UnityPlayer.currentActivity directly rather than through getActivity, so there is
		// no _activity fallback. Density is the scale factor relative to 160 dpi; for example, a
		// 240 dpi screen gives 1.5.
		DisplayMetrics metrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		return metrics.density;
	}

	
	private void createInterstitial()
	{
		Log.i( "Prime31", "creating interstitial ad" );
		// Only called from runnables already on the UI thread, so the view is built there.
		_interstitial = new MobclixFullScreenAdView( UnityPlayer.currentActivity );
        _interstitial.addMobclixAdViewListener( new FullScreenAdViewListener() );
        Log.i( "Prime31", "created interstitial ad: " + _interstitial );
	}
    
	
    //
    // these are the methods called by Unity
    //
    
    /**
     * creates a new banner ad of the given type
     * @param type 0 for an MMA banner, 1 for an IAB medium rectangle
     */
    public void createBanner( final int type, final boolean bannerOnBottom )
    {
		// All view work runs in this runnable on the UI thread; the call itself returns at once.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
		    	// run already executes on the UI thread, so runOnUiThread inside destroyBanner
		    	// runs immediately. The old banner is removed and paused before the new one is
		    	// built.
		    	if( _adView != null )
		    		destroyBanner();
		    	
		    	Log.i( "Prime31", "bannerOnBottom: " + bannerOnBottom );
				
				// Only types 0 and 1 create a view.
				switch( type )
				{
					case 0:
				        _adView = new MobclixMMABannerXLAdView( UnityPlayer.currentActivity );
						break;
					case 1:
				        _adView = new MobclixIABRectangleMAdView( UnityPlayer.currentActivity );
						break;
				}
				
				// The layout is reused across banners. On reuse it is first detached from its
				// previous parent, because addContentView below cannot add a view that already has
				// a parent. The cast assumes that parent is the FrameLayout addContentView placed
				// it in.
				if( _layout == null )
				{
					_layout = new RelativeLayout( getActivity() );
				}
				else
				{
					FrameLayout parentView = (FrameLayout)_layout.getParent();
					if( parentView != null )
						parentView.removeView( _layout );
				}
				
				// add the layout to the screen
				if( bannerOnBottom )
					_layout.setGravity( Gravity.BOTTOM | Gravity.CENTER );
				else
					_layout.setGravity( Gravity.TOP | Gravity.CENTER );
				
				// The layout fills the content area above the game view, and its gravity places
				// the banner centered at the top or bottom.
				_layout.addView( _adView );
				
				getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
				_layout.setVisibility( View.VISIBLE );
		    	
				// The listener is attached before getAd so the load result reaches Unity.
				_adView.addMobclixAdViewListener( new AdViewListener() );
				_adView.getAd();
			}
		});
    }
    
    
    /**
     * removes the banner from view
     */
    public void destroyBanner()
    {
    	// Returns on the calling thread when no banner exists, without posting anything.
    	if( _adView == null )
    		return;
    	
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// an earlier destroyBanner queued before this one has already cleared the banner
				if( _adView == null )
					return;
				
				// remove all views from the layout
				_layout.removeAllViews();
		    	// The layout is kept for the next createBanner; only the ad view is paused and
		    	// dropped.
		    	_adView.pause();
		    	_adView = null;
			}
		});
    }
    
    
    /**
     * Hiding pauses the SDK view and sets it GONE; showing resumes it and sets it VISIBLE.
     */
    public void hideBanner( final boolean shouldHide )
    {
    	Log.i( "Prime31", "hiding banner? " + shouldHide );
    	if( _adView == null )
    		return;
    	
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// a destroyBanner queued before this call has already cleared the banner
				if( _adView == null )
					return;
				
				if( shouldHide )
				{
					_adView.pause();
		    		_adView.setVisibility( View.GONE );
				}
				else
				{
					_adView.resume();
		    		_adView.setVisibility( View.VISIBLE );
				}
			}
		});

    }
    
    
    /*
     * All following methods simply call _adView methods when a banner exists
     */
    public void getAd()
	{
    	// These pass-through calls run on the caller's thread, not through runOnUiThread, and do
    	// nothing when no banner exists.
    	if( _adView != null )
    		_adView.getAd();
	}
    
    
    public void pause()
    {
    	if( _adView != null )
    		_adView.pause();
    }
    
    
    public void resume()
    {
    	if( _adView != null )
    		_adView.resume();
    }
    
    
    /**
     * The value is passed to the SDK unchanged.
     */
    public void setRefreshTime( long refreshTime )
    {
    	if( _adView != null )
    		_adView.setRefreshTime( refreshTime );
    }
    
    
    public void setAllowAutoplay( boolean allowAutoPlay )
    {
    	if( _adView != null )
    		_adView.setAllowAutoplay( allowAutoPlay );
    }
    
    
    public void setRichMediaRequiresUserInteraction( boolean requiresUserInteraction )
    {
    	if( _adView != null )
    		_adView.setRichMediaRequiresUserInteraction( requiresUserInteraction );    	
    }

    
    /**
     * Returns early on the calling thread when there is no banner or layout.
     */
    public void rotateAdView( final float angle )
    {
    	if( _layout == null || _adView == null )
    		return;
    	
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// a destroyBanner queued before this call has already cleared the banner
				if( _adView == null )
					return;
				
		    	_layout.setBackgroundColor( Color.BLUE );
				// Pivots are relative to the view itself at 0.5, 0.5, so the banner turns about
				// its center. For example, angle 90 turns it a quarter turn clockwise.
				final RotateAnimation anim = new RotateAnimation( 0f, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
		    	// A duration of 0 with fillAfter jumps straight to the final angle and holds it.
		    	// The view's layout bounds do not rotate, only its drawing.
		    	anim.setDuration( 0 );
		    	anim.setFillAfter( true );
		    	
		    	_adView.startAnimation( anim );
		    	_layout.setBackgroundColor( Color.TRANSPARENT );

		    	// The cast holds because _adView was added to the RelativeLayout _layout.
		    	RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)_adView.getLayoutParams();
		    	relParams.leftMargin = 0;
		    	relParams.rightMargin = 0;
			}
		});
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // full screen interstitial ad apis
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public void requestFullScreenAd()
    {
    	Log.d( "Prime31", "requesting full screen ad" );
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
		    	// The interstitial is created on first request, and later requests reuse it.
		    	if( _interstitial == null )
		    		createInterstitial();
		    	
				_interstitial.requestAd();
			}
		});
    }
    
    
    /**
     * Runs on the caller's thread; it returns false until requestFullScreenAd or
     * requestAndDisplayFullScreenAd has created the interstitial.
     */
    public boolean isFullScreenAdReady()
    {
    	if( _interstitial == null )
    		return false;	
    	
		return _interstitial.hasAd();
    }    
    
    
    public void displayFullScreenAd()
    {
		// Does nothing before any request has created the interstitial.
		if( _interstitial == null )
			return;
		
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Nothing is shown if the ad has not finished loading, so calling this before
				// fullScreenAdDidLoad has no effect.
				if( _interstitial.hasAd() )
					_interstitial.displayRequestedAd();
			}
		});
    }
    
    
    /**
     * returns immediately and displays the ad in the future when it arrives
     */
    public void requestAndDisplayFullScreenAd()
    {
		// Creates the interstitial if needed; the SDK shows the ad once it loads, and this call
		// returns at once.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
		    	if( _interstitial == null )
		    		createInterstitial();
		    	
				_interstitial.requestAndDisplayAd();
			}
		});
    }
    
}
