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
 * Unity bridge for Google Cloud Messaging registration, unregistration and notification delivery.
 */
public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase {

	// Keys for the message bundle and shared preferences
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";

	private GoogleCloudMessaging _gcmInstance;
	/**
	 * Static, so the lifecycle hooks can set it without an instance. It is true after
	 * onStart/onResume and false after onPause/onStop.
	 */
	private static boolean _isAppInForeground;

	private SharedPreferences _prefs;
	private String _registrationId;
	private String _gcmSenderId;

	private AtomicInteger _messageIdMaker = new AtomicInteger();

	// here so we can take a look at the intent for notifications when the activity is already running
	private Intent _lastIntent;

	static public void onStart() {
		_isAppInForeground = true;
	}

	static public void onResume() {
		_isAppInForeground = true;
	}

	static public void onStop() {
		_isAppInForeground = false;
	}

	static public void onPause() {
		_isAppInForeground = false;
	}

	static public void onNewIntent( Intent intent ) {
		Log.i( "Prime31", "got new intent: " + intent );
		// Stored so checkForNotifications reads the intent that reopened an already running
		// activity, not the one it was first started with.
		instance()._lastIntent = intent;
	}


	/**
	 * lazy creates the gcmInstance
	 */
	private GoogleCloudMessaging gcmInstance() {
		if( _gcmInstance == null ) {
			_gcmInstance = GoogleCloudMessaging.getInstance( getActivity() );
		}

		return _gcmInstance;
	}


	/**
	 * lazy creates the _prefs instance
	 */
	private SharedPreferences prefsInstance() {
		if( _prefs == null ) {
			// One private preferences file, named after this class, holds the registration id and
			// sender id.
			_prefs = getActivity().getSharedPreferences( GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
		}

		return _prefs;
	}


	/**
	 * called by the BroadcastReceiver whenever a GCM notification is received. This method will deliver the notification
	 * to Unity only if the activity is alive and the app is in the foreground.
	 * @return true if the notification was sent to Unity
	 */
	public boolean receivedNotification( String jsonPayload ) {
		// if the app is not in the foreground the caller posts the notification itself.
		// if the app IS in the foreground we will simply send it right to Unity and be done.
		if( isActivityAlive() && _isAppInForeground ) {
			Log.i( "Prime31", "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", jsonPayload );

			return true;
		}

		return false;
	}


	/**
	 * if the app was opened from a notification this method will send the JSON data stored in that notification
	 * over to Unity
	 */
	public void checkForNotifications() {
		// use the most recent intent if we got one, otherwise the one the activity was started with
		Intent intent;

		// _lastIntent takes precedence, and each call re-sends the payload of whichever intent is
		// chosen.
		if( _lastIntent != null )
			intent = _lastIntent;
		else
			intent = getActivity().getIntent();

		Bundle data = intent.getExtras();

		if( data != null && data.containsKey( "notificationData" ) ) {
			String jsonPayload = data.getString( "notificationData" );
			// Reaches Unity only if the foreground check in receivedNotification passes at this
			// moment.
			receivedNotification( jsonPayload );
		}
	}


	/**
	 * registers the current bundle ID with Google Cloud messaging using the senderId parameter. If a previous regId can be found
	 * in the shared preferences registrationSucceeded will be called immediately in Unity with the current regId. If there is no
	 * regId found and the registration succeeds the new registration_id will be sent back in a registrationSucceeded parameter.
	 * Otherwise, a registrationFailed call will be sent with the error String.
	 */
	public void register( String senderId ) {
		_gcmSenderId = senderId;

		// check if we have a previous regId. if so we are done and just send it to Unity in the result
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		// A stored id is returned without contacting GCM, and the senderId argument is not
		// compared with the stored one.
		if( _registrationId != null ) {
			UnitySendMessage( "registrationSucceeded", _registrationId );
		} else {
			// The AsyncTask is created and started on the UI thread. The blocking register call
			// runs in doInBackground.
			runSafelyOnUiThread( new Runnable() {
				@Override
				public void run() {
					new CloudRegistrationTask().execute( null, null, null );
				}
			} );
		}
	}


	public void unRegister() {
		// check if we have a previous regId. if not there is nothing to do.
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		if( _registrationId == null ) {
			UnitySendMessage( "unregistrationFailed", "Device was not registered so it cannot be unregistered." );
		} else {
			runSafelyOnUiThread( new Runnable() {
				@Override
				public void run() {
					new CloudUnregistrationTask().execute( null, null, null );
				}
			} );
		}
	}


	public void sendTestMessage( final String message ) {
		runSafelyOnUiThread( new Runnable() {
			@Override
			public void run() {
				new CloudSendMessageTask().execute( message, null, null );
			}
		} );
	}


	public void cancelAll() {
		runSafelyOnUiThread( new Runnable() {
			@Override
			public void run() {
				NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
				notificationManager.cancelAll();
			}
		} );
	}


	private class CloudRegistrationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground( Void... params ) {
			try {
				// This is a blocking network call. Preferences are written only when it succeeds,
				// and commit writes them synchronously.
				_registrationId = gcmInstance().register( _gcmSenderId );

				SharedPreferences.Editor editor = prefsInstance().edit();
				editor.putString( PROPERTY_REG_ID, _registrationId );
				editor.putString( PROPERTY_GCM_SENDER_ID, _gcmSenderId );
				editor.commit();
			} catch( Exception ex ) {
				// A non-null return means failure. onPostExecute runs on the UI thread and reports
				// it to Unity.
				return ex.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute( final String errorMessage ) {
			if( errorMessage == null )
				UnitySendMessage( "registrationSucceeded", _registrationId );
			else
				UnitySendMessage( "registrationFailed", errorMessage );
		}

	}


	private class CloudUnregistrationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground( Void... params ) {
			try {
				gcmInstance().unregister();

				SharedPreferences.Editor editor = prefsInstance().edit();
				editor.remove( PROPERTY_REG_ID );
				editor.remove( PROPERTY_GCM_SENDER_ID );
				editor.commit();

				// Cleared only after the unregister call and the preference removal both succeed.
				_registrationId = null;
			} catch( Exception ex ) {
				return ex.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute( final String errorMessage ) {
			// there is no regId to send back in the unregistration
			if( errorMessage == null )
				UnitySendMessage( "unregistrationSucceeded", "" );
			else
				UnitySendMessage( "unregistrationFailed", errorMessage );
		}

	}


	private class CloudSendMessageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground( String... params ) {
			// The sender id exists in preferences only after a successful registration and is
			// removed on unregistration.
			String gcmSenderId = prefsInstance().getString( PROPERTY_GCM_SENDER_ID, null );
			if( gcmSenderId == null ) {
				Log.i( "Prime31", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error." );
				return "not registered";
			}

			try {
				Bundle data = new Bundle();
				data.putString( "title", "Test Message Title" );
				data.putString( "subtitle", "Test Message Subtitle" );
				data.putString( "tickerText", "Ticker Text Test String" );
				data.putString( GoogleCloudMessagingPlugin.EXTRA_MESSAGE, params[0] );

				// Message ids start at 1 and increase per plugin instance. AtomicInteger keeps
				// them distinct across tasks.
				String messageId = Integer.toString( _messageIdMaker.incrementAndGet() );
				Log.i( "Prime31", "sending test to: " + gcmSenderId + "@gcm.googleapis.com with data: " + data.toString() );
				gcmInstance().send( gcmSenderId + "@gcm.googleapis.com", messageId, data );

				// "1" marks success. Any other return value is error text or "not registered".
				return "1";
			} catch( Exception e ) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute( final String didSendIfThisIsOne ) {
			if( didSendIfThisIsOne == "1" )
				Log.i( "Prime31", "Message successfully sent" );
			else
				Log.i( "Prime31", "Message failed to send with error: " + didSendIfThisIsOne );
		}

	}

}
