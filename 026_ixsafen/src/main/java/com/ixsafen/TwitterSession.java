/*
 * Stores one logged-in user in the private twitter_session SharedPreferences file.
 * storeAccessToken writes all three values, getAccessToken rebuilds a Token from them, and
 * resetAccessToken erases everything, the username included.
 */
package com.ixsafen;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

/**
 * Keeps the access token, its secret and the user's name in SharedPreferences.
 */
public class TwitterSession
{
	private static final String PREFS = "twitter_session";
	private final SharedPreferences _prefs;


	public TwitterSession( Context context )
	{
		_prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
	}


	public void storeAccessToken( Token token, String username )
	{
		// commit() writes synchronously, so a TwitterSession built later on the same context reads
		// the login back.
		_prefs.edit().putString( "token", token.getToken() ).putString( "secret", token.getSecret() ).putString( "username", username ).commit();
	}


	/**
	 * The stored access token, or null when nobody is logged in.
	 */
	public Token getAccessToken()
	{
		String token = _prefs.getString( "token", null );
		String secret = _prefs.getString( "secret", null );
		// A stored token without its secret, or a secret without its token, counts as no login.
		return token == null || secret == null ? null : new Token( token, secret );
	}


	public String getUsername()
	{
		return _prefs.getString( "username", null );
	}


	public void resetAccessToken()
	{
		_prefs.edit().clear().commit();
	}
}
