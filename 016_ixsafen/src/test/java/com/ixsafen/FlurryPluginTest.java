/*
 * Checks the Flurry plugin against the analytics and ads libraries: session counting as the game
 * stops and starts, event logging with JSON params, fetching and showing ads for each space, and
 * user cookies. FlurryAgent and FlurryAds hold static state that every test shares. For that
 * reason, counts are read relative to their value at the start of a test, and setUp clears the
 * event list.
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
	public void sessionStartsAndFollowsTheGameLifecycle()
	{
		// Sessions may still be open from other tests, so the test checks the change in the count
		// rather than its value.
		int open = FlurryAgent.openSessions;
		plugin.onStartSession( "key", true, true );
		assertEquals( "key", FlurryAgent.apiKey );
		assertEquals( open + 1, FlurryAgent.openSessions );
		// With both flags true, the start is expected to set up ads in test mode and turn on
		// logging at level 2.
		assertTrue( FlurryAds.initialized && FlurryAds.testAds && FlurryAgent.logEnabled );
		assertEquals( 2, FlurryAgent.logLevel );
		// The static lifecycle hooks close and reopen the session along with the game, and each
		// moves the count by one.
		FlurryPlugin.onStop();
		assertEquals( open, FlurryAgent.openSessions );
		FlurryPlugin.onStart();
		assertEquals( open + 1, FlurryAgent.openSessions );
		plugin.onEndSession();
		assertEquals( open, FlurryAgent.openSessions );
	}

	@Test
	public void logsPlainAndTimedEventsWithParameters()
	{
		plugin.logEvent( "a" );
		plugin.logTimedEvent( "b" );
		plugin.logEventWithParams( "c", "{\"k\":\"v\"}" );
		// Parameters that are not JSON are dropped, which leaves a plain timed event.
		plugin.logTimedEventWithParams( "d", "not json" );
		plugin.endTimedEvent( "b" );
		plugin.endTimedEventWithParams( "d", "{\"n\":1}" );
		assertEquals( java.util.Arrays.asList( "a", "b (timed)", "c {k=v}", "d (timed)", "end b", "end d {n=1}" ), FlurryAgent.events );
	}

	@Test
	public void fetchesDisplaysAndRemovesAds()
	{
		plugin.onStartSession( "key", true, false );
		plugin.fetchAdsForSpace( "banner", 0 );
		plugin.fetchAdsForSpace( "no space", 1 );
		// Fetch results come back through the main looper, so it has to be idled before they are
		// checked.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "banner", UnityPlayer.message( "spaceDidReceiveAd" ) );
		assertEquals( "no space", UnityPlayer.message( "spaceDidFailToReceiveAd" ) );
		// Availability is answered at once, with one message per space.
		plugin.isAdAvailable( "banner", 0, 100 );
		plugin.isAdAvailable( "other", 0, 100 );
		assertEquals( "banner", UnityPlayer.message( "adAvailableForSpace" ) );
		assertEquals( "other", UnityPlayer.message( "adNotAvailableForSpace" ) );

		plugin.displayAd( "banner", 1, 100 );
		// Showing a size 1 ad puts the plugin's layout into the activity's content view, with the
		// ad tagged by its space name.
		ViewGroup layout = plugin._layout;
		assertSame( UnityPlayer.currentActivity.findViewById( android.R.id.content ), layout.getParent() );
		View ad = layout.findViewWithTag( "banner" );
		ad.performClick();
		assertEquals( "banner", UnityPlayer.message( "onAdClicked" ) );
		assertEquals( "banner", UnityPlayer.message( "onApplicationExit" ) );
		plugin.removeAd( "banner" );
		assertNull( layout.findViewWithTag( "banner" ) );

		// A size 2 ad runs through opening, video completion and closing with no further steps.
		plugin.displayAd( "takeover", 2, 100 );
		assertEquals( "takeover", UnityPlayer.message( "onAdOpened" ) );
		assertEquals( "takeover", UnityPlayer.message( "onVideoCompleted" ) );
		assertEquals( "takeover", UnityPlayer.message( "onAdClosed" ) );
	}

	@Test
	public void cookiesAccumulateUntilCleared()
	{
		plugin.addUserCookie( "a", "1" );
		plugin.addUserCookie( "b", "2" );
		assertEquals( "2", FlurryAds.cookies.get( "b" ) );
		// Cookies added one after another are kept together.
		assertEquals( 2, FlurryAds.cookies.size() );
		plugin.clearUserCookies();
		assertTrue( FlurryAds.cookies.isEmpty() );
	}
}
