/*
 * Bridges the plugin to Unity without compile-time Unity classes. The constructor looks up
 * UnityPlayer, its static currentActivity field and its static UnitySendMessage method by
 * reflection, once per instance. Later calls use those handles to fetch the current activity, send
 * string messages to a Unity object, or run a task on that activity's UI thread. When a lookup
 * fails, the handles stay null. getActivity then returns null and messages are only logged.
 * instance() lazily creates the single FacebookPlugin, which runs this constructor.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds UnityPlayer by reflection so it runs without the Unity classes.
 */
public class FacebookPluginBase
{
	protected static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "FacebookManager";

	/**
	 * Created on the first instance() call and returned unchanged by every later call.
	 */
	private static FacebookPlugin _instance;
	/**
	 * These stay null when the constructor's lookup fails: getActivity checks the field and
	 * UnitySendMessage checks the method before use.
	 */
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;


	public static FacebookPlugin instance()
	{
		if( _instance == null )
			_instance = new FacebookPlugin();

		return _instance;
	}


	public FacebookPluginBase()
	{
		try
		{
			// The lookups run in order, so the first failure skips the rest. A missing class
			// leaves all three null, while a missing method leaves the class and field set.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( Exception e )
		{
			Log.i( TAG, "could not find UnityPlayer: " + e.getMessage() );
		}
	}


	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The field is static, so Field.get ignores its argument. A value that is not an
				// Activity throws ClassCastException, which is caught below and yields null.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		return null;
	}


	/**
	 * UnitySendMessage wrappers so exceptions are caught; the two-argument form goes to the manager
	 * object.
	 */
	protected void UnitySendMessage( String name, String value )
	{
		// Null becomes an empty string so Unity always receives a string.
		UnitySendMessage( MANAGER_NAME, name, value == null ? "" : value );
	}


	protected void UnitySendMessage( String gameObject, String method, String message )
	{
		// Without Unity the call is logged and returns, so callers still complete normally.
		if( _unitySendMessageMethod == null )
		{
			Log.i( TAG, "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
			return;
		}
		try
		{
			// The target is null because UnitySendMessage is static.
			_unitySendMessageMethod.invoke( null, gameObject, method, message );
		}
		catch( Exception e )
		{
			Log.i( TAG, "could not call UnitySendMessage: " + e.getMessage() );
		}
	}


	/**
	 * Notes that the plugin is used by the given app. The code names no place to report to, so
	 * nothing is sent; it is only logged.
	 */
	protected void publishPluginUsage( String appId )
	{
		Log.i( TAG, "plugin used by Facebook app " + appId );
	}


	protected void runSafelyOnUiThread( final Runnable task )
	{
		// runOnUiThread runs the wrapper at once when already on the UI thread and otherwise posts
		// it. Exceptions from the task are logged there and never reach the caller.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
}
