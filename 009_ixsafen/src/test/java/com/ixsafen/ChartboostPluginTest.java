/*
 * Exercises the location-based ChartboostPlugin API: lifecycle forwarding only after init;
 * interstitials, more-apps pages and rewarded videos cached and shown per named location; and load
 * failures. Setup resets the reflected singleton, gives UnityPlayer a new activity, and clears the
 * messages and lifecycle list. Ad callbacks run from the main looper, so each test idles it before
 * checking them.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
		java.lang.reflect.Field field = ChartboostPluginBase.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		field.set( null, null );
		plugin = ChartboostPlugin.instance();
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		Chartboost.lifecycle.clear();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	View impression()
	{
		ViewGroup content = UnityPlayer.currentActivity.findViewById( android.R.id.content );
		return content.getChildAt( content.getChildCount() - 1 );
	}

	@Test
	public void lifecycleIsForwardedOnlyAfterInit()
	{
		// Lifecycle calls before init are dropped, and init itself adds create and start, which
		// head the expected list.
		ChartboostPlugin.onStart();
		ChartboostPlugin.onPause();
		assertTrue( Chartboost.lifecycle.isEmpty() );
		plugin.init( "app", "sig", true );
		plugin.setImpressionsUseActivities( true );
		ChartboostPlugin.onPause();
		ChartboostPlugin.onResume();
		ChartboostPlugin.onStop();
		ChartboostPlugin.onDestroy();
		ChartboostPlugin.onBackPressed();
		assertTrue( Chartboost.impressionsUseActivities );
		assertEquals( java.util.Arrays.asList( "create", "start", "pause", "resume", "stop", "destroy", "back" ), Chartboost.lifecycle );
	}

	@Test
	public void interstitialAtANamedLocation()
	{
		plugin.init( "app", "sig", true );
		// The empty location gets no cache entry here, unlike the named one.
		plugin.cacheInterstitial( "" );
		plugin.cacheInterstitial( "level" );
		idle();
		assertEquals( "level", UnityPlayer.message( "didCacheInterstitial" ) );
		assertFalse( plugin.hasCachedInterstitial( "" ) );
		assertTrue( plugin.hasCachedInterstitial( "level" ) );
		plugin.showInterstitial( "" );
		plugin.showInterstitial( "level" );
		idle();
		Chartboost.onBackPressed();
		// Back closes the shown ad: both close and finish messages name its location, and its
		// cache entry is used up.
		assertEquals( "level", UnityPlayer.message( "didCloseInterstitial" ) );
		assertEquals( "level", UnityPlayer.message( "didFinishInterstitial" ) );
		assertFalse( plugin.hasCachedInterstitial( "level" ) );
	}

	@Test
	public void loadFailuresCarryLocationAndError()
	{
		// An empty app id makes every load fail with SESSION_NOT_STARTED. Each failure is sent as
		// JSON holding the location and the error name.
		plugin.init( "", "sig", true );
		plugin.cacheInterstitial( "level" );
		plugin.cacheRewardedVideo( "bonus" );
		idle();
		assertEquals( "{\"location\":\"level\",\"error\":\"SESSION_NOT_STARTED\"}", UnityPlayer.message( "didFailToLoadInterstitial" ) );
		assertEquals( "{\"location\":\"bonus\",\"error\":\"SESSION_NOT_STARTED\"}", UnityPlayer.message( "didFailToLoadRewardedVideo" ) );
		plugin.init( "app", "sig", true );
		// After a proper init, an empty more-apps location fails with NO_AD_FOUND and an empty
		// location field.
		plugin.cacheMoreApps( "" );
		idle();
		assertEquals( "{\"location\":\"\",\"error\":\"NO_AD_FOUND\"}", UnityPlayer.message( "didFailToLoadMoreApps" ) );
	}

	@Test
	public void moreAppsPage()
	{
		plugin.init( "app", "sig", true );
		plugin.cacheMoreApps( "menu" );
		idle();
		assertEquals( "menu", UnityPlayer.message( "didCacheMoreApps" ) );
		assertTrue( plugin.hasCachedMoreApps( "menu" ) );
		plugin.showMoreApps( "menu" );
		idle();
		impression().performClick();
		assertEquals( "menu", UnityPlayer.message( "didClickMoreApps" ) );
		assertEquals( "menu", UnityPlayer.message( "didDismissMoreApps" ) );
	}

	@Test
	public void rewardedVideoCompletesWithItsReward()
	{
		plugin.init( "app", "sig", true );
		plugin.cacheRewardedVideo( "bonus" );
		idle();
		assertEquals( "bonus", UnityPlayer.message( "didCacheRewardedVideo" ) );
		assertTrue( plugin.hasCachedRewardedVideo( "bonus" ) );
		plugin.showRewardedVideo( "bonus" );
		idle();
		// Completion reports the reward amount, 10, rather than the location.
		assertEquals( "10", UnityPlayer.message( "didCompleteRewardedVideo" ) );
		impression().performClick();
		assertEquals( "bonus", UnityPlayer.message( "didClickRewardedVideo" ) );
		// A click tries to open the store link for the app and location and reports it through
		// didFailToLoadUrl before the dismiss.
		assertEquals( "market://details?id=app&location=bonus", UnityPlayer.message( "didFailToLoadUrl" ) );
		assertEquals( "bonus", UnityPlayer.message( "didDismissRewardedVideo" ) );
	}
}
