/*
 * Turns a fired alarm into either a message for the running game or a posted system notification.
 * The payload is first offered to EtceteraPlugin.receivedNotification, and only when that declines
 * does the code build a Notification.Builder from the alarm's extras. Icons are resolved by
 * resource name through drawable and bitmap. The requestCode extra serves as both the
 * PendingIntent request code and the notification id, which ties the posted notification to the
 * alarm that produced it.
 */
package com.ixsafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;

/**
 * Receives the alarms scheduleNotification sets. When the game is in front the data goes straight
 * to it; otherwise a notification with id = requestCode is posted that opens contextClassName with
 * the data as its notificationData extra. Reads both forms of the extras: "data" (003) and
 * "extraData" with colour, group, group summary, sound URI and cancelsNotificationId (011).
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	private static final String TAG = "Prime31-AlarmReceiver";


	@Override
	public void onReceive( Context context, Intent intent )
	{
		// An alarm intent without extras is dropped and nothing is posted.
		Bundle extras = intent.getExtras();
		if( extras == null )
			return;
		// When "extraData" is present it wins even if its value is null; otherwise "data" is read,
		// and a missing key gives null.
		String data = extras.containsKey( "extraData" ) ? extras.getString( "extraData" ) : extras.getString( "data" );
		// A true result means the game took the payload, so nothing is shown. The tests flip this
		// with EtceteraPlugin.onPause and onResume.
		if( EtceteraPlugin.instance().receivedNotification( data ) )
			return;

		NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		// The cancel runs before the new notification is posted, so an alarm can take the place of
		// an earlier notification with another id.
		if( extras.containsKey( "cancelsNotificationId" ) )
			manager.cancel( extras.getInt( "cancelsNotificationId" ) );

		// A missing requestCode reads as 0. With FLAG_UPDATE_CURRENT, a later alarm using the same
		// code replaces the extras of the existing PendingIntent, and notify with the same id
		// replaces the shown notification.
		int requestCode = extras.getInt( "requestCode" );
		Intent open = new Intent().setClassName( context, extras.getString( "contextClassName" ) );
		open.putExtra( "notificationData", data );
		// A receiver's context is not an activity, so starting one from it needs
		// FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP lets an instance already on top take the intent
		// instead of a second copy being made.
		open.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		PendingIntent contentIntent = PendingIntent.getActivity( context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT );

		Notification.Builder builder = new Notification.Builder( context )
			.setContentTitle( extras.getString( "title" ) )
			.setContentText( extras.getString( "subtitle" ) )
			.setTicker( extras.getString( "tickerText" ) )
			.setContentIntent( contentIntent )
			.setAutoCancel( true )
			.setWhen( System.currentTimeMillis() );

		int smallIcon = drawable( context, extras.getString( "smallIcon" ) );
		// The small icon falls back in order: the named drawable, then the app's own icon, then a
		// system info icon. A missing or misspelled name therefore still leaves an icon set.
		if( smallIcon == 0 )
			smallIcon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
		builder.setSmallIcon( smallIcon );
		Bitmap largeIcon = bitmap( context, extras.getString( "largeIcon" ) );
		if( largeIcon != null )
			builder.setLargeIcon( largeIcon );

		int defaults = 0;
		if( extras.getInt( "vibrate" ) == 1 )
			defaults |= Notification.DEFAULT_VIBRATE;
		// A non-empty soundUri is set directly and DEFAULT_SOUND is left out of defaults, so the
		// default does not replace it; the "sound" flag only counts without a URI. For example,
		// sound = 1 with a URI plays the URI, while vibrate = 1 still adds DEFAULT_VIBRATE.
		String soundUri = extras.getString( "soundUri" );
		if( soundUri != null && soundUri.length() > 0 )
			builder.setSound( Uri.parse( soundUri ) );
		else if( extras.getInt( "sound" ) == 1 )
			defaults |= Notification.DEFAULT_SOUND;
		builder.setDefaults( defaults );
		if( extras.containsKey( "color" ) )
			builder.setColor( extras.getInt( "color" ) );
		if( extras.containsKey( "groupKey" ) )
			builder.setGroup( extras.getString( "groupKey" ) );
		// getBoolean gives false when the key is absent, so the notification is a group summary
		// only when asked.
		builder.setGroupSummary( extras.getBoolean( "isGroupSummary" ) );

		manager.notify( requestCode, builder.build() );
	}


	/** A drawable of the app by name, or 0. */
	private static int drawable( Context context, String name )
	{
		if( name == null )
			return 0;
		return context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
	}


	/** A drawable of the app by name, else an image in the app's assets, or null. */
	private static Bitmap bitmap( Context context, String name )
	{
		if( name == null )
			return null;
		int id = drawable( context, name );
		// A drawable resource of that name wins over an asset file of the same name.
		if( id != 0 )
			return BitmapFactory.decodeResource( context.getResources(), id );
		// Any failure opening or reading the asset, such as no file of that name, is logged and
		// becomes null, so onReceive simply posts without a large icon.
		try( InputStream in = context.getAssets().open( name ) )
		{
			return BitmapFactory.decodeStream( in );
		}
		catch( Exception e )
		{
			Log.i( TAG, "no large icon named " + name );
			return null;
		}
	}
}
