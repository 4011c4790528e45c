/*
 * Checks the Flurry plugin variant that takes event parameters as maps, its three-flag session
 * start, ads placed straight into the activity's content view, and cookies where only the last one
 * is kept. The tests share static library state. So setUp clears messages and events, and session
 * counts are compared with their starting value.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class FlurryPluginTest
{
	FlurryPlugin plugin = FlurryPlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		FlurryAgent.events.clear();
	}

	@Test
	public void sessionAndEvents()
	{
		int open = FlurryAgent.openSessions;
		plugin.onStartSession( "key", true, true );
		assertEquals( open + 1, FlurryAgent.openSessions );
		assertTrue( FlurryAds.initialized && FlurryAds.testAds && FlurryAgent.logEnabled );
		// Parameters arrive as a map and are logged as they are; a timed event lists them before
		// its timed marker.
		plugin.logEventWithParams( "e", Collections.singletonMap( "k", "v" ) );
		plugin.logTimedEventWithParams( "t", Collections.singletonMap( "n", "1" ) );
		plugin.endTimedEvent( "t" );
		assertEquals( java.util.Arrays.asList( "e {k=v}", "t {n=1} (timed)", "end t" ), FlurryAgent.events );
		plugin.onEndSession();
		assertEquals( open, FlurryAgent.openSessions );
	}

	@Test
	public void adsForASpace()
	{
		plugin.onStartSession( "key", true, false );
		plugin.fetchAdsForSpace( "bottom", 0 );
		// A fetch with an empty space name sends no failure message.
		plugin.fetchAdsForSpace( "", 0 );
		// Idling the main looper delivers the fetch replies before they are checked.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "bottom", UnityPlayer.message( "spaceDidReceiveAd" ) );
		assertNull( UnityPlayer.message( "spaceDidFailToReceiveAd" ) );
		plugin.isAdAvailable( "bottom", 0, 10 );
		assertEquals( "bottom", UnityPlayer.message( "adAvailableForSpace" ) );
		plugin.displayAd( "bottom", 0, 10 );
		// Here the ad view is found directly under the content view, tagged by its space.
		ViewGroup content = UnityPlayer.currentActivity.findViewById( android.R.id.content );
		View ad = content.findViewWithTag( "bottom" );
		ad.performClick();
		assertEquals( "bottom", UnityPlayer.message( "onApplicationExit" ) );
		plugin.removeAd( "bottom" );
		assertNull( content.findViewWithTag( "bottom" ) );
	}

	@Test
	public void eachCookieReplacesTheLast()
	{
		plugin.addUserCookie( "a", "1" );
		plugin.addUserCookie( "b", "2" );
		// Each added cookie replaces the whole set, so only the last one remains.
		assertEquals( Collections.singletonMap( "b", "2" ), FlurryAds.cookies );
		plugin.clearUserCookies();
		assertTrue( FlurryAds.cookies.isEmpty() );
	}
}
