/*
 * Checks the older ChartboostPlugin bridge against the static session count, lifecycle list, app
 * id and analytics events that the Chartboost classes expose here. Each test resets the private
 * singleton by reflection, installs a new Robolectric activity as UnityPlayer.currentActivity and
 * clears the messages, so no state carries over. Ad work is posted to the main looper, so tests
 * call idle() before reading the callbacks it produces.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class ChartboostPluginTest
{
	ChartboostPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		// The singleton lives in a private static field, so reflection clears it to give every
		// test a new instance.
		java.lang.reflect.Field field = ChartboostPluginBase.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		field.set( null, null );
		plugin = ChartboostPlugin.instance();
		Chartboost.sessions = 0;
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		Chartboost.lifecycle.clear();
	}

	void idle()
	{
		// Runs everything queued on the main looper, where the plugin's UI-thread tasks and their
		// callbacks wait.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	View impression()
	{
		// The newest child of the content view is taken as the shown ad, which tests click to
		// trigger the click and dismiss callbacks.
		ViewGroup content = UnityPlayer.currentActivity.findViewById( android.R.id.content );
		return content.getChildAt( content.getChildCount() - 1 );
	}

	@Test
	public void everythingIsIgnoredBeforeInit()
	{
		plugin.cacheInterstitial( "level" );
		plugin.showMoreApps();
		ChartboostPlugin.onStart();
		ChartboostPlugin.onBackPressed();
		idle();
		// Before init no call reaches the SDK: nothing is cached, no lifecycle entry is added and
		// no message is sent.
		assertFalse( plugin.hasCachedInterstitial( "level" ) );
		assertTrue( Chartboost.lifecycle.isEmpty() );
		assertTrue( UnityPlayer.messages.isEmpty() );
	}

	@Test
	public void startsASessionAndForwardsTheLifecycle()
	{
		int sessions = Chartboost.sessions;
		plugin.init( "app", "sig", false );
		assertEquals( "app", Chartboost.appId );
		assertEquals( sessions + 1, Chartboost.sessions );
		// The third init argument is false here, yet impressions are still expected to use
		// activities.
		assertTrue( Chartboost.impressionsUseActivities );
		ChartboostPlugin.onStop();
		ChartboostPlugin.onDestroy();
		ChartboostPlugin.onBackPressed();
		assertEquals( java.util.Arrays.asList( "start", "stop", "destroy", "back" ), Chartboost.lifecycle );
	}

	@Test
	public void interstitialAtTheDefaultLocationOrANamedOne()
	{
		plugin.init( "app", "sig", true );
		// An empty location maps to the Default location, and a null location queries that same
		// cache entry.
		plugin.cacheInterstitial( "" );
		idle();
		assertEquals( "Default", UnityPlayer.message( "didCacheInterstitial" ) );
		assertTrue( plugin.hasCachedInterstitial( null ) );
		assertFalse( plugin.hasCachedInterstitial( "level" ) );
		plugin.showInterstitial( "" );
		idle();
		assertEquals( "Default", UnityPlayer.message( "didShowInterstitial" ) );
		Chartboost.onBackPressed();
		// Back sends two messages in a row: the second-to-last carries the reason close, and the
		// last is didFinishInterstitial with dismiss.
		assertEquals( "close", UnityPlayer.messages.get( UnityPlayer.messages.size() - 2 )[2] );
		assertEquals( "dismiss", UnityPlayer.message( "didFinishInterstitial" ) );
		plugin.showInterstitial( "level" );
		idle();
		impression().performClick();
		assertEquals( "dismiss", UnityPlayer.message( "didFinishInterstitial" ) );
		assertEquals( "click", UnityPlayer.messages.get( UnityPlayer.messages.size() - 2 )[2] );
	}

	@Test
	public void interstitialsInTheFirstSessionOnlyWhenAsked()
	{
		plugin.init( "app", "sig", false );
		plugin.cacheInterstitial( "level" );
		idle();
		// With the third init argument false, caching in the first session gives no callback. A
		// second init starts another session, after which caching succeeds.
		assertNull( UnityPlayer.message( "didCacheInterstitial" ) );
		plugin.init( "app", "sig", false );
		plugin.cacheInterstitial( "level" );
		idle();
		assertEquals( "level", UnityPlayer.message( "didCacheInterstitial" ) );
	}

	@Test
	public void moreAppsPage()
	{
		plugin.init( "app", "sig", true );
		plugin.cacheMoreApps();
		idle();
		// More-apps callbacks carry an empty string as their value.
		assertEquals( "", UnityPlayer.message( "didCacheMoreApps" ) );
		assertTrue( plugin.hasCachedMoreApps() );
		plugin.showMoreApps();
		idle();
		assertEquals( "", UnityPlayer.message( "didShowMoreApps" ) );
		impression().performClick();
		assertEquals( "dismiss", UnityPlayer.message( "didFinishMoreApps" ) );
		plugin.showMoreApps();
		idle();
		Chartboost.onBackPressed();
		assertEquals( "close", UnityPlayer.messages.get( UnityPlayer.messages.size() - 2 )[2] );
	}

	@Test
	public void tracksEventsWithMetaData()
	{
		plugin.trackEvent( "buy", 2.5, "{\"item\":\"gem\"}" );
		plugin.trackEvent( "open", 1, "" );
		// Metadata JSON is recorded as a map, and empty metadata leaves just the name and value.
		// The value is a double, so 1 shows as 1.0.
		assertEquals( java.util.Arrays.asList( "buy 2.5 {item=gem}", "open 1.0" ), CBAnalytics.sharedAnalytics().events );
	}
}
