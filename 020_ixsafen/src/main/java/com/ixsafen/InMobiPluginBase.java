/*
 * Holds the shared plumbing for the plugin: a lazily created single instance, the banner layout
 * the subclass fills, and reflective access to the Unity player's current activity and message
 * method. The constructor looks these members up once; getActivity and UnitySendMessage use them
 * later and fall back to the public activity field or to plain logging when a lookup failed. JSON
 * helpers convert attribute text into string maps for analytics calls and callback maps into JSON
 * text for messages.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiPluginBase
{
	/**
	 * Fallback activity returned by getActivity only when the reflected field is missing or cannot
	 * be read.
	 */
	public Activity _activity;
	protected static final String TAG = "Prime31.InMobiPluginBase";
	/**
	 * Shared banner container; prepLayout creates or detaches it, and the subclass adds and
	 * removes the banner view.
	 */
	protected LinearLayout _layout;
	
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	/**
	 * Single plugin instance, created on the first instance() call and returned on each later one.
	 */
	private static InMobiPlugin _instance;

	
	public static InMobiPlugin instance()
	{
		Log.d( TAG, "InMobiPlugin instance created" );
		if( _instance == null )
			_instance = new InMobiPlugin();

		return _instance;
	}
	
	
	/**
	 * Each lookup depends on the one before it, so a failure leaves that member and every later
	 * one null; a missing method lands in the generic catch.
	 */
	public InMobiPluginBase()
	{
		Log.d( TAG, "InMobiPluginBase dynamically find the getActivity()" );
		
		try
		{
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
	}

	
	protected Activity getActivity()
	{
		Log.d( TAG, "InMobiPluginBase getActivity() method called" );
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is read as a static field, so the object passed to get is
				// ignored; any read error falls through to _activity.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}

		return _activity;
	}

	
	protected void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.d( TAG, "InMobiPluginBase UnitySendMessage method called" );
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Invoked with a null receiver because the method is static; failures are logged
				// and the message is dropped.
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
			Log.i( "Prime31", "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
	}
	
	
	/**
	 * Returns null for null, empty or unparseable text; otherwise a map with one entry per
	 * top-level key.
	 */
	protected Map<String, String> fromJSON( final String userInfoJSON )
	{
		Log.d( TAG, "InMobiPluginBase fromJSON method called" );
		if( userInfoJSON == null || userInfoJSON.length() == 0 )
			return null;

		Map<String, String> map = new HashMap<String, String>();
		JSONObject jObject;
		try
		{
			jObject = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}

		@SuppressWarnings( "rawtypes" )
		Iterator iter = jObject.keys();
		while( iter.hasNext() )
		{
			String key = (String)iter.next();

			try
			{
				// getString turns non-string values into text, e.g. {"level":3} gives "level"
				// mapped to "3"; a key that fails is logged and skipped while the rest are kept.
				String value = jObject.getString( key );
				map.put( key, value );
			}
			catch( JSONException e )
			{
				Log.i( TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
			}
		}

		return map;
	}
	

	protected String mapToJSON( Map<String, String> map )
	{
		Log.d( TAG, "InMobiPluginBase mapToJSON method called" );		
		
		try
		{
			// Any exception while building the JSON yields "{}", so callers always get a string.
			JSONObject json = new JSONObject( map );
			return json.toString();
		}
		catch( Exception e )
		{
			Log.i( TAG, "Error creating JSON" + e.getMessage() );
			return "{}";
		}
	}
	
	
	/**
	 * Same conversion for the incentive callback's map; keys and values become JSON entries, and
	 * "{}" is returned on failure.
	 */
	protected String mapToJSONObject( Map<Object, Object> map )
	{
		Log.d( TAG, "InMobiPluginBase mapToJSONObject method called" );		
		
		try
		{
			JSONObject json = new JSONObject( map );
			return json.toString();
		}
		catch( Exception e )
		{
			Log.i( TAG, "Error creating JSON" + e.getMessage() );
			return "{}";
		}
	}
	
	
	protected void prepLayout( int alignment )
	{
		Log.d( TAG, "InMobiPluginBase prepLayout method called" );
		// The layout is created once and reused; on later calls it is detached from its parent,
		// which must be a FrameLayout for the cast, before being added again.
		if( _layout == null )
			_layout = new LinearLayout( getActivity() );
		else
		{
			FrameLayout parentView = (FrameLayout)_layout.getParent();
			if( parentView != null )
				parentView.removeView( _layout );
		}

		// Alignment 0 to 6 runs from top-left through centre to bottom-right; any other value
		// leaves gravity 0.
		int gravityValue = 0;
		switch( alignment )
		{
		case 0:
			gravityValue = Gravity.TOP | Gravity.LEFT;
			break;
		case 1:
			gravityValue = Gravity.TOP | Gravity.CENTER;
			break;
		case 2:
			gravityValue = Gravity.TOP | Gravity.RIGHT;
			break;
		case 3:
			gravityValue = Gravity.CENTER;
			break;
		case 4:
			gravityValue = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 5:
			gravityValue = Gravity.BOTTOM | Gravity.CENTER;
			break;
		case 6:
			gravityValue = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		}

		_layout.setGravity( gravityValue );
	}
}
