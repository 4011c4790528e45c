/*
 * Tests GCM registration, unregistration, incoming pushes and upstream messages. A push goes to
 * GCMBroadcastReceiver. If the plugin sees the game in the foreground, the payload goes straight
 * to Unity. Otherwise a notification is posted, and tapping it reopens the game, which hands over
 * the payload through checkForNotifications. setUp rebuilds the singleton, and because the
 * lifecycle hooks are static, each test sets the foreground state it needs before pushing.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class GoogleCloudMessagingPluginTest
{
	GoogleCloudMessagingPlugin plugin;
	Activity game;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception
	{
		java.lang.reflect.Field field = GoogleCloudMessagingPluginBase.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		// Clearing the private static instance makes instance() build a new plugin for this test's
		// activity instead of reusing one from an earlier test.
		field.set( null, null );
		game = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = game;
		UnityPlayer.messages.clear();
		plugin = GoogleCloudMessagingPlugin.instance();
		// the game is the app's launcher activity
		ComponentName launcher = new ComponentName( game, Activity.class );
		IntentFilter filter = new IntentFilter( Intent.ACTION_MAIN );
		filter.addCategory( Intent.CATEGORY_LAUNCHER );
		shadowOf( game.getPackageManager() ).addActivityIfNotPresent( launcher );
		// Registering the activity with a MAIN/LAUNCHER filter lets a launcher query on the
		// package manager find the game.
		shadowOf( game.getPackageManager() ).addIntentFilterForActivity( launcher, filter );
		notifications = (NotificationManager)game.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	String await( String method ) throws InterruptedException
	{
		// Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round;
		// null means no reply came.
		for( int i = 0; i < 500 && UnityPlayer.message( method ) == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		return UnityPlayer.message( method );
	}

	void push( String... keysAndValues )
	{
		Intent intent = new Intent( "com.google.android.c2dm.intent.RECEIVE" );
		// Extras are read as key and value pairs, so an odd number of arguments would index past
		// the end and throw.
		for( int i = 0; i < keysAndValues.length; i += 2 )
			intent.putExtra( keysAndValues[i], keysAndValues[i + 1] );
		// The receiver is called directly with the application context, just as the system would
		// deliver a received push.
		new GCMBroadcastReceiver().onReceive( game.getApplicationContext(), intent );
	}

	@Test
	public void registersOnceAndThenAnswersFromTheStore() throws Exception
	{
		plugin.register( "12345" );
		String id = await( "registrationSucceeded" );
		// The reported id is the one the messaging client holds.
		assertEquals( GoogleCloudMessaging.getInstance( game ).registrationId, id );
		UnityPlayer.messages.clear();
		plugin.register( "12345" );
		// The second register is answered at once from the stored id, with no await needed.
		assertEquals( id, UnityPlayer.message( "registrationSucceeded" ) );
	}

	@Test
	public void registrationFailureAndUnregistration() throws Exception
	{
		plugin.unRegister();
		// Unregistering before any registration fails at once.
		assertEquals( "Device was not registered so it cannot be unregistered.", UnityPlayer.message( "unregistrationFailed" ) );
		plugin.register( "not a sender" );
		// A rejected sender is reported with the service's error name.
		assertEquals( "INVALID_SENDER", await( "registrationFailed" ) );
		plugin.register( "12345" );
		await( "registrationSucceeded" );
		plugin.unRegister();
		assertEquals( "", await( "unregistrationSucceeded" ) );
		// A successful unregister also clears the client's registration id.
		assertNull( GoogleCloudMessaging.getInstance( game ).registrationId );
	}

	@Test
	public void aPushInTheForegroundGoesToTheGame() throws Exception
	{
		GoogleCloudMessagingPlugin.onStart();
		// Both hooks mark the game as being in the foreground, so the push must not raise a
		// notification.
		GoogleCloudMessagingPlugin.onResume();
		push( "title", "Hello", "score", "12" );
		// The payload reaches Unity as a JSON object built from the push extras.
		JSONObject payload = new JSONObject( UnityPlayer.message( "notificationReceived" ) );
		assertEquals( "Hello", payload.getString( "title" ) );
		assertEquals( "12", payload.getString( "score" ) );
		assertEquals( 0, shadowOf( notifications ).size() );
	}

	@Test
	public void aPushInTheBackgroundPostsANotificationThatOpensTheGame() throws Exception
	{
		GoogleCloudMessagingPlugin.onPause();
		// Sets the app icon that the notification's icon is checked against below.
		game.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
		// notificationId becomes the notification's id, vibrate 0 leaves out the vibration
		// default, and groupKey sets the group.
		push( "title", "Hello", "subtitle", "World", "tickerText", "Tick", "notificationId", "7", "groupKey", "g", "vibrate", "0", "smallIcon", "no_such_icon" );
		assertNull( UnityPlayer.message( "notificationReceived" ) );
		Notification notification = shadowOf( notifications ).getNotification( 7 );
		assertEquals( "Hello", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "World", notification.extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( "Tick", notification.tickerText.toString() );
		assertEquals( "g", notification.getGroup() );
		assertEquals( 0, notification.defaults & Notification.DEFAULT_VIBRATE );
		// a small icon found in neither package leaves the app's
		assertEquals( android.R.drawable.sym_def_app_icon, notification.icon );

		// The saved content intent is what a tap would start, and building the new current
		// activity from it is how the payload gets back to the game.
		Intent opened = shadowOf( notification.contentIntent ).getSavedIntent();
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class, opened ).setup().get();
		GoogleCloudMessagingPlugin.onResume();
		// The payload is taken from the opening activity's intent only when the game asks for it.
		plugin.checkForNotifications();
		assertEquals( "Hello", new JSONObject( UnityPlayer.message( "notificationReceived" ) ).getString( "title" ) );
		plugin.cancelAll();
		assertEquals( 0, shadowOf( notifications ).size() );
	}

	@Test
	public void aNonNumericFlagDropsThePush()
	{
		GoogleCloudMessagingPlugin.onStop();
		push( "title", "Hello", "sound", "yes" );
		// A flag that cannot be parsed as a number, such as sound set to yes, drops the push and
		// posts nothing.
		assertEquals( 0, shadowOf( notifications ).size() );
	}

	@Test
	public void sendsAnUpstreamTestMessageOnlyWhenRegistered() throws Exception
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( game );
		int before = gcm.sent.size();
		// This message is sent before registering and must add nothing; the count check below
		// shows that only the later message went out.
		plugin.sendTestMessage( "early" );
		plugin.register( "12345" );
		await( "registrationSucceeded" );
		plugin.sendTestMessage( "ping" );
		// The send does not finish before the call returns, so this polls the sent list for up to
		// five seconds.
		for( int i = 0; i < 500 && gcm.sent.size() == before; i++ )
			Thread.sleep( 10 );
		assertEquals( before + 1, gcm.sent.size() );
		Object[] sent = gcm.sent.get( before );
		// Upstream messages are addressed to the sender id at gcm.googleapis.com, and the third
		// item is the data bundle.
		assertEquals( "12345@gcm.googleapis.com", sent[0] );
		assertEquals( "ping", ( (Bundle)sent[2] ).getString( "message" ) );
	}
}
