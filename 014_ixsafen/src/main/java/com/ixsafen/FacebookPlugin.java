/*
 * Bridges a scripting layer to the Facebook Android SDK for sessions, login, dialogs and Graph or
 * REST requests, and reports each result back as a named string message through UnitySendMessage.
 * Login and reauthorization do not call the SDK here; they put the permissions into an Intent and
 * start FacebookProxyActivity. The class is the status callback handed to openActiveSession and to
 * the UiLifecycleHelper, so session changes arrive in call, while dialog results arrive in
 * onComplete. The shared state is the SDK's static active session, which init may open from a
 * cached token and logout clears.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressLint( "DefaultLocale" )
public class FacebookPlugin extends FacebookPluginBase implements Session.StatusCallback, WebDialog.OnCompleteListener
{
	/**
	 * Bound to the current activity with this object as its status callback; login replaces it
	 * through createUiHelper.
	 */
	private UiLifecycleHelper _uiHelper;
	
	public FacebookPlugin()
	{
		createUiHelper();
		// Only the helper made here gets onCreate, fed the launching intent's extras; the helpers
		// made later at login are not passed through onCreate.
		_uiHelper.onCreate( getActivity().getIntent().getExtras() );
	}
	
	
	private void createUiHelper()
	{
		_uiHelper = new UiLifecycleHelper( getActivity(), this );
	}
	
	
	private void printKeyHash()
	{
		try
		{
		    String packageName = getActivity().getApplicationContext().getPackageName();
		    // GET_SIGNATURES fills info.signatures, and the loop below logs one hash per signing
		    // certificate.
		    PackageInfo info = getActivity().getPackageManager().getPackageInfo( packageName, PackageManager.GET_SIGNATURES );
		    for( Signature signature: info.signatures )
		    {
		        // "SHA" is SHA-1 in the standard MessageDigest names, and a new digest per
		        // signature keeps one certificate's bytes from mixing into the next hash.
		        MessageDigest md = MessageDigest.getInstance( "SHA" );
		        md.update( signature.toByteArray() );
		        // Base64.DEFAULT ends the output with a newline.
		        Log.d( "Prime31", "your keyhash for this specific apk is: " + Base64.encodeToString( md.digest(), Base64.DEFAULT ) ); 
		    }
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}
		catch( NoSuchAlgorithmException e )
		{
		}
		catch( Exception e )
		{
		}
	}
	
	
	// Facebook method - init
	public void init( final boolean printKeyHash )
	{
		// The hash is printed on the calling thread before any session work is queued.
		if( printKeyHash )
			printKeyHash();
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{	
					// The application id is read from the app's manifest metadata and used for
					// both the install report and the usage report below.
					Settings.publishInstallAsync( getActivity(), Utility.getMetadataApplicationId( getActivity() ) );
					// Passing false means no login UI is shown, so a session opens only from a
					// cached token; whatever the outcome, the state change is delivered to call.
					Session.openActiveSession( getActivity(), false, FacebookPlugin.this );
				}
				catch( Exception e )
				{
					Log.i( "Prime31", "failed to open session with error: " + e.getMessage() );
				}
			}
		} );
		
		// report plugin usage in the background
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs on its own thread so this report does not hold up init's caller, and
					// any failure is dropped without a message.
					publishPluginUsage( Utility.getMetadataApplicationId( getActivity() ) );
				}
				catch( Exception e )
				{}
			}
		}.start();
	}
	
	
	// Facebook method - login
	public void loginWithReadPermissions( final String[] permissions )
	{
		// logout any previous sessions
		logout();
		
		// create a new ui helper so we can get the callback
		createUiHelper();
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Copies the permissions into a fresh array that goes into the Intent extra.
				String[] permissionsStringArray = new String[permissions.length];
				for( int i = 0; i < permissions.length; i++ )
					permissionsStringArray[i] = permissions[i].toString();

				// start up a proxy activity that performs the login
				Intent intent = new Intent( getActivity(), FacebookProxyActivity.class );
				// The read login sets no isRequestingPublishPermissions extra, unlike the publish
				// login, which sets it to true.
				intent.putExtra( "permissions", permissionsStringArray );
				intent.putExtra( "isReauthorization", false );
				getActivity().startActivity( intent );
			}
		} );
	}
	
	
	// Facebook method - login
	public void loginWithPublishPermissions( final String[] permissions )
	{
		// logout any previous sessions
		logout();
		
		// create a new ui helper so we can get the callback
		createUiHelper();
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				String[] permissionsStringArray = new String[permissions.length];
				for( int i = 0; i < permissions.length; i++ )
					permissionsStringArray[i] = permissions[i].toString();

				// start up a proxy activity that performs the login
				Intent intent = new Intent( getActivity(), FacebookProxyActivity.class );
				intent.putExtra( "permissions", permissionsStringArray );
				intent.putExtra( "isReauthorization", false );
				intent.putExtra( "isRequestingPublishPermissions", true );
				getActivity().startActivity( intent );
			}
		} );
	}
	

	// Facebook method - logout
	public void logout()
	{
		// closeAndClearTokenInformation also drops the cached token, so a later init cannot reopen
		// this session without login UI.
		if( Session.getActiveSession() != null )
		{
			Session.getActiveSession().closeAndClearTokenInformation();
			// Clearing the active session makes isSessionValid return false and getAccessToken
			// return an empty string until a new session is set.
			Session.setActiveSession( null );
		}
	}
	
	
	// Facebook method - isSessionValid
	public boolean isSessionValid()
	{
		if( Session.getActiveSession() != null )
			Log.i( "Prime31", "session state: " + Session.getActiveSession().getState() );
		else
			Log.i( "Prime31", "session is null so it has not yet been started" );

		if( Session.getActiveSession() != null )
		{
			// OPENED_TOKEN_UPDATED follows a successful reauthorization and still counts as a
			// usable session.
			if( Session.getActiveSession().getState() == SessionState.OPENED || Session.getActiveSession().getState() == SessionState.OPENED_TOKEN_UPDATED )
				return true;
		}

		return false;
	}
	
	
	// Facebook method - getAccessToken
	public String getAccessToken()
	{
		if( Session.getActiveSession() != null )
			return Session.getActiveSession().getAccessToken();

		// Returns an empty string rather than null when there is no session.
		return "";
	}
	
	
	// Facebook method - getSessionPermissions
	public String getSessionPermissions()
	{
		if( Session.getActiveSession() != null )
		{
			try
			{
				JSONArray jsonArray = new JSONArray();
				// Builds a JSON array string, for example ["email","user_likes"]; with no session
				// or on any error the result is "[]".
				List<String> permissions = Session.getActiveSession().getPermissions();
				for( String p : permissions )
					jsonArray.put( p );
				
				return jsonArray.toString();
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error creating JSON from permissions: " + e.getMessage() );
				return "[]";
			}
		}

		return "[]";
	}

	
	// Facebook method - reauthorizeWithReadPermissions
	public void reauthorizeWithReadPermissions( final String readPermissions )
	{
		final List<String> permissions = new ArrayList<String>();
		
		try
		{
			// Expects a JSON array string such as ["user_photos"]; malformed input or a non-string
			// element is logged, and the method returns without starting the proxy activity.
			JSONArray jsonArray = new JSONArray( readPermissions );
			for( int i = 0; i < jsonArray.length(); i++ )
				permissions.add( jsonArray.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), FacebookProxyActivity.class );
				intent.putExtra( "permissions", permissions.toArray( new String[0] ) );
				intent.putExtra( "isReauthorization", true );
				intent.putExtra( "isRequestingPublishPermissions", false );
				getActivity().startActivity( intent );
			}
		} );
	}


	// Facebook method - reauthorizeWithPublishPermissions
	public void reauthorizeWithPublishPermissions( final String permissionsJson, final String defaultAudience )
	{
		final List<String> permissions = new ArrayList<String>();
		
		try
		{
			// Parsed the same way as for read permissions; the audience string is passed to the
			// proxy activity unchanged.
			JSONArray jsonArray = new JSONArray( permissionsJson );
			for( int i = 0; i < jsonArray.length(); i++ )
				permissions.add( jsonArray.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), FacebookProxyActivity.class );
				intent.putExtra( "permissions", permissions.toArray( new String[0] ) );
				intent.putExtra( "isReauthorization", true );
				intent.putExtra( "audience", defaultAudience );
				intent.putExtra( "isRequestingPublishPermissions", true );
				getActivity().startActivity( intent );
			}
		} );
	}

	
	// Facebook method - showDialog
	public void showDialog( final String dialogType, final Bundle extras )
	{
	    runSafelyOnUiThread( new Runnable()
		{
	    	public void run()
			{
	    		// A null bundle is swapped for an empty one so the builders and the putString
	    		// calls below always have parameters.
	    		Bundle params = extras;
	    		if( params == null )
	    			params = new Bundle();
    		
	    		// Dialog types are matched ignoring case, so "Feeds" and "feeds" both open the
	    		// feed dialog; any other name falls through to the generic dialog.
	    		if( dialogType.equalsIgnoreCase( "feeds" ) )
	    		{
	    			WebDialog dialog = new WebDialog.FeedDialogBuilder( getActivity(), Session.getActiveSession(), params ).setOnCompleteListener( FacebookPlugin.this ).build();
	    			dialog.show();
	    		}
	    		else if( dialogType.equalsIgnoreCase( "apprequests" ) )
	    		{
	    			WebDialog dialog = new WebDialog.RequestsDialogBuilder( getActivity(), Session.getActiveSession(), params ).setOnCompleteListener( FacebookPlugin.this ).build();
	    			dialog.show();
	    		}
	    		else
    			{
	        		// The generic dialog reads the app id and token from the active session, so it
	        		// needs a session to be set first.
	        		params.putString( "app_id", Session.getActiveSession().getApplicationId() );
	        		params.putString( "access_token", Session.getActiveSession().getAccessToken() );
	        		params.putString( "redirect_uri", "fbconnect://success" );
	        		
	 		        // Every dialog path reports back to onComplete on this object.
	 		        WebDialog dialog = new WebDialog( getActivity(), dialogType, params, android.R.style.Theme_Translucent_NoTitleBar, FacebookPlugin.this );
	 		        dialog.show();
    			}
			}
		} );
	}
	

	// Facebook method - graphRequest
	public void graphRequest( final String graphPath, final String httpMethod, final Bundle extras )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The verb is upper-cased before the enum lookup, so "get" becomes GET; a name
				// that is not an HttpMethod constant makes valueOf throw.
				Request req = new Request( Session.getActiveSession(), graphPath, extras, HttpMethod.valueOf( httpMethod.toUpperCase() ) );
				req.setCallback( new Request.Callback()
				{
					public void onCompleted( Response response )
					{
						// Failures send the SDK error message, and successes send the response's
						// graph object serialized as JSON text.
						if( response.getError() != null )
							UnitySendMessage( "graphRequestFailed", response.getError().getErrorMessage() );
						else
							UnitySendMessage( "graphRequestCompleted", response.getGraphObject().getInnerJSONObject().toString() );
					}
				} );
				req.executeAsync(); 
			}
		});
	}
	

	// Facebook method - restRequest
	public void restRequest( final String verb, final String methodName, final Bundle extras )
	{
		// Like graphRequest, this builds and starts the request on the UI thread, whose looper the
		// request answers on. The null graph path leaves the rest method to pick the endpoint.
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Request req = new Request( Session.getActiveSession(), null, extras, HttpMethod.valueOf( verb.toUpperCase() ) );
				req.setRestMethod( methodName );
				req.setCallback( new Request.Callback()
		        {
					public void onCompleted( Response response )
					{
		                // Reports under restRequest names so callers can tell REST results from
		                // Graph results.
		                if( response.getError() != null )
		                	UnitySendMessage( "restRequestFailed", response.getError().getErrorMessage() );
		                else
		                	UnitySendMessage( "restRequestCompleted", response.getGraphObject().getInnerJSONObject().toString() );
					}
		        });
				req.executeAsync();
			}
		});
	}


	/// Open Session.StatusCallback interface
	public void call( Session session, SessionState state, Exception exception )
    {
    	// Called for every session state change, both from openActiveSession in init and through
    	// the UiLifecycleHelper.
    	Log.i( "Prime31", "FacebookPlugin: openActiveSession.call with state: " + state + ", exception: " + exception );
    	
    	// For an open session, OPENED_TOKEN_UPDATED reports reauthorization success, an exception
    	// reports reauthorization failure, and otherwise the new access token is sent as
    	// sessionOpened.
    	if( session.isOpened() )
    	{
    		if( state == SessionState.OPENED_TOKEN_UPDATED )
    			UnitySendMessage( "reauthorizationSucceeded", "" );
    		else if( exception != null )
    			UnitySendMessage( "reauthorizationFailed", exception.getMessage() );
    		else
    			UnitySendMessage( "sessionOpened", session.getAccessToken() );
    	}
    	else if( state == SessionState.CLOSED_LOGIN_FAILED )
		{
    		// The fallback text is used when the failed login carries no exception.
    		String error = "Unknown error";
    		if( exception != null )
    			error = exception.getMessage();
    		
    		UnitySendMessage( "loginFailed", error );
		}
    }
    /// End Session.StatusCallback interface
    
	
    // WebDialog.OnCompleteListener interface
    public void onComplete( Bundle values, FacebookException exception )
    {
    	// The result bundle is sent as a URL-encoded query string, so a bundle holding post_id=123
    	// is sent as "post_id=123".
    	if( exception == null )
    		UnitySendMessage( "dialogCompletedWithUrl", Util.encodeUrl( values ) );
    	else
    		UnitySendMessage( "dialogFailedWithError", exception.getMessage() );
    }
    // End WebDialog.OnCompleteListener interface
    
}
