package com.ixsafen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridges GCM registration, upstream sends and notification delivery to Unity. Results arrive as
 * Unity messages, not return values.
 */
public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase
{
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";
	
	private GoogleCloudMessaging _gcmInstance;
	
	private SharedPreferences _prefs;
	
	private String _registrationId;
	private String _gcmSenderId;
	
	/**
	 * Static and shared by every instance. The activity lifecycle hooks below keep it current.
	 */
	private static boolean _isAppInForeground;
	
	// for creating growing message ids when sending
	private AtomicInteger _messageIdMaker = new AtomicInteger();
	
	// if the app was started from a push notification and is already running we need to keep track of the latest intent
	private Intent _lastIntent;


	/**
	 * Registration blocks on the network, so it runs in the background. It returns null on success
	 * or the exception message on failure.
	 */
	private class CloudRegistrationTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			try
			{
				// register, and get the regId
				_registrationId = gcmInstance().register( _gcmSenderId );
					
				// persist the regID - no need to register again
				SharedPreferences.Editor prefsEdit = prefsInstance().edit();
				prefsEdit.putString( PROPERTY_REG_ID, _registrationId );
				// The sender ID is stored with the registration ID so CloudSendMessageTask can
				// tell whether registration happened.
				prefsEdit.putString( PROPERTY_GCM_SENDER_ID, _gcmSenderId );
				prefsEdit.commit();
			}
			catch( Exception ex )
			{
				return ex.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			// if the return value is not null it is the error so send it back
			if( errorMessage == null )
				UnitySendMessage( "registrationSucceeded", _registrationId );
			else
				UnitySendMessage( "registrationFailed", errorMessage );
		}
	}
	
	
	private class CloudSendMessageTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground( String... params )
		{
			// Reads the sender ID from preferences rather than the field, so sending works after a
			// restart without calling register.
			final String gcmSenderId = prefsInstance().getString( PROPERTY_GCM_SENDER_ID, null );
			if( gcmSenderId == null )
			{
				Log.i( "Prime31", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error." );
				return "not registered";
			}
			
			try
			{
				Bundle bundle = new Bundle();
				
				// these are just some sample data that will be sent along with the actual push data
				bundle.putString( "title", "Test Message Title" );
				bundle.putString( "subtitle", "Test Message Subtitle" );
				bundle.putString( "tickerText", "Ticker Text Test String" );
				bundle.putString( "message", params[0] );
				
				// Yields "1", "2", … per plugin instance, since the counter starts at 0.
				String messageId = Integer.toString( _messageIdMaker.incrementAndGet() );
				
				Log.i( "Prime31", "sending test to: " + gcmSenderId + "@gcm.googleapis.com with data: " + bundle.toString() );
				gcmInstance().send( gcmSenderId + "@gcm.googleapis.com", messageId, bundle );
				return "1";
			}
			catch( Exception e )
			{
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute( String didSendIfThisIsOne )
		{
			// a return value of "1" means the message was sent, anything else is the error
			if( didSendIfThisIsOne == "1" )
				Log.i( "Prime31", "Message successfully sent" );
			else
				Log.i( "Prime31", "Message failed to send with error: " + didSendIfThisIsOne );
		}
	}
	
	
	private class CloudUnregistrationTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			try
			{
				gcmInstance().unregister();
				
				SharedPreferences.Editor prefsEdit = prefsInstance().edit();
				// Removing both keys makes the next register go to the network and makes sends
				// abort.
				prefsEdit.remove( PROPERTY_REG_ID );
				prefsEdit.remove( PROPERTY_GCM_SENDER_ID );
				prefsEdit.commit();
				
				// wipe our registration id
				_registrationId = null;
			}
			catch( Exception ex )
			{
				return ex.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			// if the return value is not null it is the error so send it back
			if( errorMessage == null )
				UnitySendMessage( "unregistrationSucceeded", "" );
			else
				UnitySendMessage( "unregistrationFailed", errorMessage );
		}
	}
	
	
	public static void onStart()
	{
		// Foreground is true after start or resume and false after pause or stop, whichever order
		// they arrive in.
		_isAppInForeground = true;
	}
	
	
	public static void onResume()
	{
		_isAppInForeground = true;
	}
	
	
	public static void onStop()
	{
		_isAppInForeground = false;
	}
	
	
	public static void onPause()
	{
		_isAppInForeground = false;
	}
	
	
	public static void onNewIntent( Intent intent )
	{
		Log.i( "Prime31", "got new intent: " + intent );
		// Kept so checkForNotifications reads the intent that resumed the app, not the original
		// launch intent.
		instance()._lastIntent = intent;
	}
	
	
	private GoogleCloudMessaging gcmInstance()
	{
		if( _gcmInstance == null )
			_gcmInstance = GoogleCloudMessaging.getInstance( getActivity() );
		return _gcmInstance;
	}
	
	
	private SharedPreferences prefsInstance()
	{
		if( _prefs == null )
			_prefs = getActivity().getSharedPreferences( GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
		return _prefs;
	}
	
	
	/**
	 * sends the notification data to Unity if the app is in the foreground. Returns true if it was sent.
	 */
	public boolean receivedNotification( String data )
	{
		// if the Activity is still alive we are running
		if( isActivityAlive() && _isAppInForeground )
		{
			Log.i( "Prime31", "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", data );
			return true;
		}
		
		return false;
	}
	
	
	public void checkForNotifications()
	{
		// check the last intent first since all we would get from the Activity is the boot one
		Bundle bundle = ( _lastIntent != null ) ? _lastIntent.getExtras() : getActivity().getIntent().getExtras();
		
		// Only extras carrying "notificationData" are forwarded. receivedNotification still drops
		// them unless the app is in the foreground.
		if( bundle != null && bundle.containsKey( "notificationData" ) )
			receivedNotification( bundle.getString( "notificationData" ) );
	}
	
	
	public void register( String gcmSenderId )
	{
		_gcmSenderId = gcmSenderId;
		
		// check the preferences to see if we have a valid reg id, dude
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		// A stored ID is reported for any sender ID passed in; only unRegister clears it.
		if( _registrationId != null )
		{
			UnitySendMessage( "registrationSucceeded", _registrationId );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressWarnings( "unchecked" )
			public void run()
			{
				new CloudRegistrationTask().execute( null, null, null );
			}
		});
	}
	
	
	public void unRegister()
	{
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		
		if( _registrationId == null )
		{
			UnitySendMessage( "unregistrationFailed", "Device was not registered so it cannot be unregistered." );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressWarnings( "unchecked" )
			public void run()
			{
				new CloudUnregistrationTask().execute( null, null, null );
			}
		});
	}
	
	
	public void sendTestMessage( final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressWarnings( "unchecked" )
			public void run()
			{
				// The message becomes params[0] of the task.
				new CloudSendMessageTask().execute( message, null, null );
			}
		});
	}
	
	
	/**
	 * clears all notifications in the notification area of the device
	 */
	public void cancelAll()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
				notificationManager.cancelAll();
			}
		});
	}
	
	
	/**
	 * sets the alternate key for the specified key
	 * @param key
	 * @param alternateKey
	 */
	public void setPushNotificationAlternateKey( String key, String alternateKey )
	{
		// Each call builds a new PushPrefs. The setter commits immediately, so the receiver sees
		// the value on the next push.
		PushPrefs pp = new PushPrefs( getActivity() );
		pp.setNotificationAlternateKey( key, alternateKey );
	}
	
	
	/**
	 * sets the default value for the specified key
	 * @param key
	 * @param value
	 */
	public void setPushNotificationDefaultValueForKey( String key, String value )
	{
		PushPrefs pp = new PushPrefs( getActivity() );
		pp.setDefaultValueForNotificationKey( key, value );
	}
	
}
