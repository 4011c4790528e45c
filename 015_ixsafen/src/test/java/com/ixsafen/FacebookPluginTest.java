/*
 * Tests the dialog-based Facebook plugin: login through a dialog, a token that SessionStore keeps
 * across init calls, token extension, logout, dialogs, and custom Graph or REST requests, each
 * reported to Unity under a message name. setUp wipes the stored token and re-inits the shared
 * plugin with app id 4242, so every test starts logged out.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.android.SessionStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith( RobolectricTestRunner.class )
public class FacebookPluginTest
{
	Activity game;
	FacebookPlugin plugin;

	@Before
	public void setUp()
	{
		game = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = game;
		UnityPlayer.messages.clear();
		// The token survives in SessionStore between tests, so without this clear the shared
		// plugin could start out logged in.
		SessionStore.clear( game );
		plugin = FacebookPlugin.instance();
		plugin.init( "4242" );
	}

	String await( String method ) throws InterruptedException
	{
		// Polls up to 300 rounds, idling the main looper and then sleeping 10 ms, about three
		// seconds in all, and returns null if the reply never came.
		for( int i = 0; i < 300 && UnityPlayer.message( method ) == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		return UnityPlayer.message( method );
	}

	/**
	 * Clicks the first view in the latest dialog's content, which the tests use as the dialog's
	 * confirm action.
	 */
	void pressDialogButton()
	{
		( (ViewGroup)ShadowDialog.getLatestDialog().findViewById( android.R.id.content ) ).getChildAt( 0 ).performClick();
	}

	void login()
	{
		plugin.showLoginDialog( new String[] { "email" } );
		pressDialogButton();
	}

	@Test
	public void logsInThroughTheDialogAndKeepsTheToken()
	{
		login();
		assertEquals( "", UnityPlayer.message( "facebookLoginSucceeded" ) );
		assertTrue( plugin.isSessionValid() );
		assertEquals( "4242|email", plugin.getSessionToken() );
		// A second init reads the stored token back, so the session stays valid.
		plugin.init( "4242" );
		assertTrue( plugin.isSessionValid() );
		plugin.showLoginDialog( new String[] { "email" } );
		ShadowDialog.getLatestDialog().cancel();
		// The cancel callback is posted to the main looper, so the looper must be idled before the
		// failure message is recorded.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "Cancelled", UnityPlayer.message( "facebookLoginDidFail" ) );
	}

	@Test
	public void logoutAndTokenExtension() throws Exception
	{
		plugin.extendAccessToken();
		assertEquals( "no valid access token to extend", UnityPlayer.message( "facebookFailedToExtendToken" ) );
		login();
		plugin.extendAccessToken();
		// The extension reply is the new expiry in milliseconds since the epoch, and it is
		// expected to lie in the future.
		assertTrue( Long.parseLong( UnityPlayer.message( "facebookDidExtendToken" ) ) > System.currentTimeMillis() );
		plugin.logout();
		// Logout reports back asynchronously, so the test has to await the message.
		assertEquals( "", await( "facebookDidLogout" ) );
		assertFalse( plugin.isSessionValid() );
		plugin.init( "4242" );
		assertFalse( plugin.isSessionValid() );
	}

	@Test
	public void startsBeforeTheGameHasAnActivity() throws Exception
	{
		// Resetting the private static singleton by reflection lets instance() build a new plugin
		// while no activity exists; the activity is restored before init.
		java.lang.reflect.Field field = FacebookPlugin.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		field.set( null, null );
		UnityPlayer.currentActivity = null;
		plugin = FacebookPlugin.instance();
		UnityPlayer.currentActivity = game;
		plugin.init( "4242" );
		login();
		plugin.logout();
		assertEquals( "", await( "facebookDidLogout" ) );
	}

	@Test
	public void dialogsCompleteFailOrAreCancelled()
	{
		Bundle params = new Bundle();
		params.putString( "link", "http://example.com" );
		plugin.showDialog( "feed", params );
		pressDialogButton();
		assertTrue( UnityPlayer.message( "facebookDialogDidCompleteWithUrl" ).startsWith( "post_id=" ) );
		// A completed feed dialog sends both the URL message and a plain completion message.
		assertEquals( "", UnityPlayer.message( "facebookDialogDidComplete" ) );
		plugin.showDialog( "apprequests", params );
		ShadowDialog.getLatestDialog().cancel();
		shadowOf( Looper.getMainLooper() ).idle();
		// A cancelled dialog is reported as not completed, with an empty message, rather than as a
		// failure.
		assertEquals( "", UnityPlayer.message( "facebookDialogDidNotComplete" ) );
		plugin.showDialog( "bogus", params );
		assertEquals( "Unknown dialog action: bogus", UnityPlayer.message( "facebookDialogDidFailWithError" ) );
	}

	@Test
	public void graphAndRestRequests() throws Exception
	{
		plugin.graphRequest( "me", "GET", null );
		// Without a login the request fails; only the start of the error text is checked.
		assertTrue( await( "facebookCustomRequestDidFail" ).startsWith( "An active access token" ) );
		login();
		Bundle params = new Bundle();
		params.putString( "method", "users.getInfo" );
		plugin.restRequest( "POST", params );
		JSONObject rest = new JSONObject( await( "facebookDidReceiveCustomRequest" ) );
		assertEquals( "users.getInfo", rest.getString( "rest_method" ) );
		// Clearing the messages here stops await from returning the earlier REST reply, which has
		// the same message name.
		UnityPlayer.messages.clear();
		plugin.graphRequest( "me/friends", "GET", new Bundle() );
		assertEquals( "me/friends", new JSONObject( await( "facebookDidReceiveCustomRequest" ) ).getString( "path" ) );
		plugin.restRequest( "POST", new Bundle() );
		// A REST call whose params lack a method fails.
		assertTrue( await( "facebookCustomRequestDidFail" ).startsWith( "Unknown method" ) );
	}
}
