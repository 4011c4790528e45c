/*
 * Bridges calls from a Unity host to the static analytics API in com.kontagent.Kontagent, and most
 * methods forward their arguments unchanged. Callers share one lazily created instance. The
 * constructor finds the player's current activity and an optional unit-tests driver by reflection,
 * so neither is needed at compile time. startSession turns int flags and empty strings into the
 * library's booleans and nulls, and in test builds it installs the driver as session listener.
 * runUnitTests and terminateUnitTests do nothing until startSession has obtained that driver.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.kontagent.Kontagent;
import com.kontagent.KontagentLog;
import com.kontagent.session.ISession;
import com.kontagent.session.Session;
import com.kontagent.unity.IUnitTestsDriver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class KontagentPlugin
{
	private static KontagentPlugin _instance = null;
	public Activity _activity;//fallback when UnityPlayer.currentActivity is not available
	private Class<?> _unityPlayerClass;//used to get the current activity without a hard dependency
	private Field _unityPlayerActivityField;//used to get the current activity without a hard dependency
	private Class<?> unityTestDriverClass;// will point to com.kontagent.unity.KontagentUnityUnitTestsDriver when available
	private IUnitTestsDriver unityTestDriverClassInstance;
	
	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static KontagentPlugin instance()
	{
		if( _instance == null )
			_instance = new KontagentPlugin();
		
		return _instance;
	}
	
	
	/**
	 * Each lookup failure is only logged and leaves its fields null, so getActivity then falls
	 * back to _activity and the test hooks stay inactive.
	 */
	public KontagentPlugin()
	{
		try
		{
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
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
		
		try 
		{
			// When this class is present, isUnitTestsBuild reports 1 and startSession tries to
			// obtain the driver instance.
			unityTestDriverClass = Class.forName( "com.kontagent.unity.KontagentUnityUnitTestsDriver" );
		} 
		catch (ClassNotFoundException e) 
		{
			// the unit tests driver is optional
		}
		
	}
	
	
	/**
	 * The activity comes from the player's static field when that field was found; if it wasn't,
	 * or if reading it throws, _activity is returned, which stays null unless a caller assigned
	 * it.
	 */
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try 
			{
				// The field is static, so the object passed to get is ignored.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}

	
	public void enableDebug( boolean enableDebug )
	{
		if( enableDebug )
			Kontagent.enableDebug();
		else
			Kontagent.disableDebug();
	}
	
	
	public ISession createSession( String apiKey, String senderId, boolean isTestMode, boolean doSendApa, String fbAppId )
	{
		// isTestMode true selects "test" and false selects "production".
		return Kontagent.createSession( getActivity(), apiKey, senderId, isTestMode ? "test" : "production", doSendApa, fbAppId );
	}
	
	
	/**
	 * An int flag counts as true only when it equals 1, so 0 or 2 both mean false. The string
	 * arguments other than customId must be non-null because equals is called on them, and an
	 * empty string is passed on as null.
	 */
	public void startSession( String apiKey, int enableTestMode, String senderId, int shouldSendAPA, String apiKeyForTimezone, String apiKeyTimezoneOffset, String customId, String fbAppId )
	{
		String mode = ( enableTestMode == 1 ) ? "test" : "production";
		
		// Test mode also turns on debug logging, and this method never turns it off again.
		if( enableTestMode == 1)
	            Kontagent.enableDebug();
		
		Kontagent.startSession( apiKey, getActivity(), mode, senderId.equals("") ? null : senderId, ( shouldSendAPA == 1 ), apiKeyForTimezone.equals("") ? null : apiKeyForTimezone, apiKeyTimezoneOffset.equals("") ? null : apiKeyTimezoneOffset, customId, fbAppId.equals("") ? null : fbAppId );
	    if(null != unityTestDriverClass)
		{
			// Try to set the unit tests driver instance as the Kontagent session listener
			try
			{
			  	Method getInstanceMethod = unityTestDriverClass.getMethod( "getInstance", ( Class<?>[] )null ); // The cast tells the compiler which overload to use; the method has no parameters.
			  	// The target is null because getInstance is static.
			  	unityTestDriverClassInstance = (IUnitTestsDriver)getInstanceMethod.invoke( null, ( Object[] )null ); 
			  	// The cast to Session requires the running session to be that concrete class,
			  	// otherwise the catch below handles it.
			  	if( null != unityTestDriverClassInstance )
			  	{
					( (Session)Kontagent.getInstance().getSession() ).setSessionListener( unityTestDriverClassInstance );
				}
			}
			catch(Exception ex)
			{
				// The session has already started by this point, so a failure here only affects
				// the test listener.
				Log.e( "Prime31", "Failed to start session: " + ex.getMessage(), ex );
			}
			
  		}
	}
	
	
	public void stopSession()
	{
		Kontagent.stopSession();
	}
	
	
	public void applicationAdded( Map<String,String> optionalParams )
	{
		Kontagent.applicationAdded( optionalParams );
	}
	
	
	public void sendDeviceInformation( Map<String,String> optionalParams )
	{
		Kontagent.sendDeviceInformation( optionalParams );
	}
	
	
	public void customEvent( String event, Map<String,String> optionalParams )
	{
		Kontagent.customEvent( event, optionalParams );
	}
	
	
	public void revenueTracking( int value, Map<String,String> optionalParams )
	{
		Kontagent.revenueTracking( value, optionalParams );
	}
	
	
	public String getSenderId( String apiKey )
	{
		return Kontagent.getSenderId( apiKey );
	}
	
	
	public void undirectedCommunicationClick( int applicationInstalled, String type, Map<String,String> optionalParams )
	{
		// The value 1 means the application is installed, and any other value means it is not.
		Kontagent.undirectedCommunicationClick( applicationInstalled == 1, type, optionalParams );
	}
	
	
	public String libraryVersion()
	{
		return Kontagent.libraryVersion();
	}
	
	
	public String defaultApiKey()
	{
		return "YOUR_KONTAGENT_API_KEY";
	}
	
	
	public void startHeartbeatTimer()
	{	
		Kontagent.startHeartbeatTimer();
	}
	
	
	public void stopHeartbeatTimer()
	{
		Kontagent.stopHeartbeatTimer();
	}
	
	
	public void changeMaxQueueSizeForSessionApiKey( int newQueueSize, String apiKey )
	{
		Kontagent.changeMaxQueueSizeForSessionApiKey( newQueueSize, apiKey );
	}
	
	
	public int currentMaxQueueSizeForSessionApiKey( String apiKey )
	{
		return Kontagent.currentMaxQueueSizeForSessionApiKey( apiKey );
	}
	
	
	public int isUnitTestsBuild()
	{
		// The result is an int rather than a boolean, 1 for a test build and 0 otherwise, like the
		// int flags this class accepts.
		return ( ( null != unityTestDriverClass) ? 1 : 0 );
	}
	
	
	public void setSecureHttpConnectionEnabled( boolean isEnabled )
	{
		Kontagent.setSecureHttpConnectionEnabled( isEnabled );
	}


	public boolean isSecureHttpConnectionEnabled ()
	{
		return Kontagent.isSecureHttpConnectionEnabled();
	}

	public void runUnitTests()
	{
		// The driver instance is set only by startSession, so calling this before a session has
		// started does nothing.
		if( ( null != unityTestDriverClass ) && ( null != unityTestDriverClassInstance ) )
		{
			unityTestDriverClassInstance.setActivity( getActivity() ).
				setApiKey( defaultApiKey() ).
				run();
		}
	}
	
	
	public void terminateUnitTests()
	{
		if( null != unityTestDriverClassInstance )
		{
			KontagentLog.d( "KontagentPlugin: terminateUnitTests() invoked" );
			// Ends the test run by finishing the current activity.
			getActivity().finish();
		}
	}

}
