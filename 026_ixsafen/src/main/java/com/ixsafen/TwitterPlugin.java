package com.ixsafen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterPlugin extends TwitterPluginBase
{
	// constant definitions
	public static final String callbackUrlPrefix = "twitterplugin";
	private static final String apiUrlPrefix = "https://api.twitter.com";
    private static final String apiUploadUrlPrefix = "https://api.twitter.com";

	// OAuth 1.0 wrapper
	private OAuthService _service;

	// Credentials and session management
	private Token _requestToken;
	private Token _accessToken;
	private TwitterSession _session;

	
	/**
	 * displays the login dialog for the Twitter web authorization page at the given url. If the user is already logged in
	 * loginSucceeded is sent right away.
	 */
	private void showLoginDialog( final String url )
	{		
		// check for existing login
		if( isLoggedIn() )
		{
			// With a token already held, the stored username is reported and no dialog is shown.
			UnitySendMessage( "loginSucceeded", _session.getUsername() );
			return;
		}
		
		// The dialog is a view and has to be created and shown on the UI thread.
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				TwitterDialog.DialogListener listener = new TwitterDialog.DialogListener()
				{
					public void onComplete( String value )
					{
						Log.i( "Prime31", "login complete. fetching oauth_verifier" );
						try
						{
                            value = value.replace( callbackUrlPrefix, "http" );
							boolean foundVerifier = false;
							URL redirectUrl = new URL( value );
							String verifier = null, query = redirectUrl.getQuery();
							
							// Each "key=value" pair is split and URL-decoded, and the scan stops
							// at the first oauth_verifier key.
							String parts[] = query.split( "&" );
							
							for( String temp : parts )
							{
								String pair[] = temp.split( "=" );
								String tempKey = URLDecoder.decode( pair[0] );
								
								if( tempKey.equals( "oauth_verifier" ) )
								{
									verifier = URLDecoder.decode( pair[1] );
									foundVerifier = true;
									Log.i( "Prime31", "found verifier" );
									break;
								}	
							}
							
							// bail if we didnt find the verifier
							if( !foundVerifier )
							{
								// A redirect without a verifier is reported the same way as a
								// dismissed dialog.
								UnitySendMessage( "loginFailed", "cancelled" );	
							}
							else
							{
								continueLoginWithVerifier( verifier );
							}
						}
						catch( MalformedURLException e )
						{
							e.printStackTrace();
						}
					}
	
					public void onError( String value )
					{
						UnitySendMessage( "loginFailed", value );
					}
				};
	
				Log.i( "Prime31", "prepping login dialog with url: " + url );
				TwitterDialog dialog = new TwitterDialog( getActivity(), url, listener );
						
				// handle cancel
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "loginFailed", "cancelled" );
					}
				});
	
				dialog.show();
			}
		} );
	}
	
	
	/**
	 * at this point the auth dialog has verified the user permissions for us. We exchange the request token and the
	 * verifier extracted from the redirect URL for the access token
	 */
	private void continueLoginWithVerifier( final String oauthVerifier )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				Log.i( "Prime31", "continuing login with verifier" );
				Response response = null;
				try
				{
					// exchange our request token for a real access token
					Verifier verifier = new Verifier( oauthVerifier );
					Log.i( "Prime31", "Fetching access token" );
					// This exchange needs the _requestToken fetched by showLoginDialog() before
					// the dialog opened. It runs off the UI thread because it goes over the
					// network.
					_accessToken = _service.getAccessToken( _requestToken, verifier );
					
                    Log.i( "Prime31", "Got access token. preparing request to verify_credentials" );

					// we are now ready to sign requests. Lets verify the credentials so we can store the access token along with the username
					OAuthRequest request = new OAuthRequest( Verb.GET, apiUrlPrefix + "/1.1/account/verify_credentials.json" );
					_service.signRequest( _accessToken, request );
					response = request.send();
				}
                catch( IllegalArgumentException iae )
                {
                    // Both failure branches return, so the response is never read when the
                    // exchange or the request threw.
                    UnitySendMessage( "loginFailed", iae.getMessage() );
                    return;
                }
                catch( Exception e )
                {
                    UnitySendMessage( "loginFailed", e.getMessage() );
                    return;
                }

                // at this point we have the credentials, lets fetch the username and store it with the access token
                try
                {
                	Log.i( "Prime31", "credentials verified. getting body" );
                    JSONObject userData = new JSONObject( response.getBody() );
                    // The "screen_name" field of the user object, the account's handle, is the value
                    // stored and sent with loginSucceeded.
                    String username = userData.getString( "screen_name" );
                    _session.storeAccessToken( _accessToken, username );
                    
                    UnitySendMessage( "loginSucceeded", username );
                }
                catch( JSONException e )
                {
                	UnitySendMessage( "loginFailed", e.getMessage() );
                }
            }
        } ).start();
	}
	
	
	/**
	 * performs an arbitrary request to the twitter API. The response will be sent back to Unity via the requestSucceeded event if the
	 * request succeeds and the requestFailed event will be called in the case of error. The params are added as query string parameters.
	 */
    private void performRequestInternal( final String httpMethod, final String urlPath, final Bundle params )
    {
    	try
    	{
			Verb verb;
			
			// only allow GET and POST calls
			if( httpMethod.compareToIgnoreCase( "get" ) == 0 )
				verb = Verb.GET;
			else
				verb = Verb.POST;
			
			// ensure urlPath starts with /
			String path = urlPath;
			// "1.1/statuses/home_timeline.json" becomes "/1.1/statuses/home_timeline.json".
			if( !path.startsWith( "/" ) )
				path = "/" + path;
			
			OAuthRequest request = new OAuthRequest( verb, apiUrlPrefix + path );
			
	        // add params if we have them
			if( params != null )
			{
		        Set<String> keys = params.keySet();
				for( String key : keys )
					request.addQuerystringParameter( key, params.getString( key ) );
			}
	
			// Signing comes after all query parameters are added, because the OAuth 1.0 signature
			// covers them.
			_service.signRequest( _accessToken, request );
			Response response = request.send();
		
            if( !response.isSuccessful() )
            	throw new Exception( "Twitter returned status code: " + response.getCode() );
            
            UnitySendMessage( "requestSucceeded", response.getBody() );
    	}
    	catch( Exception e )
    	{
    		String message = e.getMessage();
			// getMessage() can be null, so a fixed text is sent instead.
			UnitySendMessage( "requestFailed", message != null ? message : "Error performing request" );
    	}
    }


    /**
     * posts the status from params together with the image as a multipart/form-data request
     */
    private void performMultipartRequestInternal( final String urlPath, final Bundle params, final byte[] imageBytes )
    {
    	try
    	{
			// urlPath is appended as given and must start with "/".
			OAuthRequest request = new OAuthRequest( Verb.POST, apiUploadUrlPrefix + urlPath );
	        // Every part delimiter and the closing delimiter below use this same boundary, so the
	        // header and body have to match.
	        String boundary = "---------------------------14737809831466499882746641449";
			request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
			request.addHeader("Connection", "Keep-Alive");

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			 
			data.write( ( "--" + boundary + "\r\n" ).getBytes() );  
			data.write( "Content-Disposition: form-data; name=\"media[]\"; filename=\"screenshot.png\"\r\n".getBytes() );
			data.write( ( "Content-Type: application/octet-stream\r\n\r\n" ).getBytes() );
			
			data.write( imageBytes );

			data.write( "\r\n".getBytes() );
			data.write( ("--" + boundary  + "\r\n").getBytes() );
			data.write( ( "Content-Disposition: form-data; name=\"status\"\r\n\r\n" ).getBytes() );
			data.write( params.getString( "status" ).getBytes() );
			data.write( "\r\n".getBytes() );
			// The trailing "--" marks the end of the multipart body.
			data.write( ( "--" + boundary  + "--\r\n" ).getBytes() );
			
			// The body is built before signing. A multipart body is not part of the OAuth 1.0
			// signature, so only the URL and OAuth parameters are signed.
			request.addPayload( data.toByteArray() );
	
			_service.signRequest( _accessToken, request );
			Response response = request.send();

	        Log.i("Prime31", "Twitter response status code: " + response.getCode());
			
            if( !response.isSuccessful() )
            	throw new Exception( "Twitter returned status code: " + response.getCode() );
            
            UnitySendMessage( "requestSucceeded", response.getBody() );
    	}
    	catch( Exception e )
    	{
    		String message = e.getMessage();
			UnitySendMessage( "requestFailed", message != null ? message : "Error performing request" );
    	}
    }


    /**
     * Runs on a background thread, so _service stays null until it finishes, and showLoginDialog()
     * returns early until then.
     */
    public void init( final String consumerKey, final String consumerSecret )
    {
		new Thread( new Runnable()
		{
			public void run()
			{
				Log.i( "Prime31", "initializing Twitter service" );
				_session = new TwitterSession( getActivity() );
				// A token saved by an earlier session makes the user count as logged in right
				// away.
				_accessToken = _session.getAccessToken();
				
				_service = new ServiceBuilder()
						.provider( TwitterApi.SSL.class )
						.apiKey( consumerKey )
						.apiSecret( consumerSecret )
						.callback( callbackUrlPrefix + "://connect" )
						.build();
	
				Log.i( "Prime31", "initialized Twitter service." );
			}
		} ).start();
    }
    
    
    /**
     * returns true if the user is currently logged in
     */
    public boolean isLoggedIn()
    {
    	// Any token counts, whether restored from the session or newly exchanged; it is not
    	// checked against the server here.
    	return _accessToken != null;
    }
	

	/**
	 * shows the login dialog and lets the user log in with his Twitter username and password
	 */
	public void showLoginDialog()
	{
		if( _service == null )
		{
			Log.i( "Prime31", "service is null.  We can't do anything until init is called" );
			return;
		}
		
		Log.i( "Prime31", "spawning new thread to fetch reqeust token" );
		
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Fetching the request token is a network call, so it runs on its own thread
					// and then switches to the UI thread for the dialog.
					_requestToken = _service.getRequestToken();
					Log.i( "Prime31", "got reqeust token. showing login dialog" );
					
					final String authUrl = _service.getAuthorizationUrl( _requestToken );
					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							Log.i( "Prime31", "showing login dialog" );
							showLoginDialog( authUrl );
						}
					} );
				}
				catch( Exception e )
				{
		    		UnitySendMessage( "loginFailed", e.getMessage() );
					Log.i( "Prime31", "error getting token: " + e.getMessage() );
				}
			}
		} ).start();
	}
	

	/**
	 * logs the user out of their current twitter session
	 */
	public void logout()
	{
        // The stored token is cleared as well as the fields, so init() will not restore it later.
        _session.resetAccessToken();
        _accessToken = null;
        _requestToken = null;
	}
	

	public void postUpdateWithImage( final String update, final byte[] image )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				Log.i( "Prime31", "got image bytes with length: " + image.length );
				
				Bundle params = new Bundle();
				params.putString( "status", update );
				performMultipartRequestInternal( "/1.1/statuses/update_with_media.json", params, image );
			}
		} ).start();
	}
	

	/**
	 * decodes the JSON request data into a bundle and performs the request on a background thread
	 */
	public void performRequest( final String httpMethod, final String urlPath, final String jsonString )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// if we have data deserialize it into JSON and add it to bundle
					Bundle bundle = null;
					// A null or empty string means no params, and a null bundle is passed on.
					if( jsonString != null && jsonString.length() > 0 ) 
					{
						bundle = new Bundle();
						JSONObject json = new JSONObject( jsonString );
						Iterator<?> iter = json.keys();
						while( iter.hasNext() )
						{
							String key = (String) iter.next();
							// getString turns numbers and booleans into their string form.
							bundle.putString( key, json.getString( key ) );
						}
					}

					performRequestInternal( httpMethod, urlPath, bundle );
				}
				catch( JSONException e )
				{
					// A decoding failure is reported to Unity as a failed request.
					Log.i( "Prime31", "error decoding request data: " + e.getMessage() );
					UnitySendMessage( "requestFailed", e.getMessage() );
				}
			}
		} ).start();
	}

}
