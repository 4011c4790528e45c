/*
 * Connects a host app to a shared P31AudioRecorder so it can start, pause, resume and stop a
 * recording saved under external storage, and reports the outcomes as string messages to the
 * AudioRecorderAndroidManager object. The constructor looks up Unity's player class by reflection
 * once. When it is found, messages are delivered through UnitySendMessage; otherwise they are only
 * logged. Call startRecording before the other recorder methods; they return without acting when
 * no recorder is in the state they need.
 */
package com.ixsafen;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioRecorderPlugin
{
	/**
	 * Fallback activity for getActivity, used when the Unity field was not found or reading it
	 * fails; outside Unity the caller must set it.
	 */
	public Activity _activity;
	
	private String _filename;
	private P31AudioRecorder _extRecorder;
	/**
	 * Created lazily by instance(); the public constructor can still make separate instances that
	 * share nothing but this field.
	 */
	private static AudioRecorderPlugin _instance;
	private Class _unityPlayerClass = null;
	private Field _unityPlayerActivityField = null;
	private Method _unitySendMessageMethod = null;
	
	
	// returns the shared instance, creating it on first use
	public static AudioRecorderPlugin instance()
	{
		if( _instance == null )
			_instance = new AudioRecorderPlugin();
		return _instance;
	}
	
	
	public AudioRecorderPlugin()
	{
		// see if we are running inside of Unity. If so, we will try to find the currentActivity instance and
		// the UnitySendMessage method. If we aren't running inside of Unity, we will still initialize but the
		// values will be null. We will take that to mean that we aren't running with in Unity.
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			// getField only finds public fields, so a non-public currentActivity ends in the
			// NoSuchFieldException branch and leaves the later lookup unset.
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
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}
	
	
	private Activity getActivity()
	{
		// _activity is used as the fallback if we are not running in Unity
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the object passed to get is ignored.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	private void UnitySendMessage( String gameObject, String method, String message )
	{
		// if _unitySendMessageMethod is null, we aren't running within Unity so just print to the console
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The receiver is null because UnitySendMessage is a static method.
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
		{
			Log.i( "Prime31", "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
		}
	}
	
	
	public void startRecording( String filename )
	{
		try
		{
			_extRecorder = P31AudioRecorder.getInstance();
		
			// Configuration is only attempted from INITIALIZING; any other state, such as one left
			// by an earlier call, is reported as a failure with the recorder's lastError.
			if( _extRecorder.getState() != P31AudioRecorder.State.INITIALIZING )
			{
				UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
				return;
			}
		
			// For example, "clip.wav" becomes the external storage root path plus "/clip.wav"; the
			// full path is kept so stopRecording can send it on success.
			_filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
			_extRecorder.setOutputFile( _filename );
			_extRecorder.prepare();
			
			// prepare and start report failure by moving to ERROR rather than by throwing, so the
			// state is checked after each call.
			if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
			{
				UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
				return;
			}
			else
			{
				_extRecorder.start();
				
				if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
				{
					UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
					return;
				}
			}
		}
		catch( Exception e )
		{
			UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", e.getMessage() );
		}
	}
	
	
	public void stopRecording()
	{
        try
		{
			// Only an active recording is stopped; a paused one returns here untouched.
			if( _extRecorder == null || _extRecorder.getState() != P31AudioRecorder.State.RECORDING )
				return;
			
			_extRecorder.stop();
			
			if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
				UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFailed", _extRecorder.lastError );
			else
				UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFinished", _filename );
			// Released and cleared after either outcome, so the next startRecording fetches the
			// recorder again.
			_extRecorder.release();
			_extRecorder = null;
		}
		catch( Exception e )
		{
			UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFailed", e.getMessage() );
		}
	}
	
	
	public void pause()
	{
		try
		{
			if( _extRecorder == null || _extRecorder.getState() != P31AudioRecorder.State.RECORDING )
				return;
			
			// pause(true) pauses; unPause resumes the same recorder with pause(false).
			_extRecorder.pause(true);
		}
		catch( Exception e )
		{
		}
	}
	
	
	public void unPause()
	{
		try
		{
			if( _extRecorder == null || _extRecorder.getState() != P31AudioRecorder.State.PAUSED )
				return;
			
			_extRecorder.pause(false);
		}
		catch( Exception e )
		{
		}
	}
	
	
	public int getMaxAmplitude()
	{
		try
		{
			// Returns 0 when there is nothing to measure, including while paused, and -1 when the
			// recorder throws.
			if( _extRecorder == null || _extRecorder.getState() != P31AudioRecorder.State.RECORDING )
				return 0;
			
			return _extRecorder.getMaxAmplitude();
		}
		catch( Exception e )
		{
			return -1;
		}
	}
	
}
