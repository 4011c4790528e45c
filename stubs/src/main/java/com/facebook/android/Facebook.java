// Stand-in for the legacy Facebook SDK: no server is contacted. authorize signs in through the
// Facebook app when DEFAULT_AUTH_ACTIVITY_CODE is set and the app is installed (its result comes
// to authorizeCallback), else through a login dialog with one button. Either gives a token made
// from the app id and permissions, valid for 60 days. dialog shows a dialog with one button named
// after its action: pressing it completes with values made from the action and parameters;
// cancelling, or an action the SDK doesn't know, fails. request answers with a JSON object made
// from its path (or REST method), HTTP method and parameters, and needs a valid token.
package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete( Bundle values );
		void onFacebookError( FacebookError error );
		void onError( DialogError error );
		void onCancel();
	}

	public interface ServiceListener
	{
		void onComplete( Bundle values );
		void onFacebookError( FacebookError error );
		void onError( Error error );
	}

	public static int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	public static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static final java.util.List<String> ACTIONS = Arrays.asList( "feed", "apprequests", "send", "oauth", "pay", "friends" );
	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authActivityCode = -1;
	private String[] authPermissions;
	private DialogListener authListener;

	public Facebook( String appId ) { this.appId = appId; }

	public String getAccessToken() { return accessToken; }
	public long getAccessExpires() { return accessExpires; }
	public void setAccessToken( String token ) { accessToken = token; }
	public void setAccessExpires( long expires ) { accessExpires = expires; }
	public boolean isSessionValid() { return accessToken != null && ( accessExpires == 0 || System.currentTimeMillis() < accessExpires ); }

	private Bundle signIn( String[] permissions )
	{
		accessToken = appId + "|" + String.join( ",", permissions );
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString( "access_token", accessToken );
		values.putString( "expires_in", Long.toString( TOKEN_LIFETIME / 1000 ) );
		return values;
	}

	public void authorize( Activity activity, final String[] permissions, final DialogListener listener )
	{
		authPermissions = permissions;
		authListener = listener;
		authActivityCode = DEFAULT_AUTH_ACTIVITY_CODE;
		if( authActivityCode >= 0 )
		{
			Intent sso = new Intent().setClassName( "com.facebook.katana", "com.facebook.katana.ProxyAuth" );
			sso.putExtra( "client_id", appId );
			sso.putExtra( "scope", String.join( ",", permissions ) );
			// This stub only checks that the Facebook app is installed; the legacy SDK also
			// verifies that app's signature before starting ProxyAuth.
			if( installed( activity ) )
			{
				activity.startActivityForResult( sso, authActivityCode );
				return;
			}
		}
		showDialog( activity, "oauth", new Bundle(), new DialogListener()
		{
			public void onComplete( Bundle values ) { listener.onComplete( signIn( permissions ) ); }
			public void onFacebookError( FacebookError error ) { listener.onFacebookError( error ); }
			public void onError( DialogError error ) { listener.onError( error ); }
			public void onCancel() { listener.onCancel(); }
		} );
	}

	/** Whether the Facebook app, whose ProxyAuth activity signs in, is on the phone. */
	private static boolean installed( Activity activity )
	{
		try
		{
			activity.getPackageManager().getApplicationInfo( "com.facebook.katana", 0 );
			return true;
		}
		catch( android.content.pm.PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}

	public void authorizeCallback( int requestCode, int resultCode, Intent data )
	{
		if( requestCode != authActivityCode || authListener == null )
			return;
		if( resultCode == Activity.RESULT_OK )
			authListener.onComplete( signIn( authPermissions ) );
		else if( data != null && data.getStringExtra( "error" ) != null )
			authListener.onError( new DialogError( data.getStringExtra( "error" ), -1, null ) );
		else
			authListener.onCancel();
	}

	public boolean extendAccessToken( Context context, ServiceListener listener )
	{
		if( !isSessionValid() )
		{
			listener.onFacebookError( new FacebookError( "no valid access token to extend" ) );
			return false;
		}
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString( "access_token", accessToken );
		values.putLong( "expires_in", accessExpires );
		listener.onComplete( values );
		return true;
	}

	public void dialog( Context context, String action, Bundle parameters, DialogListener listener )
	{
		showDialog( context, action, parameters != null ? parameters : new Bundle(), listener );
	}

	private void showDialog( Context context, final String action, final Bundle parameters, final DialogListener listener )
	{
		// An unknown action fails with onError in this stub; the legacy SDK opens the dialog URL
		// for any action.
		if( !ACTIONS.contains( action ) )
		{
			listener.onError( new DialogError( "Unknown dialog action: " + action, -1, "https://m.facebook.com/dialog/" + action ) );
			return;
		}
		final Dialog dialog = new Dialog( context );
		final boolean[] done = new boolean[1];
		Button button = new Button( context );
		button.setText( action );
		button.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				done[0] = true;
				dialog.dismiss();
				TreeMap<String, Object> sorted = new TreeMap<String, Object>();
				for( String key : parameters.keySet() )
					sorted.put( key, parameters.get( key ) );
				Bundle values = new Bundle();
				values.putString( action.equals( "feed" ) ? "post_id" : action.equals( "apprequests" ) ? "request" : "id", Integer.toHexString( ( action + sorted ).hashCode() ) );
				listener.onComplete( values );
			}
		} );
		dialog.setContentView( button );
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			public void onCancel( DialogInterface d )
			{
				if( !done[0] )
					listener.onCancel();
			}
		} );
		dialog.show();
	}

	public String request( String graphPath, Bundle parameters, String httpMethod )
	{
		// A missing or expired token throws here; the legacy SDK sends the request anyway, and the
		// error comes back in the response text.
		if( !isSessionValid() )
			throw new FacebookError( "An active access token must be used to query information about the current user." );
		if( graphPath == null && ( parameters == null || !parameters.containsKey( "method" ) ) )
			throw new FacebookError( "Unknown method: a REST request needs a method parameter" );
		try
		{
			JSONObject json = new JSONObject();
			json.put( graphPath != null ? "path" : "rest_method", graphPath != null ? graphPath : parameters.getString( "method" ) );
			json.put( "method", httpMethod );
			JSONObject params = new JSONObject();
			if( parameters != null )
				for( String key : parameters.keySet() )
					params.put( key, String.valueOf( parameters.get( key ) ) );
			json.put( "params", params );
			return json.toString();
		}
		catch( JSONException e )
		{
			throw new FacebookError( e.getMessage() );
		}
	}

	/**
	 * Clears only the token; the legacy SDK also clears the web view's cookies and asks the server
	 * to expire the session, returning its answer instead of a fixed "true".
	 */
	public String logout( Context context )
	{
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}
