/*
 * Handles incoming cloud-messaging broadcasts. onReceive drops messages with no type, send errors
 * and deleted-message notices, turns the remaining message extras into a JSON string, and offers
 * that string to GoogleCloudMessagingPlugin.receivedNotification. When the plugin declines because
 * the app is not in the foreground, sendNotification builds a system notification from the same
 * extras, reading title, subtitle, icons, group, ticker and sound/vibrate/lights switches by key.
 * It attaches the JSON so the launch activity gets it back. Exceptions while building the
 * notification are caught and logged in onReceive, so a bad payload drops the notification instead
 * of crashing the receiver.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Receives GCM broadcasts and either hands the payload to Unity or posts a notification.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	final static String TAG = "Prime31-GCMReceiver";

	/**
	 * Serves as both the PendingIntent request code and the notification id. A payload
	 * "notificationId" overwrites it, so two messages with the same id replace each other's
	 * notification and pending intent. Messages without one reuse whatever value the field already
	 * holds, starting at 101.
	 */
	private int _notificationIdAndRequestCode = 101;

	// Constants for Intent actions
	private static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * Payload keys read by sendNotification; their values are read with getString, so they must
	 * arrive as strings.
	 */
	private final String NOTIFICATION_ID_KEY = "notificationId";
	private final String GROUP_ID_KEY = "groupKey";
	private final String VIBRATE_KEY = "vibrate";
	private final String SOUND_KEY = "sound";
	private final String LIGHTS_KEY = "lights";

	/**
	 * creates a JSON string from a bundle
	 */
	private String jsonize(Bundle data) {
		String payload;

		try {
			// Every extra is copied as-is, so extras {title:"Hi", sound:"0"} become
			// {"title":"Hi","sound":"0"}. Any failure, including a null bundle, yields "{}", so
			// callers always get a JSON string.
			Map<String, Object> map = new HashMap<String, Object>();
			Set<String> keys = data.keySet();
			for(String key : keys) {
				map.put( key, data.get( key ) );
			}

			JSONObject jsonObject = new JSONObject( map );
			payload = jsonObject.toString();
		} catch( Exception e ) {
			payload = "{}";
			Log.i( TAG, "Error creating JSON" + e.getMessage() );
		}

		return payload;
	}

	/**
	 * Returns defaultValue when the key is absent or its value is not a String, since getString
	 * then gives null. A string that is not a number throws NumberFormatException, which leaves
	 * sendNotification and is logged by onReceive, so no notification is posted.
	 */
	private int getInt( Bundle data, String key, int defaultValue ) {
		if( !data.containsKey( key ) ) {
			return defaultValue;
		}

		String val = data.getString( key );
		if( val == null ) {
			return defaultValue;
		}

		return Integer.parseInt( val );
	}

	@Override
	public void onReceive( Context context, Intent intent ) {

		// check for regId
		try {
			// Wrapped in try because getExtras can return null; the id found here is only logged,
			// never stored.
			String regId = intent.getExtras().getString( "registration_id" );
			if( regId != null && !regId.equals( "" ) ) {
				Log.i( TAG, "FOUND REGISTRATION ID: " + regId );
			}
		} catch( Exception e ) {}

		if( C2DM_RECEIVE.equals( intent.getAction() ) ) {
			Log.i( TAG, "got action: " + C2DM_RECEIVE );
		} else if( C2DM_REGISTRATION.equals( intent.getAction() ) ) {
			Log.i( TAG, "got action: " + C2DM_REGISTRATION );
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );

		Bundle msgData = intent.getExtras();
		String msgType = gcm.getMessageType( intent );

		Log.i( TAG, "recieved broadcast. message type from bundle is " + msgType );

		// if we dont get a message type we dont want it
		if( msgType == null ) {
			Log.i( TAG, "received a null message type so we arent interested. aborting" );
			return;
		}
		// Send errors and deleted-message notices carry no user payload, so handling ends here;
		// every other non-null type goes on to delivery.
		if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( msgType ) ) {
			Log.i( TAG, "received a send error so aborting" );
			return;
		}
		if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( msgType ) ) {
			Log.i( TAG, "received a message deleted so aborting" );
			return;
		}

		Log.i( TAG, "received a proper push notification." );
		String jsonPayload = jsonize( msgData );

		// will return true if our app is running and in the foreground. if so the notification will be sent to Unity to deal with
		if( GoogleCloudMessagingPlugin.instance().receivedNotification( jsonPayload ) ) {
			Log.i( TAG, "got notification while running. sending to Unity" );
		} else { // if our app wasnt running or is in the background we post it now
			Log.i( TAG, "got notification while we are NOT running so posting now" );
			try {
				// The JSON built above travels with the notification so that a tap can hand the
				// same payload back to the app.
				sendNotification( context, msgData, jsonPayload );
			} catch( Exception e ) {
				Log.i( TAG, "Exception creating and sending notification: " + e );
			}
		}
	}


	@SuppressLint( "NewApi" )
	private void sendNotification( Context context, Bundle msgData, String jsonPayload ) {
		// setup our request code so the user can cancel any individual message
		if( msgData.containsKey( NOTIFICATION_ID_KEY ) ) {
			// A non-numeric notificationId throws here, before anything is posted.
			_notificationIdAndRequestCode = Integer.parseInt( msgData.getString( NOTIFICATION_ID_KEY ) );
			Log.i( TAG, "found a custom notificationId to use for the notification: " + String.valueOf( _notificationIdAndRequestCode ) );
		}

		// Resolves the app's launch activity so a tap opens it with the JSON in the
		// "notificationData" extra, which the plugin's checkForNotifications reads back. This
		// throws if the package has no launch intent.
		String mainActivity = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent().getClassName();
		ComponentName cn = new ComponentName( context.getPackageName(), mainActivity );
		Intent notificationIntent = new Intent().setComponent( cn );

		notificationIntent.putExtra( "notificationData", jsonPayload );

		// FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code, so
		// the tap delivers this message's payload rather than a stale one.
		PendingIntent pendingIntent = PendingIntent.getActivity( context, _notificationIdAndRequestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );
		NotificationManager noteManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

		NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder( context );

		noteBuilder.setContentIntent( pendingIntent );
		noteBuilder.setAutoCancel( true );
		// The app icon is set first because a notification needs a small icon; a valid "smallIcon"
		// name below replaces it.
		noteBuilder.setSmallIcon( context.getApplicationInfo().icon );

		if( msgData.containsKey( GROUP_ID_KEY ) ) {
			noteBuilder.setGroup( msgData.getString( GROUP_ID_KEY ) );
			Log.i( TAG, "found a custom groupKey for the notification: " + msgData.getString( GROUP_ID_KEY ) );
		}

		// setup some default text in case the extras didnt provide the proper info
		if( msgData.containsKey( "title" ) ) {
			noteBuilder.setContentTitle( msgData.getString( "title" ) );
		} else {
			noteBuilder.setContentTitle( "Default title (title parameter not sent with notification)" );
		}
		if( msgData.containsKey( "subtitle" ) ) {
			noteBuilder.setContentText( msgData.getString( "subtitle" ) );
		} else {
			noteBuilder.setContentText( "Default subtitle (subtitle parameter not sent with notification)" );
		}

		// small icon resource id takes precedence
		if( msgData.containsKey( "smallIcon" ) ) {
			String smallIcon = msgData.getString( "smallIcon" );
			try {
				Log.i( TAG, "attempting to find smallIcon resource ID dynamically..." );
				// getIdentifier returns 0 when no drawable of that name exists in the given
				// package, which is what triggers the second lookup.
				int resId = context.getResources().getIdentifier( smallIcon, "drawable", context.getPackageName() );

				// use the com.ixsafen.GoogleCloudMessaging resource ID
				if (resId == 0) {
					Log.i(TAG, "could not find small icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package...");
					resId = context.getResources().getIdentifier(smallIcon, "drawable", "com.ixsafen.GoogleCloudMessaging");
				}

				Log.i( TAG, "smallIcon resource ID: " + resId );
				// a name found in neither package keeps the app icon
				if( resId != 0 )
					noteBuilder.setSmallIcon( resId );
			} catch( Exception e ) {
				Log.i( TAG, "Exception loading largeIcon via asset ID: " + e );
			}
		}

		if( msgData.containsKey( "largeIcon" ) ) {
			boolean didLoadIcon = false;
			String bigPicture = msgData.getString( "largeIcon" );
			Log.i( TAG, "found largeIcon path: " + bigPicture );

			try {
				Log.i( TAG, "attempting to find largeIcon resource ID dynamically..." );
				// Uses the same two-package lookup as smallIcon; only a positive id is decoded
				// into a bitmap.
				int resId = context.getResources().getIdentifier( bigPicture, "drawable", context.getPackageName() );

				if (resId == 0) {
					Log.i(TAG, "could not find large icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package...");
					resId = context.getResources().getIdentifier(bigPicture, "drawable", "com.ixsafen.GoogleCloudMessaging");
				}

				Log.i( TAG, "resource ID: " + resId );
				if( resId > 0 ) {
					Bitmap icon = BitmapFactory.decodeResource( context.getResources(), resId );
					Log.i( TAG, "found large icon: " + icon );
					noteBuilder.setLargeIcon( icon );
					didLoadIcon = true;
				}
			} catch( Exception e ) {
				Log.i( TAG, "Exception loading largeIcon via asset ID: " + e );
			}

			// fall back to loading the icon from the assets
			if( !didLoadIcon ) {
				Log.i( TAG, "attempting to load icon via path..." );
				AssetManager mngr = context.getAssets();
				Bitmap bm = null;
				try {
					// Without a drawable match, the value is treated as a path inside the app's
					// assets, such as "icons/big.png". A missing file only logs and leaves the
					// notification without a large icon.
					InputStream is = mngr.open( bigPicture );
					bm = BitmapFactory.decodeStream( is );
					is.close();
					noteBuilder.setLargeIcon( bm );
				} catch( Exception e ) {
					Log.i( TAG, "Exception loading largeIcon via InputStream: " + e );
				}
			}
		}

		int defaultVal = 0;

		// Each switch is on unless the payload sends a value other than "1". With none of the keys
		// present, defaultVal becomes DEFAULT_SOUND|DEFAULT_VIBRATE|DEFAULT_LIGHTS = 1|2|4 = 7;
		// sending sound "0" gives 6.
		boolean useSound = getInt( msgData, SOUND_KEY, 1 ) == 1;
		boolean useVibrate = getInt( msgData, VIBRATE_KEY, 1 ) == 1;
		boolean useLights = getInt( msgData, LIGHTS_KEY, 1 ) == 1;

		// Add values to defaultVal based on whether or not they are desired
		if( useSound ) {
			defaultVal |= Notification.DEFAULT_SOUND;
		}
		if( useVibrate ) {
			defaultVal |= Notification.DEFAULT_VIBRATE;
		}
		if( useLights ) {
			defaultVal |= Notification.DEFAULT_LIGHTS;
		}

		Log.i( TAG, "using notification defaults value: " + defaultVal );
		noteBuilder.setDefaults( defaultVal );
		try {
			// With sound on, an explicit URI is also set, tried in the order notification, alarm,
			// ringtone. A device without a notification tone still gets a sound if one of the
			// others exists.
			if( useSound ) {
				// default sound first
				Uri soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );

				// if we didnt get a default try getting the alarm and ringtone sounds
				if( soundUri == null ) {
					soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
					if( soundUri == null ) {
						soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
					}
				}

				if( soundUri != null ) {
					Log.i( TAG, "notification Uri: " + soundUri );
					noteBuilder.setSound( soundUri );
				}
			}

		} catch( Exception e ) {
			Log.i( TAG, "couldn't find Uri for a sound: " + e );
		}

		String tickerText = "Push Notification Received (default tickerText)";
		if( msgData.containsKey( "tickerText" ) ) {
			tickerText = msgData.getString( "tickerText" );
		}
		noteBuilder.setTicker( tickerText );

		noteBuilder.setWhen( System.currentTimeMillis() );

		// Posting with an id that is already showing replaces that notification instead of adding
		// a second one.
		noteManager.notify( _notificationIdAndRequestCode, noteBuilder.build() );

		Log.i( TAG, "notification posted with id " + String.valueOf( _notificationIdAndRequestCode ) );
	}

}
