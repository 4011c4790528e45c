package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges Flurry analytics and ads to a host Activity and forwards ad callbacks to the
 * "FlurryAndroidManager" object through UnitySendMessage. Every UI-thread method calls
 * getActivity() straight away, so an Activity must be reachable before any call.
 */
public class FlurryPlugin implements FlurryAdListener
{
	private static FlurryPlugin _instance;
	/**
	 * Fallback Activity, used only when the UnityPlayer currentActivity field was not found or
	 * could not be read.
	 */
	public static Activity _activity;
	
	public Activity _context;
	private RelativeLayout _layout;
	
	
	// returns the Singleton instance of the object
	public static FlurryPlugin instance()
	{
		// The reflection lookups run only on the first call. A failed lookup leaves its field null
		// for the life of the process, and the singleton is still created.
		if( _instance == null )
		{
			// look up UnitySendMessage and the currentActivity through reflection. You should still
			// check getActivity() for null to make sure it didnt get unloaded and GC'd
			
			try
			{
				// get the currentActivity field
				_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
				_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
				
				// get the UnitySendMessage() method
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
				Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
			}
			
			// instantiate the singleton
			_instance = new FlurryPlugin();
		}
		
		return _instance;
	}
	
	// we do some reflection foo to see if we are part of a Unity game. This will fall back to the
	// _activity value if it doesnt find a Unity Activity
	private static Class<?> _unityPlayerClass;
	private static Method _unitySendMessageMethod;
	private static Field _unityPlayerActivityField;
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the object passed to get() is ignored. It is read
				// on every call rather than cached, so a replaced Activity is picked up.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	private void UnitySendMessage( String gameObject, String method, String message )
	{
		// failsafe. If we didnt get the needed values, just spit out everything sent in
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The receiver is null because UnitySendMessage is a static method.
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
			Log.i( "Prime31", "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
		}
	}

    
    /**
     * One RelativeLayout is shared by every ad space. It is detached from its parent before being
     * added again, because Android rejects adding a view that already has a parent.
     */
    private void prepLayout( int adSize )
    {
 	   // Create the layout the first time we call and remove it if it already existed
    	if( _layout == null )
    	{
    		_layout = new RelativeLayout( getActivity() );
    	}
    	else
    	{
            // The cast requires the existing parent to be a FrameLayout.
            FrameLayout parentView = (FrameLayout) _layout.getParent( );
            if( parentView != null )
            	parentView.removeView( _layout );
    	}
    	
    	// Re-adding puts the layout back on top of the content and into the current Activity.
    	getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );


        // Calling setGravity pushes all the children contained in the layout
        int gravity = 0;
 	  
        switch( adSize )
        {
 	       	case 0: // bottom
 	       		gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
 	       		break;
 	       	
 	       	case 1: // top
 	       		gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
 	       		break;
 	       		
 	       	case 2: // center
 	       		gravity = Gravity.CENTER;
 	       		break;
        }
        // Any adSize other than 0, 1 or 2 leaves gravity 0, so the ad gets no bottom, top or
        // center placement.
        _layout.setGravity( gravity );
    }
	
	
	public void onStartSession( final String apiKey, final boolean initializeAds, final boolean enableTestAds )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// starts a new Flurry Session bound to the apiKey specified
					FlurryAgent.onStartSession( getActivity(), apiKey );

					if( initializeAds )
					{
						Log.i( "Prime31", "enabling Flurry ads" );
						FlurryAgent.initializeAds( getActivity() );
						FlurryAgent.setAdListener( FlurryPlugin.this);
						
						// Test ads are only considered when ads are initialized, and they also
						// turn on Flurry logging.
						if( enableTestAds )
						{
							Log.i( "Prime31", "test mode is on" );
							FlurryAgent.enableTestAds( true );
							FlurryAgent.setLogEnabled( true );
						}
					}
				}
			} );
	}
	

	public void onEndSession()
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// ends the session in which analytic and ad data is collected by Flurry
					FlurryAgent.onEndSession( getActivity() );
				}
			} );
	}

	
	public void logEvent( final String event )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// logs the occurrence of an event for the running app
					FlurryAgent.logEvent( event );
				}
			} );
	}
	
	
	public void logTimedEvent( final String event )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// logs the occurrence of a timed event for the running app
					FlurryAgent.logEvent( event, true );
				}
			} );
	}

	
	@SuppressWarnings( "rawtypes" ) 
	public void logEventWithParams( final String event, final Map params )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// logs the occurrence of an event for the running app including an event record
					// with a set of parameter names and values.
					FlurryAgent.logEvent( event, params );
				}
			} );
	}
	
	
	@SuppressWarnings( "rawtypes" ) 
	public void logTimedEventWithParams( final String event, final Map params )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// logs the occurrence of a timed event for the running app including an event record
					// with a set of parameter names and values.
					FlurryAgent.logEvent( event, params, true );
				}
			} );
	}

	
	public void endTimedEvent( final String event )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// takes an eventId already logged with logTimedEvent()
				FlurryAgent.endTimedEvent( event );
			}
		} );
	}
	
	
	private void initializeAds( final boolean enableTestAds )
	{
		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					Log.i( "Prime31", "enabled Flurry ads" );
					FlurryAgent.initializeAds( getActivity() );
					FlurryAgent.setAdListener( FlurryPlugin.this);
					
					if( enableTestAds )
					{
						Log.i( "Prime31", "test mode is on" );
						FlurryAgent.enableTestAds( true );
						FlurryAgent.setLogEnabled( true );
					}
				}
			} );
	}
	

 	public void fetchAdsForSpace( final String adSpace, final int adSize )
 	{
 		getActivity().runOnUiThread( new Runnable()
 			{
 				public void run()
 				{
 					// Same mapping as prepLayout: 0 is BANNER_BOTTOM, 1 is BANNER_TOP and 2 is
 					// FULLSCREEN. Other values keep BANNER_BOTTOM here, but prepLayout gets the
 					// raw value. For example, adSize 3 fetches a bottom banner into a layout with
 					// gravity 0.
 					FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 					switch( adSize )
 					{
 						case 0: // bottom
 							adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 							break;
 						
 						case 1: // top
 							adSizeEnum = FlurryAdSize.BANNER_TOP;
 							break;
 							
 						case 2: // center
 							adSizeEnum = FlurryAdSize.FULLSCREEN;
 							break;
 					}
 					
 					
 			        // Fullscreen reuses whatever layout exists, with its current gravity and
 			        // parent, and creates one only if there is none. Banners always re-attach and
 			        // re-position the layout.
 			        if( adSizeEnum == FlurryAdSize.FULLSCREEN )
 			        {
 			    	   if( _layout == null )
 			    		   prepLayout( adSize );
 			        	
 			        }
 			        else
 			        {
 			        	// Creates a layout element specific to the givenAd space to which the ad
 			        	// elements should be bound.
 			        	prepLayout( adSize );
 			        }

 			        // For each unique ad space, fetch its respective ads
 			        FlurryAgent.fetchAd( getActivity(), adSpace, _layout, adSizeEnum );
 				}
 			} );
 	}

 	
 	public void displayAd( final String adSpace, final int adSize, final long timeout )
 	{
 		Log.i( "Prime31", "displayAd with adSpace: " + adSpace );
 		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
 					FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 					switch( adSize )
 					{
 						case 0: // bottom
 							adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 							break;
 						
 						case 1: // top
 							adSizeEnum = FlurryAdSize.BANNER_TOP;
 							break;
 							
 						case 2: // center
 							adSizeEnum = FlurryAdSize.FULLSCREEN;
 							break;
 					}
 					
					
 			        // Same layout rule as fetchAdsForSpace: fullscreen reuses the existing layout,
 			        // and banners re-attach it.
 			        if( adSizeEnum == FlurryAdSize.FULLSCREEN )
 			        {
 			    	   if( _layout == null )
 			    		   prepLayout( adSize );
 			        }
 			        else
 			        {
						// Create a relative layout for positioning your ad on the screen, and
						// add it to the current page context.
 			        	prepLayout( adSize );
 			        }
					
					// the timeout is passed through to getAd as the time to wait for the ad to load
					boolean didGetAd = FlurryAgent.getAd( getActivity(), adSpace, _layout, adSizeEnum, timeout );
					Log.i( "Prime31", "didGetAd: " + didGetAd );
				}
			} );
 	}
 	

 	public void removeAd( final String adSpace )
 	{
 		getActivity().runOnUiThread( new Runnable()
 			{
 				public void run()
 				{
 			        // Removes an ad with the given ad view.
 			        FlurryAgent.removeAd( getActivity(), adSpace, _layout );
 				}
 			} );
 	}

 	
 	/**
 	 * The result comes back through UnitySendMessage, not a return value, because the check runs
 	 * later on the UI thread.
 	 */
 	public void isAdAvailable( final String adSpace, final int adSize, final long timeout )
 	{
 		getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
 					FlurryAdSize adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 					switch( adSize )
 					{
 						case 0: // bottom
 							adSizeEnum = FlurryAdSize.BANNER_BOTTOM;
 							break;
 						
 						case 1: // top
 							adSizeEnum = FlurryAdSize.BANNER_TOP;
 							break;
 							
 						case 2: // center
 							adSizeEnum = FlurryAdSize.FULLSCREEN;
 							break;
 					}
					
					
					// returns whether the ad for a specific adSpace is loaded and ready to be shown
					boolean isAdAvailable = FlurryAgent.isAdAvailable( getActivity(), adSpace, adSizeEnum, timeout );
			        // Both outcomes send a message, so the caller always hears back once per call.
			        if( isAdAvailable )
			        	UnitySendMessage( "FlurryAndroidManager", "adAvailableForSpace", adSpace );
			        else
			        	UnitySendMessage( "FlurryAndroidManager", "adNotAvailableForSpace", adSpace );
				}
			} );
 	}
 	
 	
 	/**
 	 * Runs on the calling thread, unlike the methods above. Each call sends a map with one entry.
 	 */
 	public void addUserCookie( String key, String value )
 	{
 		HashMap<String, String> hash = new HashMap<String, String>();
 		hash.put( key, value );
 		
 		FlurryAgent.setUserCookies( hash );
 	}
 	
 	
 	public void clearUserCookies()
 	{
 		FlurryAgent.clearUserCookies();
 	}
 	

 	// Click callbacks for ad space
 	public void onAdClicked( String adSpace )
 	{
 	}
 	
 	public void onAdClosed( String adSpace )
 	{
 		UnitySendMessage( "FlurryAndroidManager", "onAdClosed", adSpace );
 	}
 	
 	public void onAdOpened( String adSpace )
 	{
 	}
 	
 	public void onApplicationExit( String adSpace )
 	{
 		UnitySendMessage( "FlurryAndroidManager", "onApplicationExit", adSpace );
 	}	

 	public void onRenderFailed( String adSpace )
 	{
 		UnitySendMessage( "FlurryAndroidManager", "onRenderFailed", adSpace );
 	}
 	

 	// Callbacks for ad fetches
 	public boolean shouldDisplayAd( String adSpce, FlurryAdType type )
 	{
 		// Every ad Flurry offers is allowed to show.
 		return true;
 	}
 	
 	public void spaceDidFailToReceiveAd( String adSpce )
 	{
 		// Null or empty space names are dropped without a message. spaceDidReceiveAd has no such
 		// check.
 		if( adSpce == null || adSpce.length() == 0 )
 			return;
 		
 		UnitySendMessage( "FlurryAndroidManager", "spaceDidFailToReceiveAd", adSpce );
 	}
 	
 	public void spaceDidReceiveAd( String adSpce )
 	{
 		UnitySendMessage( "FlurryAndroidManager", "spaceDidReceiveAd", adSpce );
 	}

}
