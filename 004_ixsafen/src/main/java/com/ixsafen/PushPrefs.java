package com.ixsafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Holds per-key alternate keys and default values that the receiver consults when a payload lacks
 * a key.
 */
@SuppressLint( "CommitPrefEdits" )
public class PushPrefs
{
	static final String TAG = "Prime31-PushPrefs";
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	private static final String DEFAULT_VALUE_KEY_PREFIX = "GCM-Default-Value-";
	/**
	 * Entries are stored as prefix+key, e.g. a default for "title" under
	 * "GCM-Default-Value-title".
	 */
	private static final String ALTERNATE_KEY_PREFIX = "GCM-Alternate-Key-";
	private static final String SHARED = "GCMPush_Preferences";
    

	public PushPrefs( Context context )
	{
		sharedPref = context.getSharedPreferences( SHARED, Context.MODE_PRIVATE );
		// One editor lives for the instance. Each setter commits right away, so writes never wait
		// for a later call.
		editor = sharedPref.edit();
	}
	
	
	
	/**
	 * returns the default value that should be used for the given notification key
	 */
	public String getDefaultValueForNotificationKey( String key )
	{
		// Returns null when no default was stored.
		return sharedPref.getString( DEFAULT_VALUE_KEY_PREFIX + key, null );
	}
    
	
	
    /**
	 * stores the default value that should be used for the given notification key
	 */
	public void setDefaultValueForNotificationKey( String key, String value )
	{
		editor.putString( DEFAULT_VALUE_KEY_PREFIX + key, value );
		editor.commit(); 	
	}
    

	
	/**
	 * does the given notification key have a default value associated with it?
	 */
    public boolean containsNotificationDefaultValueForKey( String key )
    {
		boolean val = sharedPref.contains( DEFAULT_VALUE_KEY_PREFIX + key );
		Log.i( TAG, "does value exist for key: " + key + ": " + val );
    	return val;
    }
    
    

    /**
	 * returns the alternate key for a given notification key
	 */
	public String getNotificationAlternateKey( String key )
	{
		// Returns null when no alternate key was stored.
		return sharedPref.getString( ALTERNATE_KEY_PREFIX + key, null );
	}
    
	
	
	/**
	 * stores the alternate key for the given notification key
	 */
	public void setNotificationAlternateKey( String key, String value )
	{
		Log.i( TAG, "setting notification alternate key/value: " + key + ": " + value );
		editor.putString(  ALTERNATE_KEY_PREFIX + key, value );
		editor.commit(); 	
	}
	
    
	
	/**
	 * does the given notification key have an alternate key associated with it?
	 */
    public boolean containsNotificationAlternateKey( String key )
    {
		boolean val = sharedPref.contains( ALTERNATE_KEY_PREFIX + key );
		Log.i( TAG, "does key " + key + " exist: " + val );
    	return val;
    }

}
