/*
 * Drives the Facebook plugin under Robolectric, using a UnityPlayer whose static currentActivity
 * and recorded messages the tests set and read. setUp clears the active session, builds a game
 * activity, points UnityPlayer at it and takes the shared plugin. Each login starts
 * FacebookProxyActivity, which starts a login page for result, and proxyThenAnswer plays that
 * page's answer. Messages the plugin sends back are read with UnityPlayer.message(name), which
 * gives null until that message arrives. Requests answer asynchronously, so those tests poll while
 * idling the main looper.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.Settings;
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
	Activity proxy;

	@Before
	public void setUp()
	{
		// instance() returns the same plugin on every call, so the session is cleared to keep one
		// test's login from carrying into the next.
		Session.setActiveSession( null );
		game = Robolectric.buildActivity( Activity.class ).setup().get();
		// The plugin's base class reads this field by reflection, so getActivity returns this
		// fresh activity.
		UnityPlayer.currentActivity = game;
		UnityPlayer.messages.clear();
		plugin = FacebookPlugin.instance();
	}

	/**
	 * Writes the SDK's application-id meta-data into the shadow package info. Passing null leaves
	 * that key without a value, which the no-app-id case relies on.
	 */
	void setAppId( String appId )
	{
		Bundle metaData = new Bundle();
		metaData.putString( "com.facebook.sdk.ApplicationId", appId );
		shadowOf( game.getPackageManager() ).getInternalMutablePackageInfo( game.getPackageName() ).applicationInfo.metaData = metaData;
	}

	/** The proxy the plugin started, then the user's answer on the login page. */
	void proxyThenAnswer( int result )
	{
		// The plugin starts the proxy from the game activity, and the class check confirms that
		// login goes through it.
		Intent started = shadowOf( game ).getNextStartedActivity();
		assertEquals( FacebookProxyActivity.class.getName(), started.getComponent().getClassName() );
		// Creating the proxy with the started intent runs its onCreate, which starts the login
		// page for result.
		proxy = Robolectric.buildActivity( FacebookProxyActivity.class, started ).create().get();
		Intent login = shadowOf( proxy ).getNextStartedActivityForResult().intent;
		assertEquals( login, shadowOf( proxy ).getNextStartedActivity() );
		// Delivers the answer with no data: RESULT_OK is expected to open a session,
		// RESULT_CANCELED to fail the login.
		shadowOf( proxy ).receiveResult( login, result, null );
	}

	void idle()
	{
		// Runs tasks posted to the main looper, such as the plugin's callbacks.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void logsInWithReadPermissions()
	{
		plugin.init();
		// init is expected to record the install against the app id in the manifest, "4242" here.
		assertEquals( "4242", Settings.publishedInstallAppId );
		assertFalse( plugin.isSessionValid() );
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		// The token is expected as app id and permission joined by '|': "4242" and "email" give
		// "4242|email". A message count of one shows that no failure was sent as well.
		assertEquals( "4242|email", UnityPlayer.message( "sessionOpened" ) );
		assertEquals( 1, UnityPlayer.messages.size() );
		assertTrue( proxy.isFinishing() );
		assertTrue( plugin.isSessionValid() );
		assertEquals( "4242|email", plugin.getAccessToken() );
		// Permissions come back as a JSON array string.
		assertEquals( "[\"email\"]", plugin.getSessionPermissions() );
	}

	@Test
	public void loginFailsWhenCancelledOrWithoutAnAppId()
	{
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_CANCELED );
		assertEquals( "User canceled log in.", UnityPlayer.message( "loginFailed" ) );
		// trying again after the cancelled login
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		assertEquals( "4242|email", UnityPlayer.message( "sessionOpened" ) );
		Session.setActiveSession( null );
		// With the session cleared and no app id, only the proxy's create step runs. The failure
		// is expected there, before any login page starts.
		setAppId( null );
		plugin.loginWithReadPermissions( new String[] { "email" } );
		Intent started = shadowOf( game ).getNextStartedActivity();
		Robolectric.buildActivity( FacebookProxyActivity.class, started ).create();
		assertTrue( UnityPlayer.message( "loginFailed" ).startsWith( "No application id" ) );
	}

	@Test
	public void aStoredLoginIsRestoredAndLogoutClearsIt()
	{
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		// Clearing only the in-memory session and calling init shows that the login was stored and
		// restored. After logout, init finds nothing and the token reads as an empty string.
		Session.setActiveSession( null );
		plugin.init();
		assertTrue( plugin.isSessionValid() );
		plugin.logout();
		assertFalse( plugin.isSessionValid() );
		assertEquals( "", plugin.getAccessToken() );
		plugin.init();
		assertFalse( plugin.isSessionValid() );
	}

	@Test
	public void reauthorizesWithReadOrPublishPermissions()
	{
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		// Reauthorization takes permissions as a JSON array string. A cancel reports
		// reauthorizationFailed with the same text as a cancelled login.
		plugin.reauthorizeWithReadPermissions( "[\"user_likes\"]" );
		proxyThenAnswer( Activity.RESULT_CANCELED );
		assertEquals( "User canceled log in.", UnityPlayer.message( "reauthorizationFailed" ) );
		plugin.reauthorizeWithPublishPermissions( "[\"publish_actions\"]", "FRIENDS" );
		proxyThenAnswer( Activity.RESULT_OK );
		// Success sends an empty message, and the new permission follows the existing ones:
		// ["email"] plus publish_actions gives ["email","publish_actions"].
		assertEquals( "", UnityPlayer.message( "reauthorizationSucceeded" ) );
		assertEquals( "[\"email\",\"publish_actions\"]", plugin.getSessionPermissions() );
		// Input that is not JSON must start no activity.
		plugin.reauthorizeWithReadPermissions( "not json" );
		assertNull( shadowOf( game ).getNextStartedActivity() );
	}

	@Test
	public void dialogsCompleteOrFail()
	{
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		Bundle params = new Bundle();
		params.putString( "link", "http://example.com" );
		plugin.showDialog( "feeds", params );
		Dialog dialog = ShadowDialog.getLatestDialog();
		( (ViewGroup)dialog.findViewById( android.R.id.content ) ).getChildAt( 0 ).performClick();
		assertTrue( UnityPlayer.message( "dialogCompletedWithUrl" ).startsWith( "post_id=" ) );
		plugin.showDialog( "apprequests", null );
		ShadowDialog.getLatestDialog().cancel();
		// The cancel callback is posted, so the looper is idled before the failure is read.
		idle();
		assertEquals( "User canceled the dialog", UnityPlayer.message( "dialogFailedWithError" ) );
		plugin.showDialog( "bogus", null );
		// An unknown action fails at once, with the action name in the text.
		assertEquals( "Unknown dialog action: bogus", UnityPlayer.message( "dialogFailedWithError" ) );
	}

	@Test
	public void graphAndRestRequests() throws Exception
	{
		plugin.graphRequest( "me", "get", null );
		// Polls up to 100 times with 10 ms sleeps, about one second, idling the looper each pass
		// so posted replies arrive.
		for( int i = 0; i < 100 && UnityPlayer.message( "graphRequestFailed" ) == null; i++ )
		{
			Thread.sleep( 10 );
			idle();
		}
		assertEquals( "An open session is required for this request", UnityPlayer.message( "graphRequestFailed" ) );
		plugin.loginWithReadPermissions( new String[] { "email" } );
		proxyThenAnswer( Activity.RESULT_OK );
		Bundle params = new Bundle();
		params.putString( "message", "hi" );
		// The method is given in lower case, and the reply is expected to report it as "POST".
		plugin.graphRequest( "me/feed", "post", params );
		// from the game's thread, which has no looper
		Thread game = new Thread( new Runnable()
		{
			public void run()
			{
				plugin.restRequest( "get", "fql.query", new Bundle() );
			}
		} );
		game.start();
		game.join();
		// Only the rest reply is awaited here; the graph reply, requested earlier, is read
		// directly afterwards.
		for( int i = 0; i < 100 && UnityPlayer.message( "restRequestCompleted" ) == null; i++ )
		{
			Thread.sleep( 10 );
			idle();
		}
		// Replies are JSON that echo the path, method and params.
		JSONObject graph = new JSONObject( UnityPlayer.message( "graphRequestCompleted" ) );
		assertEquals( "me/feed", graph.getString( "path" ) );
		assertEquals( "POST", graph.getString( "method" ) );
		assertEquals( "hi", graph.getJSONObject( "params" ).getString( "message" ) );
		assertEquals( "fql.query", new JSONObject( UnityPlayer.message( "restRequestCompleted" ) ).getString( "rest_method" ) );
	}
}
