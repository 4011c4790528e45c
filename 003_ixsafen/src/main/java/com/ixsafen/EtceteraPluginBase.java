/*
 * Holds the shared EtceteraPlugin singleton and reflection handles to UnityPlayer's static
 * currentActivity field and UnitySendMessage method, looked up once in the constructor.
 * getActivity, UnitySendMessage, isActivityAlive and runSafelyOnUiThread all go through those
 * handles. When a lookup fails its handle stays null, so getActivity returns null and messages are
 * only logged.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds UnityPlayer by reflection so it runs without the Unity classes.
 */
public class EtceteraPluginBase
{
	protected static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "EtceteraAndroidManager";

	/**
	 * Created on the first instance() call and shared after that by every caller.
	 */
	private static EtceteraPlugin _instance;
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;


	public static EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();

		return _instance;
	}


	/**
	 * The three lookups run in order and stop at the first failure. If the class loads but
	 * UnitySendMessage is missing, getActivity still works while messages are only logged.
	 */
	public EtceteraPluginBase()
	{
		try
		{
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
				// currentActivity is static, so the object passed to get is ignored; the result is
				// null when no activity has been set.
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
	 * UnitySendMessage wrapper so exceptions are caught: every message goes to the manager object,
	 * and null becomes an empty string so Unity always receives a string.
	 */
	protected void UnitySendMessage( String name, String value )
	{
		if( value == null )
			value = "";

		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The target is null because UnitySendMessage is static. The first argument names
				// the game object that receives every message.
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, name, value );
			}
			catch( Exception e )
			{
				Log.i( TAG, "could not call UnitySendMessage: " + e.getMessage() );
			}
		}
		else
		{
			// Without the Unity classes the message is written to the log, so callers still run.
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + name + ", " + value );
		}
	}
	/**
	 * True when there is a live, unfinished activity; false when no Unity activity exists, as in a
	 * process started for a broadcast.
	 */
	protected boolean isActivityAlive()
	{
		Activity activity = getActivity();
		return activity != null && !activity.isFinishing();
	}


	/**
	 * Posts the task to the current activity's UI thread. An Exception thrown by the task is
	 * logged instead of propagating, and getActivity must not return null when this is called.
	 */
	protected void runSafelyOnUiThread( final Runnable task )
	{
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
