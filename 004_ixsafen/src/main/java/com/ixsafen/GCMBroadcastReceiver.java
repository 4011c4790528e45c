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

import org.json.JSONObject;

/**
 * Handler for GCM Notification broadcasts. Builds a notification with either default values or those customized in
 * the broadcast extras.
 * 
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	static final String TAG = "Prime31-GCMReceiver";
	/**
	 * Serves as both the notification ID and the PendingIntent request code. A payload
	 * notificationId overwrites it for this receiver instance, and posting with an ID already on
	 * screen replaces that notification.
	 */
	private int _notificationIdAndRequestCode = 101;
	
	private static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	// keys values that can be sent in the data of the push notification
    private final String NOTIFICATION_ID_KEY = "notificationId";
	private final String GROUP_ID_KEY = "groupKey";
    private final String VIBRATE_KEY = "vibrate";
    private final String SOUND_KEY = "sound";
    private final String LIGHTS_KEY = "lights";
    private final String TICKER_TEXT_KEY = "tickerText";
    private final String TITLE_KEY = "title";
    private final String SUBTITLE_KEY = "subtitle";
    private final String SMALL_ICON_KEY = "smallIcon";
    private final String LARGE_ICON_KEY = "largeIcon";
    private final String COLOR_KEY = "color";
    private final String IS_GROUP_SUMMARY_KEY = "isGroupSummary";
	
	// we need these objects to be scoped to the instance
	private PushPrefs _pushPrefs;
	/**
	 * Set at the start of sendNotification. containsKey, getString and getInt dereference these
	 * fields, so they can only be called after that point.
	 */
	private Bundle _bundle;
	

	/**
	 * Copies every extra into a map and serialises it, keeping each value's Bundle type. Any
	 * exception, including a null bundle, yields "{}", so callers always get a JSON object string.
	 */
	private String jsonize( Bundle bundle )
	{
		try
		{
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        for( String key : bundle.keySet() )
	        	map.put( key, bundle.get( key ) );
	        
	        JSONObject json = new JSONObject( map );
	        return json.toString();
	    }
		// if something goes wrong return an empty JSON object
	    catch( Exception e )
	    {
	    	Log.i( TAG, "Error creating JSON" + e.getMessage() );
	    	return "{}";
	    }
	}
	
	/**
	 * A missing key (after the alternate key and stored default are tried) gives defaultValue. A
	 * present but non-numeric value gives 0 instead, so sound="yes" turns sound off.
	 */
	private int getInt( String key, int defaultValue )
	{
		String val = getString( key );
		if( val == null )
			return defaultValue;
		
		// try to make an int. If we cant return an int of 0.
		try
		{
			return Integer.parseInt( val );
		}
		catch( Exception e )
		{
			Log.i( TAG, "The value you sent for " + key + " cannot be converted to an int" );
			return 0;
		}
	}
	
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		try
		{
			// Extras may be null here. The exception is swallowed because this block only logs.
			String regId = intent.getExtras().getString( "registration_id" );
			if( regId != null && !regId.equals( "" ) )
				Log.i( TAG, "FOUND REGISTRATION ID: " + regId );
		}
		catch( Exception e )
		{}
		
		if( C2DM_RECEIVE.equals( intent.getAction() ) )
			Log.i( TAG, "got action: " + C2DM_RECEIVE );
		else if( C2DM_REGISTRATION.equals( intent.getAction() ) )
			Log.i( TAG, "got action: " + C2DM_REGISTRATION );
		
		// get an instance of Google Cloud Messaging and check for a message type
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );
		Bundle bundle = intent.getExtras();
		String messageType = gcm.getMessageType( intent );
		Log.i( TAG, "recieved broadcast. message type from bundle is " + messageType );
		
		// a null message type, a send error or deleted messages are not notifications so they get ignored
		if( messageType == null )
		{
			Log.i( TAG, "received a null message type so we arent interested. aborting" );
			return;
		}
		else if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) )
		{
			Log.i( TAG, "received a send error so aborting" );
			return;
		}
		else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) )
		{
			Log.i( TAG, "received a message deleted so aborting" );
			return;
		}
		
		Log.i( TAG, "received a proper push notification." );
		// The same JSON goes either to Unity or into the notification intent as
		// "notificationData".
		String jsonPayload = jsonize( bundle );
		
		// if the app is running in the foreground the payload goes straight to Unity, otherwise we post a notification
		if( GoogleCloudMessagingPlugin.instance().receivedNotification( jsonPayload ) )
		{
			Log.i( TAG, "got notification while running. sending to Unity" );
		}
		else
		{
			Log.i( TAG, "got notification while we are NOT running so posting now" );
			try
			{
				// Any failure while building, such as a non-numeric notificationId or an app with
				// no launch intent, is only logged and nothing is posted.
				sendNotification( context, bundle, jsonPayload );
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception creating and sending notification: " + e );
			}
		}
	}
	
	
	/**
	 * determines if the Bundle contains a key together with checking for an alternate key and default value
	 */
	private boolean containsKey( String key )
	{
		// is the key here or should we check our default values if the key doesnt exist?
		if( _bundle.containsKey( key ) )
			return true;
		
		// no key found, check for the alternate key
		String alternateKey = _pushPrefs.getNotificationAlternateKey( key );
		if( alternateKey != null && _bundle.containsKey( alternateKey ) )
			return true;

		// last ditch effort, check for a default value
		if( _pushPrefs.containsNotificationDefaultValueForKey( key ) )
			return true;
		
		// Mirrors the lookup order of getString: bundle key, then alternate key, then stored
		// default.
		return false;
	}
	
	
	/**
	 * helper that will return the string value using the following priorities:
	 * 
	 * 1. value is in the Bundle - return it
	 * 2. value is in the Bundle with alternate key - return it
	 * 3. value does not exist - return the default value set in the preferences
	 */
	private String getString( String key )
	{
		// Returns null when neither the bundle nor the stored defaults have a value.
		return getString( key, null );
	}
	
	
	/**
	 * helper that will return the string value or the given default value using the following priorities:
	 * 
	 * 1. value is in the Bundle - return it
	 * 2. value is in the Bundle with alternate key - return it
	 * 3. value does not exist - return the default value set in the preferences
	 * 4. return the default value that was passed in
	 */
	private String getString( String key, String defaultVal )
	{
		// is the key here or should we check our default values if the key doesnt exist?
		String val = _bundle.getString( key );
			
		// no key found, check for the alternate key
		if ( val == null && _pushPrefs.containsNotificationAlternateKey( key ) )
		{
			String alternateKey = _pushPrefs.getNotificationAlternateKey( key );
			Log.i( TAG, "Push payload did not contain key [" + key + "]." +
							" Going to use this alternate key instead: " + alternateKey );
			// The alternate key is only consulted when the original key is absent, so the original
			// always wins.
			val = _bundle.getString( alternateKey );
		}

		// last ditch effort, check for a default value
		if ( val == null )
		{
			if( _pushPrefs.containsNotificationDefaultValueForKey( key ) )
			{
				// Stored defaults are keyed by the original key name, never by the alternate.
				val = _pushPrefs.getDefaultValueForNotificationKey( key );
				Log.i( TAG, "could not find any data for key [" + key + "] or it's alternate " + 
								"key but did find a preset default value to use: " + val );
			}
		}
		
		// A stored default takes precedence over the caller's defaultVal.
		if( val == null )
			val = defaultVal;
		
		return val;
	}
	
	
	@SuppressLint( "NewApi" )
	private void sendNotification( Context context, Bundle bundle, String jsonPayload )
	{
		// Read fresh for every notification, so alternate keys and defaults set since the last
		// message apply.
		_pushPrefs = new PushPrefs( context );
		_bundle = bundle;
		
		// check for a custom notification ID
		if( containsKey( NOTIFICATION_ID_KEY ) )
		{
			// A non-numeric value throws here and propagates to onReceive's catch, so no
			// notification is posted.
			_notificationIdAndRequestCode = Integer.parseInt( getString( NOTIFICATION_ID_KEY ) );
			Log.i( TAG, "found a custom notificationId to use for the notification: " + String.valueOf( _notificationIdAndRequestCode ) );
		}

		// create the intents we need to launch the app plus our notification custom one with the push payload
		String launchClassName = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent().getClassName();
		// Targets the app's launch activity explicitly and carries the payload, which
		// checkForNotifications reads back.
		ComponentName comp = new ComponentName( context.getPackageName(), launchClassName );
		Intent notificationIntent = new Intent().setComponent( comp );
		notificationIntent.putExtra( "notificationData", jsonPayload );
		
		// build the notification
		PendingIntent pendingIntent = PendingIntent.getActivity( context, _notificationIdAndRequestCode, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK );
		NotificationManager noteManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		
		NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder( context );
		noteBuilder.setContentIntent( pendingIntent );
		noteBuilder.setAutoCancel( true );
		// The app icon is used unless a smallIcon payload resolves below.
		noteBuilder.setSmallIcon( context.getApplicationInfo().icon );
		
		// add color, groupKey and group summary flag
		if( containsKey( COLOR_KEY ) )
		{
			// Must be a decimal ARGB int, e.g. -65536 for opaque red (0xFFFF0000). "#FF0000" fails
			// to parse and yields 0.
			noteBuilder.setColor( getInt( COLOR_KEY, -1 ) );
			Log.i( TAG, "found a custom color for the notification: " + getInt( COLOR_KEY, -1 ) );
		}
		
		if( containsKey( GROUP_ID_KEY ) )
		{
			String groupKey = getString( GROUP_ID_KEY );
			noteBuilder.setGroup( groupKey );
			Log.i( TAG, "found a custom groupKey for the notification: " + groupKey );
			
			// check to see if this notification should be marked as a group summary
			if( containsKey( IS_GROUP_SUMMARY_KEY ) )
			{
				// Presence of the key alone marks a summary; its value is ignored, so
				// isGroupSummary=false still marks it. It is only checked when a group key exists.
				noteBuilder.setGroupSummary( true );
				Log.i( TAG, "-- marking notification as a group summary for groupKey: " + groupKey );
			}
		}

		// dealing with text and some optional pieces
		noteBuilder.setContentTitle( getString( TITLE_KEY, "Default title (title parameter not sent with notification)" ) );
		noteBuilder.setContentText( getString( SUBTITLE_KEY, "Default subtitle (subtitle parameter not sent with notification)" ) );
		
		if( containsKey( TICKER_TEXT_KEY ) )
			noteBuilder.setTicker( getString( TICKER_TEXT_KEY ) );
		
		
		// the small icon is sent by name and we dynamically try to find a drawable with that name.
		// First we check the main package, then look for the GCM plugin package.
		if( containsKey( SMALL_ICON_KEY ) )
		{
			String smallIconPath = getString( SMALL_ICON_KEY );
			try
			{
				Log.i( TAG, "attempting to find smallIcon resource ID dynamically..." );
				// getIdentifier returns 0 when no drawable has that name.
				int iconId = context.getResources().getIdentifier( smallIconPath, "drawable", context.getPackageName() );
				
				// in case we dont find it in here check ours
				if( iconId == 0 )
				{
					Log.i( TAG, "could not find small icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package..." );
					iconId = context.getResources().getIdentifier( smallIconPath, "drawable", "com.ixsafen.GoogleCloudMessaging" );
				}

				Log.i( TAG, "smallIcon resource ID: " + iconId );
				// A resolved ID replaces the app icon set earlier; a name found in neither package
				// keeps it.
				if( iconId != 0 )
					noteBuilder.setSmallIcon( iconId );
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception loading smallIcon via asset ID: " + e );
			}
		}
		
		
		// the large icon is first looked up as a drawable resource and, failing that, loaded from the apps assets path
		if( containsKey( LARGE_ICON_KEY ) )
		{
			boolean didLoadIcon = false;
			String largeIconPath = getString( LARGE_ICON_KEY );
			Log.i( TAG, "found largeIcon path: " + largeIconPath );
			
			try
			{
				Log.i( TAG, "attempting to find largeIcon resource ID dynamically..." );
				int iconId = context.getResources().getIdentifier( largeIconPath, "drawable", context.getPackageName() );
				
				// in case we dont find it in here check ours
				if( iconId == 0 )
				{
					Log.i( TAG, "could not find large icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package..." );
					iconId = context.getResources().getIdentifier( largeIconPath, "drawable", "com.ixsafen.GoogleCloudMessaging" );
				}

				Log.i( TAG, "resource ID: " + iconId );
				
				// Only a positive resource ID is decoded. Otherwise didLoadIcon stays false and
				// the assets path is tried.
				if( iconId > 0 )
				{
					Bitmap icon = BitmapFactory.decodeResource( context.getResources(), iconId );
					Log.i( TAG, "found large icon: " + icon );
					noteBuilder.setLargeIcon( icon );
					didLoadIcon = true;
				}
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception loading largeIcon via asset ID: " + e );
			}
			
				
			// no resource could be loaded so fall back to the assets path
			if( !didLoadIcon )
			{
				Log.i( TAG, "attempting to load icon via path..." );
				AssetManager assetManager = context.getAssets();
				Bitmap bitmap = null;
				try
				{
					// The path is relative to the app's assets folder, e.g. "icons/large.png".
					InputStream inputStream = assetManager.open( largeIconPath );
					bitmap = BitmapFactory.decodeStream( inputStream );
					inputStream.close();
					noteBuilder.setLargeIcon( bitmap );
				}
				catch( Exception e )
				{
					Log.i( TAG, "Exception loading largeIcon via InputStream: " + e );
				}
			}
		}
		
		
		// defaults
		int defaults = 0;
		
		// Each flag is on only when its value is exactly 1. Unset means 1 (on), and "0" or a
		// non-numeric value means off.
		boolean shouldSound = getInt( SOUND_KEY, 1 ) == 1;
		boolean shouldVibrate = getInt( VIBRATE_KEY, 1 ) == 1;
		boolean shouldLight = getInt( LIGHTS_KEY, 1 ) == 1;
		
		if( shouldSound )
			defaults |= Notification.DEFAULT_SOUND;
		
		if( shouldVibrate )
			defaults |= Notification.DEFAULT_VIBRATE;
		
		if( shouldLight )
			defaults |= Notification.DEFAULT_LIGHTS;
		
		// Example: sound=1, vibrate=0, lights unset gives DEFAULT_SOUND|DEFAULT_LIGHTS = 1|4 = 5.
		Log.i( TAG, "using notification defaults value: " + defaults );
		noteBuilder.setDefaults( defaults );
		
		try
		{
			// Picks an explicit sound URI, trying the notification tone first, then the alarm,
			// then the ringtone. If all three are null, only DEFAULT_SOUND remains.
			if( shouldSound )
           	{
				// try to get the default notification sound
				Uri soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
				if( soundUri == null )
				{
					soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
					if( soundUri == null )
						soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
				}
				
				if( soundUri != null )
				{
					Log.i( TAG, "notification Uri: " + soundUri );
					noteBuilder.setSound( soundUri );
				}
           	}
		}
		catch( Exception e )
		{
			Log.i( TAG, "couldn't find Uri for a sound: " + e );
		}
		
		// display and launch an intent
		noteBuilder.setWhen( System.currentTimeMillis() );
		// Uses the same value as the PendingIntent request code above.
		noteManager.notify( _notificationIdAndRequestCode, noteBuilder.build() );
		Log.i( TAG, "notification posted with id " + String.valueOf( _notificationIdAndRequestCode ) );
	}

}
