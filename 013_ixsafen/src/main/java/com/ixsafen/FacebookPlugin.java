package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Bridge between Unity and the Facebook SDK. Every result goes back to the Unity object named
 * "FacebookManager" through UnitySendMessage, which is looked up by reflection.
 */
public class FacebookPlugin
{
	public Activity _activity;
	public Facebook _facebook;
	private AsyncFacebookRunner _asyncRunner;
	private static String TAG = "Prime31";
	private static FacebookPlugin _instance;
	private Handler _handler;
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	
	// Singleton to ensure there is no state that gets shared between Activities
	public static FacebookPlugin instance()
	{
		// Created lazily on first use. FacebookProxyActivity reaches the same Facebook object
		// through this instance, so there must be only one.
		if( _instance == null )
			_instance = new FacebookPlugin();
		
		return _instance;
	}
	
	
	public FacebookPlugin()
	{
		// get references to our android methods that Unity exposes
		try
		{
			// Reflection avoids a compile-time dependency on the Unity player. If lookup fails,
			// the fields stay null: getActivity falls back to _activity, and messages are only
			// logged.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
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
		
		// create the handler on the UI thread
		setupHandler();
	}
	
	
	public void setupHandler()
	{
		// The Handler binds to the looper of the thread that creates it, so it is built on the UI
		// thread. This needs a non-null Activity already at construction time.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_handler = new Handler();
			}
		});
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the object argument is ignored.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// fall back to the manually assigned Activity
		return _activity;
	}
	
	
	// simple helper so we can keep references to the methods in here and only make the String.class comparisons once
	private void UnitySendMessage( String gameObject, String method, String message )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// A null target is passed because UnitySendMessage is static.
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
		}
		else
		{
			Log.i( TAG, "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
		}
	}
	
	
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Requires init to have run first, since _facebook is used without a null check.
		_facebook.authorizeCallback( requestCode, resultCode, data );
	}
	
	
	/**
	 * this should be the first call you make into this. Sets up the Facebook object with the specified appId
	 * @param appId Facebook app id
	 */
	public void init( String appId )
	{
		// Must come before logout, graphRequest and restRequest, which use _facebook and
		// _asyncRunner unchecked. Any saved session is restored straight away.
		_facebook = new Facebook( appId );
		_asyncRunner = new AsyncFacebookRunner( _facebook );
		
		SessionStore.restore( _facebook, getActivity() );
		SessionEvents.addAuthListener( new AuthorizationListener() );
		SessionEvents.addLogoutListener( new LogoutEventListener() );
	}
	
	
	/**
	 * dialog used for login to Facebook
	 * @param permissions
	 */
	public void showLoginDialog( final String[] permissions )
	{
		Log.i( TAG, "login permissions count: " + permissions.length );
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// make sure we have an instance of the Facebook object
				if( _facebook == null )
				{
					return;
				}
				
				// we need to manually set the activity code so we can intercept and prevent the SSO attempt
				Facebook.DEFAULT_AUTH_ACTIVITY_CODE = -1;
				_facebook.authorize( getActivity(), permissions, new LoginDialogListener() );
			}
		});
	}
	
	
	public void showSSOLoginDialog( final String[] permissions )
	{
		// see if the Facebook app is installed
		boolean doesFacebookAppExist = false;
		try
		{
		    // getApplicationInfo throws when the package is absent, and any exception here is
		    // treated as "not installed".
		    getActivity().getPackageManager().getApplicationInfo( "com.facebook.katana", 0 );
		    doesFacebookAppExist = true;
		}
		catch( Exception e )
		{
		   Log.i( TAG, "It doesnt appear that the Facebook app is installed. Ditching SSO login attempt" );
		}
		
		// if the Facebook app does not exist, just do the normal WebView dialog
		if( !doesFacebookAppExist )
		{
			showLoginDialog( permissions );
			return;
		}
		
		Log.i( TAG, "SSO login permissions count: " + permissions.length );
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// make sure we have an instance of the Facebook object
				if( _facebook == null )
				{
					return;
				}
				
				// we need to manually set the activity code so we can intercept and allow the SSO attempt
				Facebook.DEFAULT_AUTH_ACTIVITY_CODE = 32665;

				// copy the permissions into a new array for the Intent extras
				String[] permissionsStringArray = new String[permissions.length];
				for( int i = 0; i < permissions.length; i++ )
				{
					permissionsStringArray[i] = permissions[i].toString();
				}
				
	        	Intent intent = new Intent( getActivity(), FacebookProxyActivity.class );
	        	intent.putExtra( "permissions", permissionsStringArray );
	        	getActivity().startActivity( intent );
	        }
	    });
	}
	
	
	public void SSOLoginCancelled()
	{
		UnitySendMessage( "FacebookManager", "facebookLoginDidFail", "Cancelled" );
	}
	
	
	/**
	 * simple method for other classes to check if there is a valid session
	 */
	public boolean isSessionValid()
	{
		if( _facebook == null )
			return false;
		
		return _facebook.isSessionValid();
	}
	
	
	/**
	 * logs the current user out
	 */
	public void logout()
	{
		// Does nothing without a valid session, so Unity then receives no facebookDidLogout.
		if( _facebook.isSessionValid() )
		{
			SessionEvents.onLogoutBegin();
			_asyncRunner.logout( getActivity(), new LogoutRequestListener() );
		}
	}
	
	
	/**
	 * @return the current session token if there is one. Empty string if there is no Facebook object
	 */
	public String getSessionToken()
	{
		if( _facebook == null )
			return "";
		
		return _facebook.getAccessToken();
	}
	
	
	/**
	 * extends the access token life
	 */
	public void extendAccessToken()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// make sure we have an instance of the Facebook object
				if( _facebook == null )
				{
					return;
				}
				
				Log.i( TAG, "extending access token" );
				_facebook.extendAccessToken( getActivity(), new Prime31ServiceListener() );
			}
		});
	}
	
	
	/**
	 * displays the Facebook dialog of the given type
	 * @param dialogType
	 * @param params
	 */
	public void showDialog( final String dialogType, final Bundle params )
	{
		Log.i( TAG, "In showDialog with bundle: " + params );
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// make sure we have an instance of the Facebook object
				if( _facebook == null )
				{
					return;
				}
				_facebook.dialog( getActivity(), dialogType, params, new Prime31DialogListener() );
			}
		});
	}
	
	
	/**
	 * gets data from the Graph API
	 * @param graphPath
	 * @param httpMethod
	 * @param parameters
	 */
	public void graphRequest( String graphPath, String httpMethod, Bundle parameters )
	{	
		// Without parameters, the one-argument request form is used and httpMethod is ignored.
		if( parameters == null )
			_asyncRunner.request( graphPath, new Prime31RequestListener() );
		else
			_asyncRunner.request( graphPath, parameters, httpMethod, new Prime31RequestListener(), null );
	}
	
	
	/**
	 * sends a request to the REST api
	 * @param httpMethod
	 * @param parameters
	 */
	public void restRequest( String httpMethod, Bundle parameters )
	{	
		// a null graphPath will force the use of the REST API
		_asyncRunner.request( null, parameters, httpMethod, new Prime31RequestListener(), null );
	}


	private class LogoutRequestListener extends BaseRequestListener
	{
		public void onComplete( String response, Object state )
		{
			// The logout callback runs off the UI thread. Posting to _handler moves SessionEvents
			// listeners onto the UI thread, which requires setupHandler to have finished.
			_handler.post( new Runnable()
			{
				public void run()
				{
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	
	/**
	 * Listener for the Login dialog
	 */
	public class LoginDialogListener implements Facebook.DialogListener
	{
		public void onComplete( Bundle values )
		{
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError( FacebookError error )
		{
			SessionEvents.onLoginError( error.getMessage() );
		}
		
		public void onError( DialogError error )
		{
			SessionEvents.onLoginError( error.getMessage() );
		}

		public void onCancel()
		{
			SessionEvents.onLoginError( "Cancelled" );
		}
	}
	

	/**
	 * listener that is fired for most of the simple, non-login requests. The login listeners are the
	 * Facebook.DialogListener and the SessionListener
	 */
	public class Prime31RequestListener implements AsyncFacebookRunner.RequestListener
	{
		public void onComplete( final String response, final Object state )
		{
			// Success is forwarded from the UI thread. The failure callbacks below message Unity
			// directly from the calling thread.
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
	    	Log.e( TAG, e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
	    }
	
	    
	    public void onFileNotFoundException( FileNotFoundException e, Object state )
	    {
	    	Log.e( TAG, e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
	    }
	
	    
	    public void onMalformedURLException( MalformedURLException e, Object state )
	    {
	    	Log.e( TAG, e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
	    }
	
	    
	    public void onFacebookError( FacebookError e, Object state )
	    {
	    	Log.e( TAG, e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
	    }
	}
	

	/**
	 * fired when the Facebook dialog does its thing
	 */
	public class Prime31DialogListener implements Facebook.DialogListener
	{
		public void onComplete( Bundle values )
		{
			// run through the values and build a query string from the result
			StringBuilder builder = new StringBuilder();
			// Builds "key=value" pairs joined by "&", with nothing escaped; for example {post_id:
			// "1_2", a: "b"} gives "post_id=1_2&a=b" in keySet order. An empty bundle gives "". A
			// non-String value reads as null and is appended as "null".
			final Set<String> keys = values.keySet();
			Iterator<String> iterate = keys.iterator();
			while( iterate.hasNext() )
			{
				String key = iterate.next();
				String val = values.getString( key );
				builder.append( key ).append( "=" ).append( val );
				
				if( iterate.hasNext() )
					builder.append( "&" );
			}
			
			String queryParams = builder.toString();
			
			Log.d( TAG, "Dialog Succeeded! with query params: " + queryParams );
			// Unity receives the query string first and then the plain completion message.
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
	
	
	/**
	 * simple class to handle extending access token callbacks
	 */
	public class Prime31ServiceListener implements Facebook.ServiceListener
	{
		public void onComplete( Bundle values )
		{
			Log.i( TAG, "callback" );
			// Reports the new expiry as a decimal string of getAccessExpires.
			UnitySendMessage( "FacebookManager", "facebookDidExtendToken", String.valueOf( _facebook.getAccessExpires() ) );
		}
		
		
		public void onFacebookError( FacebookError e )
		{
			Log.i( TAG, "callback" );
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}
		
		
		public void onError( Error e )
		{
			Log.i( TAG, "callback" );
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}
	}
	
	
	/**
	 * Listener for dealing with AuthListener callbacks. Upon login we manually save the session
	 * data with SessionStore and send the FacebookManager.facebookLoginSucceeded message.
	 */
	public class AuthorizationListener implements SessionEvents.AuthListener
	{
		public void onAuthSucceed()
		{
			// The session is saved before Unity is told, so the SessionStore.restore in init picks
			// it up on the next launch.
			SessionStore.save( _facebook, getActivity() );
			UnitySendMessage( "FacebookManager", "facebookLoginSucceeded", "" );
		}
		
		
		public void onAuthFail( String error )
		{
			UnitySendMessage( "FacebookManager", "facebookLoginDidFail", error );
		}
	
	}
	
	
	/**
	 * Listener for dealing with logout events
	 */
	public class LogoutEventListener implements SessionEvents.LogoutListener
	{
		public void onLogoutBegin()
		{
			Log.i( TAG, "onLogoutBegin" );
		}
		
		
		public void onLogoutFinish()
		{
			Log.i( TAG, "onLogoutFinish" );
			// Stored session data is cleared before Unity hears of the logout.
			SessionStore.clear( getActivity() );
			UnitySendMessage( "FacebookManager", "facebookDidLogout", "" );
		}
	}
	
}
