/*
 * Checks the Kontagent plugin's session start and stop, its tracking events, settings that read
 * back what was set, and the unit-test driver, which runs only once a session exists. Session and
 * debug state live in the static Kontagent object. So before each test, setUp stops any session,
 * turns debug off and clears the driver's result.
 */
package com.ixsafen;

import static org.junit.Assert.*;

import android.app.Activity;

import com.kontagent.Kontagent;
import com.kontagent.session.Session;
import com.kontagent.unity.KontagentUnityUnitTestsDriver;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class KontagentPluginTest
{
	KontagentPlugin plugin = KontagentPlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		Kontagent.stopSession();
		Kontagent.disableDebug();
		KontagentUnityUnitTestsDriver.getInstance().result = null;
	}

	Session session()
	{
		// Reads the session back from the library and casts it so the test can see its mode,
		// events and listener.
		return (Session)Kontagent.getInstance().getSession();
	}

	@Test
	public void startsAndStopsASession()
	{
		// With the second and fourth arguments set to 1, the session starts in test mode with
		// debug on and records one event; an empty last argument leaves fbAppId null.
		plugin.startSession( "key", 1, "", 1, "", "", "custom", "" );
		assertTrue( Kontagent.debug );
		assertEquals( "test", session().mode );
		assertNull( session().fbAppId );
		assertEquals( Collections.singletonList( "apa" ), session().events );
		// An empty sender id leaves the session with the sender id that getSenderId gives for the
		// key.
		assertEquals( plugin.getSenderId( "key" ), session().getSenderId() );
		// createSession with both flags false gives a production session.
		assertEquals( "production", ( (Session)plugin.createSession( "k2", "s2", false, false, "fb" ) ).mode );
		plugin.stopSession();
		assertNull( Kontagent.getInstance().getSession() );
		plugin.startSession( "key", 0, "sender", 0, "", "", "custom", "fb" );
		assertEquals( "sender", plugin.getSenderId( "key" ) );
		// With both flags at 0, no event is recorded at start.
		assertTrue( session().events.isEmpty() );
	}

	@Test
	public void sendsTrackingEvents()
	{
		plugin.startSession( "key", 0, "sender", 0, "", "", "", "" );
		plugin.customEvent( "level", Collections.singletonMap( "n", "3" ) );
		plugin.revenueTracking( 99, null );
		plugin.undirectedCommunicationClick( 1, "ad", null );
		// A first argument of 1 logs true, and 2 logs false.
		plugin.undirectedCommunicationClick( 2, "ad", null );
		assertEquals( java.util.Arrays.asList( "evt level {n=3}", "mtu 99", "ucc true ad", "ucc false ad" ), session().events );
	}

	@Test
	public void settingsReadBackWhatWasSet()
	{
		plugin.changeMaxQueueSizeForSessionApiKey( 42, "key" );
		assertEquals( 42, plugin.currentMaxQueueSizeForSessionApiKey( "key" ) );
		plugin.setSecureHttpConnectionEnabled( true );
		assertTrue( plugin.isSecureHttpConnectionEnabled() );
		plugin.startHeartbeatTimer();
		assertTrue( Kontagent.heartbeat );
		plugin.enableDebug( true );
		assertTrue( Kontagent.debug );
		assertEquals( "YOUR_KONTAGENT_API_KEY", plugin.defaultApiKey() );
	}

	@Test
	public void unitTestsRunOnlyAfterASessionStarted()
	{
		assertEquals( 1, plugin.isUnitTestsBuild() );
		// A fresh plugin has no session, so running and terminating the unit tests must do
		// nothing, leaving no result and the activity still open.
		KontagentPlugin fresh = new KontagentPlugin();
		fresh.runUnitTests();
		fresh.terminateUnitTests();
		assertNull( KontagentUnityUnitTestsDriver.getInstance().result );
		assertFalse( UnityPlayer.currentActivity.isFinishing() );
		fresh.startSession( "key", 0, "sender", 0, "", "", "", "" );
		// Starting a session installs the driver as its listener, and after that the driver runs
		// with the default API key.
		assertSame( KontagentUnityUnitTestsDriver.getInstance(), session().listener );
		fresh.runUnitTests();
		assertEquals( "passed", KontagentUnityUnitTestsDriver.getInstance().result );
		assertEquals( "YOUR_KONTAGENT_API_KEY", KontagentUnityUnitTestsDriver.getInstance().apiKey );
		fresh.terminateUnitTests();
		// Terminating the unit tests finishes the game's activity.
		assertTrue( UnityPlayer.currentActivity.isFinishing() );
	}
}
