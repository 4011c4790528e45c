/*
 * Bridges a Unity game to the Facebook Android SDK: a lazily created shared instance holds the
 * Facebook object, its async runner and a main-thread Handler, and results go back to Unity as
 * UnitySendMessage calls on the "FacebookManager" game object. The Unity classes are found through
 * reflection, so without the Unity jar the messages are only logged. init must run before logout,
 * graphRequest, restRequest and onActivityResult, which use _facebook or _asyncRunner without a
 * null check; the dialog methods instead do nothing while uninitialized. Login and logout go
 * through SessionEvents: the dialog and request listeners raise session events, and the session
 * listeners registered in init save or clear the stored session and notify Unity.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

public class FacebookPlugin
{       
	private static FacebookPlugin _instance;
	public Facebook _facebook;
	public Activity _activity;
	private AsyncFacebookRunner _asyncRunner;
	private Handler _handler;
	
	/**
	 * These reflection handles are resolved once in the constructor and share one try block, so a
	 * failed lookup leaves it and every later handle null; getActivity and UnitySendMessage check
	 * for null before use.
	 */
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
    
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the public
	 * constructor can still build separate instances, each with its own Facebook object.
	 */
	public static FacebookPlugin instance()
	{
		if( _instance == null )
			_instance = new FacebookPlugin();
		
		return _instance;
	}
	

	public FacebookPlugin()
    {
		// working with reflection here to avoid a dependancy on UnityPlayer.jar
		Log.i( "Prime31", "FacebookPlugin constructor running.  Creating Handler.  Current thread: " + Thread.currentThread().getName() );
		try
		{
			// Lookup order matters: the field and method are read from this class, so a missing
			// class skips both and leaves the plugin in log-only mode.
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
			Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
		
		
		// The Handler binds to the main thread's looper, which needs no activity, so the plugin
		// also starts before one is set. LogoutRequestListener posts through it, so logout
		// completion runs on the UI thread rather than the runner's worker thread.
		_handler = new Handler( Looper.getMainLooper() );
		
    }
	
	
	// Gets the current Unity Activity, falling back to _activity if it cannot be found
	private Activity getActivity()
	{
		// When the field handle is missing or reading it throws, _activity is returned instead; a
		// field that reads as null is returned as null, not replaced by _activity.
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is read as a static field, so the object passed to get is not
				// used.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		
		return _activity;
	}
	
	
	// this wraps UnitySendMessage and uses reflection to handle running without a linked Unity Jar
	private void UnitySendMessage( String gameObject, String method, String param )
	{
		// Without the Unity method only the log line below is written, so callbacks still trace in
		// logcat outside Unity.
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The null receiver works because UnitySendMessage is invoked as a static method.
				_unitySendMessageMethod.invoke( null, gameObject, method, param );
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
			Log.i( "Prime31", "UnitySendMessage: " + gameObject + ", " + method + ", " + param );
		}
	}
	
	
	/** 
	 * Passes activity results on to the Facebook object to complete authorization.
	 */
	void onActivityResult( int requestCode, int resultCode, Intent data )
	{
        // The hosting activity must forward its own onActivityResult here so the login that
        // authorize started with an activity can complete.
        _facebook.authorizeCallback( requestCode, resultCode, data );
	}
	
	
	/**
	 * Starts out by initing the Facebook object and restoring a previous session.
	 */
	public void init( final String appId )
	{
        Log.i( "Prime31", "initializing Facebook object with appId: " + appId );
        
        // Each call replaces both the Facebook object and the runner, so earlier requests keep a
        // reference to the old Facebook object.
        _facebook = new Facebook( appId );
    	_asyncRunner = new AsyncFacebookRunner( _facebook );
		
    	// restore session if one exists
    	SessionStore.restore( _facebook, getActivity() );
    	// A new listener pair is added on every call to init.
    	SessionEvents.addAuthListener( new AuthorizationListener() );
    	SessionEvents.addLogoutListener( new LogoutEventListener() );
	}
	
	
	/**
	 * Prompts the user to login with an optional set of permissions
	 */
	public void showLoginDialog( final String[] permissions )
	{
		// permissions must not be null, since its length is read here before any other check; an
		// empty array is passed on to authorize unchanged.
		Log.i( "Prime31", "login permissions count: " + permissions.length );
		
        // authorize shows UI, so it is posted to the UI thread, and the null check for _facebook
        // happens when the runnable runs, not when it is posted.
        getActivity().runOnUiThread( new Runnable() 
        {
            public void run()
            {
            	if( _facebook == null )
            		return;
            	
            	_facebook.authorize( getActivity(), permissions, new LoginDialogListener() );
            }
        });
	}
	
	
	/**
	 * Checks to see if there is a valid session
	 */
	public boolean isSessionValid()
	{
		// make sure we have been init'd first
		if( _facebook == null )
			return false;
		
		return _facebook.isSessionValid();
	}
	
	
	/**
	 * Logout from facebook
	 */
	public void logout()
	{
		// Only a valid session starts a logout; onLogoutBegin fires before the network call, and
		// the end arrives later through LogoutRequestListener.
		if( _facebook.isSessionValid() )
		{
			SessionEvents.onLogoutBegin();
			_asyncRunner.logout( getActivity(), new LogoutRequestListener() );
		}
	}
	
	
	/**
	 * Returns the current session accessToken
	 */
	public String getSessionToken()
	{
		// make sure we have been init'd first
		if( _facebook == null )
			return "";
		
		// Before init an empty string is returned here rather than null, so callers can tell the
		// two states apart by emptiness only.
		return _facebook.getAccessToken();
	}
	
	
	/**
	 * Extends the current access token
	 */
	public void extendAccessToken()
	{
		getActivity().runOnUiThread( new Runnable() 
        {
            public void run()
            {
            	if( _facebook == null )
            		return;
            	
            	Log.i( "Prime31", "extending access token" );
            	// The outcome reaches the service listener below, which reports the new expiry
            	// time or the error text to Unity.
            	_facebook.extendAccessToken( getActivity(), new Prime31ServiceListener() );
            }
        });
	}
	
	
	/**
	 * Shows the requested dialog.
	 */
	public void showDialog( final String dialogType, final Bundle bundle )
	{
		Log.i( "Prime31", "In showDialog with bundle: " + bundle );
				
        getActivity().runOnUiThread( new Runnable() 
        {
            public void run()
            {
            	if( _facebook == null )
            		return;
            	
            	// dialogType and bundle go to the SDK unchanged; the bundle is logged above but
            	// never checked.
            	_facebook.dialog(getActivity(), dialogType, bundle, new Prime31DialogListener());
            }
        });
	}
	
	
	/**
	 * Gets an object or a list of objects
	 */
	public void graphRequest( final String path, final String httpMethod, final Bundle bundle )
	{		
		// With no bundle the short request form is used and httpMethod is ignored; otherwise path,
		// bundle and method are passed with a null state object.
		if( bundle == null )
			_asyncRunner.request( path, new Prime31RequestListener() );
		else
			_asyncRunner.request( path, bundle, httpMethod, new Prime31RequestListener(), null );
	}
	
	
	/**
	 * A REST request using the old API
	 */
	public void restRequest( final String httpMethod, final Bundle bundle )
	{
		// The graph path is null here, so the call is described only by the bundle and httpMethod.
		_asyncRunner.request( null, bundle, httpMethod, new Prime31RequestListener(), null );
	}
	
	
	/*******************************************************************************************
	 * Session listeners
	 *******************************************************************************************/

	public class AuthorizationListener implements SessionEvents.AuthListener
	{
	    public void onAuthSucceed()
	    {
	    	// The session is saved before Unity is told, so a login that Unity reacts to is
	    	// already in the stored session.
	    	SessionStore.save( _facebook, getActivity() );
	    	UnitySendMessage( "FacebookManager", "facebookLoginSucceeded", "" );
	    }

	    public void onAuthFail( String error )
	    { 
	    	UnitySendMessage( "FacebookManager", "facebookLoginDidFail", error );
	    }
	}
	
	
	public class LogoutEventListener implements SessionEvents.LogoutListener
	{
		public void onLogoutBegin()
		{
	        Log.i( "Prime31", "onLogoutBegin" );            
	    }
        
	    public void onLogoutFinish()
	    {
	    	Log.i( "Prime31", "onLogoutFinish" );
            // The stored session is cleared before Unity is told, which matches the order used on
            // login.
            SessionStore.clear( getActivity() );
            UnitySendMessage( "FacebookManager", "facebookDidLogout", "" );
	    }
	}
	
	
	private final class LoginDialogListener implements Facebook.DialogListener
	{
		public void onComplete( Bundle values )
		{
            // The values bundle is not used; this event reaches
            // AuthorizationListener.onAuthSucceed, which saves the session and notifies Unity.
            SessionEvents.onLoginSuccess();
			
		}

	    public void onFacebookError( FacebookError error )
	    {
	        SessionEvents.onLoginError( error.getMessage() );
	    }

	    public void onError( DialogError error )
	    {
	        SessionEvents.onLoginError(error.getMessage());
	    }

	    public void onCancel()
	    {
	        // Cancelling is reported as a login error with the text "Cancelled", so Unity receives
	        // facebookLoginDidFail rather than a separate cancel message.
	        SessionEvents.onLoginError( "Cancelled" );
	    }
	}

	
	/*******************************************************************************************
	 * LogoutRequestListener
	 *******************************************************************************************/

    private class LogoutRequestListener extends BaseRequestListener
    {
        /**
         * The runner calls this on its worker thread; posting to the main-looper Handler makes the
         * logout listeners run on the UI thread.
         */
        public void onComplete( String response, Object state )
        {
            // callback should be run in the original thread, 
            // not the thread implemented by the base class
            _handler.post( new Runnable()
            {
                public void run()
                {
                    SessionEvents.onLogoutFinish();
                }
            });
        }
    }
	
	
	/*******************************************************************************************
	 * RequestListener
	 *******************************************************************************************/
	
	public class Prime31RequestListener implements AsyncFacebookRunner.RequestListener
    {
		public void onComplete( final String response, final Object state )	
		{
			// Successful responses are sent to Unity from the UI thread, while the failure
			// callbacks below call UnitySendMessage directly on the runner's thread.
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					UnitySendMessage( "FacebookManager", "facebookDidReceiveCustomRequest", response.toString() );
				}
			});
		}
	
		public void onIOException( IOException e, Object state )
		{
			Log.e( "Prime31", e.getMessage() );
			e.printStackTrace();
			
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
	
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			Log.e( "Prime31", e.getMessage() );
			e.printStackTrace();
			
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
	
		public void onMalformedURLException( MalformedURLException e,
				Object state )
		{
			Log.e( "Prime31", e.getMessage() );
			e.printStackTrace();
	
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
	
		public void onFacebookError( FacebookError e, Object state )
		{
			Log.e( "Prime31", e.getMessage() );
			e.printStackTrace();
	
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );	
		}
    }

	
	/*******************************************************************************************
	 * DialogListener
	 *******************************************************************************************/
	
	public class Prime31DialogListener implements Facebook.DialogListener
	{
		/**
		 * Bundle values are joined as key=value pairs separated by "&", in keySet order and
		 * without URL encoding; for example {post_id: "123", to: "9"} may give "post_id=123&to=9",
		 * and a non-string value reads back as null, giving "key=null".
		 */
		public void onComplete( Bundle values )
		{
			// turn the bundle into a string since we cannot send Objects in the cross-platform world
			StringBuilder builder = new StringBuilder();
			Set<String> keys = values.keySet();
			
			Iterator<String> iterate = keys.iterator();
			while( iterate.hasNext() )
			{
				String key = iterate.next();
				String val = values.getString( key );
				builder.append( key ).append( "=" ).append( val );
				
				if( iterate.hasNext() )
					builder.append( "&" );
			}
			
			final String queryParams = builder.toString();
							
			Log.d( "Prime31", "Dialog Succeeded! with query params: " + queryParams );
			
			// The URL-style message is sent before the plain completion message, so Unity sees the
			// parameters first.
			UnitySendMessage( "FacebookManager", "facebookDialogDidCompleteWithUrl", queryParams );
			UnitySendMessage( "FacebookManager", "facebookDialogDidComplete", "" );
		}
	
		public void onFacebookError( FacebookError e )
		{
			e.printStackTrace();
			
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}
	
		public void onError( DialogError e )
		{
			e.printStackTrace();
			
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}
	
		public void onCancel()
		{
			UnitySendMessage( "FacebookManager", "facebookDialogDidNotComplete", "" );
		}
	}
	
	
	/*******************************************************************************************
	 * ServiceListener
	 *******************************************************************************************/
	
	public class Prime31ServiceListener implements Facebook.ServiceListener
	{
	    public void onComplete( Bundle values )
	    {
	    	Log.i( "Prime31", "callback" );
	    	
			// The new expiry is read back from _facebook and sent as a decimal string of the long
			// value; the values bundle is not used.
			UnitySendMessage( "FacebookManager", "facebookDidExtendToken", String.valueOf(_facebook.getAccessExpires()) );
	    }
	
	    public void onFacebookError( FacebookError e )
	    {
	    	Log.i( "Prime31", "callback" );
	    	
	    	UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
	    }
	
	    /**
	     * An Error here is reported with the same Unity message as an SDK error, so Unity cannot
	     * tell the two apart.
	     */
	    public void onError( Error e )
	    {
	    	Log.i( "Prime31", "callback" );
	    	
	    	UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
	    }
	}
	
	
}
