/*
 * Robolectric tests cover TwitterPlugin's OAuth login through TwitterDialog, its stored session
 * and its API requests, with ApiServer started in setUp. Results arrive asynchronously, so the
 * helpers poll. init() waits for the private _service field, await() waits for a named message,
 * and loginPage() waits for a new dialog. login() feeds the dialog's WebViewClient a callback URL
 * built from the authorize URL.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.twitter.standin.ApiServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith( RobolectricTestRunner.class )
public class TwitterPluginTest
{
	TwitterPlugin plugin = TwitterPlugin.instance();
	Activity game;

	@Before
	public void setUp() throws Exception
	{
		ApiServer.start();
		game = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = game;
		UnityPlayer.messages.clear();
		// Wiping the stored session before init makes each test start logged out, whatever earlier
		// tests saved in the same preferences.
		new TwitterSession( game ).resetAccessToken();
		init();
	}

	void init() throws Exception
	{
		java.lang.reflect.Field service = TwitterPlugin.class.getDeclaredField( "_service" );
		service.setAccessible( true );
		// Nulling _service first lets the loop below see when init has set it again; it gives up
		// after 300 tries of 10 ms, about 3 s.
		service.set( plugin, null );
		plugin.init( "consumer", "secret" );
		for( int i = 0; i < 300 && service.get( plugin ) == null; i++ )
			Thread.sleep( 10 );
	}

	String await( String method ) throws InterruptedException
	{
		// Runs up to 500 rounds of idle plus a 10 ms sleep, about 5 s; null is returned when the
		// message never comes.
		for( int i = 0; i < 500 && UnityPlayer.message( method ) == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		return UnityPlayer.message( method );
	}

	/** Opens the login page, and returns its WebView. */
	WebView loginPage() throws InterruptedException
	{
		Dialog before = ShadowDialog.getLatestDialog();
		plugin.showLoginDialog();
		// A new dialog is detected by identity, against the dialog that was latest before the
		// call.
		for( int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog instanceof TwitterDialog );
		return (WebView)( (ViewGroup)dialog.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}

	void reach( WebView page, String url )
	{
		// The client is called directly, because a Robolectric WebView loads nothing and never
		// navigates.
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, url );
	}

	void login( String user ) throws InterruptedException
	{
		WebView page = loginPage();
		String authorize = shadowOf( page ).getLastLoadedUrl();
		assertTrue( authorize.startsWith( "https://api.twitter.com/oauth/authorize?oauth_token=rt" ) );
		reach( page, "twitterplugin://connect?" + authorize.substring( authorize.indexOf( '?' ) + 1 ) + "&oauth_verifier=" + user );
		assertEquals( user, await( "loginSucceeded" ) );
	}

	@Test
	public void logsInThroughTwittersPageAndStaysLoggedIn() throws Exception
	{
		assertFalse( plugin.isLoggedIn() );
		login( "alice" );
		assertEquals( "TwitterAndroidManager", UnityPlayer.messages.get( 0 )[0] );
		assertTrue( plugin.isLoggedIn() );
		UnityPlayer.messages.clear();
		// Already logged in, the plugin answers with the stored name; after a fresh init it is
		// still logged in, and after logout a fresh init finds nothing.
		plugin.showLoginDialog();
		assertEquals( "alice", await( "loginSucceeded" ) );
		init();
		assertTrue( plugin.isLoggedIn() );
		plugin.logout();
		assertFalse( plugin.isLoggedIn() );
		init();
		assertFalse( plugin.isLoggedIn() );
	}

	@Test
	public void loginFailsWithoutAVerifierOnErrorOrWhenCancelled() throws Exception
	{
		// A callback without oauth_verifier, a load error and a cancel all end in loginFailed: the
		// error passes on its description, and the other two report cancelled.
		reach( loginPage(), "twitterplugin://connect?oauth_token=x" );
		assertEquals( "cancelled", await( "loginFailed" ) );
		UnityPlayer.messages.clear();
		WebView page = loginPage();
		shadowOf( page ).getWebViewClient().onReceivedError( page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://api.twitter.com" );
		assertEquals( "net::ERR_NAME_NOT_RESOLVED", await( "loginFailed" ) );
		UnityPlayer.messages.clear();
		loginPage();
		ShadowDialog.getLatestDialog().cancel();
		assertEquals( "cancelled", await( "loginFailed" ) );
		assertFalse( plugin.isLoggedIn() );
	}

	@Test
	public void callsAnyEndpoint() throws Exception
	{
		plugin.performRequest( "get", "1.1/statuses/home_timeline.json", "" );
		assertNotNull( await( "requestFailed" ) );
		assertNull( UnityPlayer.message( "requestSucceeded" ) );
		login( "bob" );
		UnityPlayer.messages.clear();
		plugin.performRequest( "get", "1.1/search/tweets.json", "{\"q\":\"unity\"}" );
		JSONObject answer = new JSONObject( await( "requestSucceeded" ) );
		assertEquals( "GET", answer.getString( "method" ) );
		assertEquals( "/1.1/search/tweets.json", answer.getString( "path" ) );
		assertEquals( "unity", answer.getJSONObject( "params" ).getString( "q" ) );
		// A leading slash and null params are accepted, and the 404 answer becomes requestFailed
		// with the status code in its text.
		plugin.performRequest( "post", "/2/nothing", null );
		assertEquals( "Twitter returned status code: 404", await( "requestFailed" ) );
	}

	@Test
	public void tweetsWithAnImage() throws Exception
	{
		login( "carol" );
		plugin.postUpdateWithImage( "Look at this", new byte[] { (byte)0x89, 'P', 'N', 'G' } );
		assertEquals( "Look at this", new JSONObject( await( "requestSucceeded" ) ).getString( "text" ) );
	}
}
