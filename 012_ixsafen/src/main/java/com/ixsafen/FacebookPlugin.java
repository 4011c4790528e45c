/*
 * Bridges the Facebook Android SDK to a FacebookManager receiver: each outcome is sent through
 * UnitySendMessage as a method name and one string. Login and reauthorization are handed to
 * FacebookProxyActivity as Intent extras, and that activity registers FacebookPlugin.instance() as
 * the session status callback, so those results come back through call(). Dialog results arrive in
 * onComplete, while graph and REST requests report through their own request callbacks. Session
 * state is not cached here; every method reads the SDK's static active session afresh, and most
 * work is posted to the activity's UI thread.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Util;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The DefaultLocale lint warning is silenced because graphRequest and restRequest call
 * toUpperCase() with no explicit locale.
 */
@SuppressLint("DefaultLocale")
public class FacebookPlugin extends FacebookPluginBase implements Session.StatusCallback, WebDialog.OnCompleteListener
{
	/**
	 * Bound to getActivity() with this object as its status callback; loginWithReadPermissions
	 * replaces it with a fresh instance.
	 */
	private UiLifecycleHelper _uiHelper;
	
	public FacebookPlugin()
	{
		// The helper must exist before onCreate is called on it, so the two steps stay in this
		// order; the launching intent's extras are passed as its saved state.
		createUiHelper();
		_uiHelper.onCreate( getActivity().getIntent().getExtras() );
	}


	private void createUiHelper()
	{
		_uiHelper = new UiLifecycleHelper( getActivity(), this );
	}
	
	
	public void init()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Passing false to openActiveSession only reopens a session from a cached
					// token and shows no login UI, so on a first launch no session may open here.
					// Any exception is logged and swallowed, so callers get no failure message.
					Settings.publishInstallAsync( getActivity(), Utility.getMetadataApplicationId( getActivity() ) );
					Session.openActiveSession( getActivity(), false, null );
				}
				catch( Exception e )
				{
					Log.i( "Prime31", "failed to open session with error: " + e.getMessage() );
				}
			}
		} );
	}
	

	public void loginWithReadPermissions( final String[] permissions )
	{
		// check for an open session
		if( isSessionValid() )
		{
			// Returns without messaging the receiver, so a second login while OPENED produces no
			// callback at all.
			Log.i( "Prime31", "An attempt was made to open an already opened session. To avoid a crash we stopped progress." );
			return;
		}
		
		// fresh create of the UiHelper
		createUiHelper();
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Copies into a new array so the Runnable sends a separate array from the one the
				// caller passed.
				String[] permissionsStringArray = new String[permissions.length];
				for( int i = 0; i < permissions.length; i++ )
				{
					permissionsStringArray[i] = permissions[i].toString();
				}
			
				// try and intercept the SSO Activity result so we can be more explicit about the data we send back to Unity
				Intent proxyStarter = new Intent( getActivity(), FacebookProxyActivity.class );
				proxyStarter.putExtra( FacebookProxyActivity.PERMISSIONS_KEY, permissionsStringArray );
				// With reauthorization false the proxy calls openSession; the publish flag is
				// never set, so its getBoolean returns false and the session opens for read.
				proxyStarter.putExtra( FacebookProxyActivity.REAUTH_KEY, false );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	

	public void logout()
	{
		if( Session.getActiveSession() != null )
		{
			// Clearing and then unsetting the active session makes isSessionValid return false and
			// forces the proxy's openSession to build a new Session.
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession( null );
		}
	}
	
	
	public boolean isSessionValid()
	{
		if( Session.getActiveSession() != null )
			Log.i( "Prime31", "session state: " + Session.getActiveSession().getState() );
		else
			Log.i( "Prime31", "session is null so it has not yet been started" );
		
		// Only OPENED and OPENED_TOKEN_UPDATED count as valid; OPENING, CREATED and the closed
		// states all return false.
		if( Session.getActiveSession() != null )
			return Session.getActiveSession().getState() == SessionState.OPENED || Session.getActiveSession().getState() == SessionState.OPENED_TOKEN_UPDATED;

		return false;
	}
	
	
	public String getAccessToken()
	{
		if( Session.getActiveSession() != null )
			return Session.getActiveSession().getAccessToken();
		
		// With no active session the token is the empty string rather than null.
		return "";
	}
	
	
	public String getSessionPermissions()
	{
		// Both a missing session and a JSON failure yield the empty array text, so callers always
		// get parseable JSON.
		if( Session.getActiveSession() == null )
			return "[]";
		
		try
		{
			JSONArray json = new JSONArray();
			for( String permission : Session.getActiveSession().getPermissions() )
				json.put( permission );
			return json.toString();
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "error creating JSON from permissions: " + e.getMessage() );
			return "[]";
		}
	}
	
	
	public void reauthorizeWithReadPermissions( final String permissionsJson )
	{
		final List<String> permissions = new ArrayList<String>();
		
		try
		{
			// Expects a JSON array of strings, e.g. ["email","user_likes"] becomes a two-item
			// list; malformed text is logged and no proxy activity is started.
			JSONArray json = new JSONArray( permissionsJson );
			for( int i = 0; i < json.length(); i++ )
				permissions.add( json.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// try and intercept the SSO Activity result so we can be more explicit about the data we send back to Unity
				Intent proxyStarter = new Intent( getActivity(), FacebookProxyActivity.class );
				proxyStarter.putExtra( FacebookProxyActivity.PERMISSIONS_KEY, permissions.toArray( new String[0] ) );
				proxyStarter.putExtra( FacebookProxyActivity.REAUTH_KEY, true );
				// The false publish flag sends the proxy to reauthorizeWithNewReadPermissions on
				// the current active session.
				proxyStarter.putExtra( FacebookProxyActivity.REAUTH_IS_PUBLISH_PERMISSIONS_KEY, false );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	public void reauthorizeWithPublishPermissions( final String permissionsJson, final String defaultAudience )
	{
		final List<String> permissions = new ArrayList<String>();
		
		try
		{
			JSONArray json = new JSONArray( permissionsJson );
			for( int i = 0; i < json.length(); i++ )
				permissions.add( json.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// try and intercept the SSO Activity result so we can be more explicit about the data we send back to Unity
				Intent proxyStarter = new Intent( getActivity(), FacebookProxyActivity.class );
				proxyStarter.putExtra( FacebookProxyActivity.PERMISSIONS_KEY, permissions.toArray( new String[0] ) );
				proxyStarter.putExtra( FacebookProxyActivity.REAUTH_KEY, true );
				// The proxy turns this string into SessionDefaultAudience via valueOf, so it must
				// match a constant name exactly or that call throws.
				proxyStarter.putExtra( FacebookProxyActivity.DEFAULT_AUDIENCE_KEY, defaultAudience );
				proxyStarter.putExtra( FacebookProxyActivity.REAUTH_IS_PUBLISH_PERMISSIONS_KEY, true );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	public void showDialog( final String dialogType, final Bundle params )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Bundle parameters = params;
				// A null params argument becomes an empty Bundle so the builders and the general
				// path can add keys safely.
				if( parameters == null )
					parameters = new Bundle();
				
				// special case for feeds
				if( dialogType.equalsIgnoreCase( "feeds" ) )
				{
					WebDialog feedDialog = ( new WebDialog.FeedDialogBuilder( getActivity(), Session.getActiveSession(), parameters ))
						.setOnCompleteListener( FacebookPlugin.this )
						.build();
					feedDialog.show();
				}
				// special case for apprequests
				else if( dialogType.equalsIgnoreCase( "apprequests" ) )
				{
					WebDialog apprequestsDialog = (new WebDialog.RequestsDialogBuilder( getActivity(), Session.getActiveSession(), parameters ))
						.setOnCompleteListener( FacebookPlugin.this )
						.build();
					apprequestsDialog.show();
				}
				else
				{
					// general path
					parameters.putString( "app_id", Session.getActiveSession().getApplicationId() );
					// For any other dialog type the WebDialog is built directly, so the app id,
					// token and redirect URI are written into the Bundle here; when the caller
					// passed a Bundle, these keys are added to that same object.
					parameters.putString( "access_token", Session.getActiveSession().getAccessToken() );
			        parameters.putString( "redirect_uri", "fbconnect://success" );
					
			        // Passing this as the listener sends every dialog result to onComplete.
			        WebDialog dialog = new WebDialog( getActivity(), dialogType, parameters, android.R.style.Theme_Translucent_NoTitleBar, FacebookPlugin.this );
					dialog.show();
				}
				
			}
		} );
	}
	
	
	public void graphRequest( final String graphPath, final String httpMethod, final Bundle parameters )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The method name is upper-cased, so "get" maps to HttpMethod.GET; a name with no
				// matching constant makes valueOf throw inside this Runnable, and no callback is
				// sent.
				Request req = new Request( Session.getActiveSession(), graphPath, parameters, HttpMethod.valueOf( httpMethod.toUpperCase() ) );
				req.setCallback( new Request.Callback()
				{
					@Override
					public void onCompleted( Response response )
					{
						// Failures send the SDK error message, and successes send the response
						// graph object serialized as JSON text.
						if( response.getError() != null )
							UnitySendMessage( "FacebookManager", "graphRequestFailed", response.getError().getErrorMessage() );
						else
							UnitySendMessage( "FacebookManager", "graphRequestCompleted", response.getGraphObject().getInnerJSONObject().toString() );
					}
				} );
				
				req.executeAsync();
			}
		} );
	}
	

	/**
	 * Like graphRequest, this builds and starts the request on the UI thread, whose looper the
	 * request answers on. The graph path is null, and restMethod picks the REST call.
	 */
	public void restRequest( final String httpMethod, final String restMethod, final Bundle parameters )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Request req = new Request( Session.getActiveSession(), null, parameters, HttpMethod.valueOf( httpMethod.toUpperCase() ) );
				req.setRestMethod( restMethod );
				req.setCallback( new Request.Callback()
				{
					@Override
					public void onCompleted( Response response )
					{
						// Same shape as the graph callback, but under the restRequest message
						// names so the receiver can tell the two apart.
						if( response.getError() != null )
							UnitySendMessage( "FacebookManager", "restRequestFailed", response.getError().getErrorMessage() );
						else
							UnitySendMessage( "FacebookManager", "restRequestCompleted", response.getGraphObject().getInnerJSONObject().toString() );
					}
				} );
				
				req.executeAsync();
			}
		} );
	}
	
	
	////// StatusCallback and OnCompleteListener //////
	
	@Override
	public void call( Session session, SessionState state, Exception exception )
	{
		// An open session maps a token update to reauthorizationSucceeded, an exception to
		// reauthorizationFailed and anything else to sessionOpened with the token. Other non-open
		// states, such as OPENING or CLOSED, send nothing.
		Log.i( "Prime31", "FacebookPlugin: openActiveSession.call with state: " + state + ", exception: " + exception );
		// let Unity handle everything if we have a session
		if( session.isOpened() )
		{
			if( state == SessionState.OPENED_TOKEN_UPDATED )
				UnitySendMessage( "FacebookManager", "reauthorizationSucceeded", "" );
			else if( exception != null )
				UnitySendMessage( "FacebookManager", "reauthorizationFailed", exception.getMessage() );
			else
				UnitySendMessage( "FacebookManager", "sessionOpened", session.getAccessToken() );
		}
		else if( state == SessionState.CLOSED_LOGIN_FAILED )
		{
			// Used when the login failed without an exception to describe it.
			String error = "Unknown error";
			if( exception != null )
				error = exception.getMessage();
			
			UnitySendMessage( "FacebookManager", "loginFailed", error );
		}
	}
	
	
	@Override
	public void onComplete( Bundle values, FacebookException error )
	{
		// With no error, the dialog's result Bundle is flattened to URL-encoded key=value pairs
		// joined by ampersands, so a single entry a=1 is sent as a=1.
		if( error == null )
			UnitySendMessage( "FacebookManager", "dialogCompletedWithUrl", Util.encodeUrl( values ) );
		else
			UnitySendMessage( "FacebookManager", "dialogFailedWithError", error.getMessage() );
	}

}
