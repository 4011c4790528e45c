/*
 * A shorter ChartboostPlugin suite covering lifecycle forwarding after init, interstitial and
 * more-apps flows, load failures sent as bare location strings, and rewarded video completion.
 * Setup resets the private singleton by reflection and clears messages and lifecycle; idle()
 * drains the main looper where callbacks arrive.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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

	@Test
	public void lifecycleIsForwardedOnlyAfterInit()
	{
		ChartboostPlugin.onResume();
		assertTrue( Chartboost.lifecycle.isEmpty() );
		plugin.init( "app", "sig", true );
		ChartboostPlugin.onResume();
		// Only the newest entry is compared, so whatever init itself adds does not matter.
		assertEquals( "resume", Chartboost.lifecycle.get( Chartboost.lifecycle.size() - 1 ) );
	}

	@Test
	public void interstitialAndMoreApps()
	{
		plugin.init( "app", "sig", true );
		// Showing at a location with nothing cached is expected to cache it, which produces
		// didCacheInterstitial for level.
		plugin.showInterstitial( "" );
		plugin.showInterstitial( "level" );
		idle();
		assertEquals( "level", UnityPlayer.message( "didCacheInterstitial" ) );
		Chartboost.onBackPressed();
		assertEquals( "level", UnityPlayer.message( "didFinishInterstitial" ) );
		plugin.cacheMoreApps( "menu" );
		idle();
		assertTrue( plugin.hasCachedMoreApps( "menu" ) );
	}

	@Test
	public void loadFailuresCarryTheLocation()
	{
		plugin.init( "", "sig", true );
		plugin.cacheInterstitial( "level" );
		plugin.cacheMoreApps( "menu" );
		plugin.cacheRewardedVideo( "bonus" );
		idle();
		// In this API a failure carries only the location string, not JSON.
		assertEquals( "level", UnityPlayer.message( "didFailToLoadInterstitial" ) );
		assertEquals( "menu", UnityPlayer.message( "didFailToLoadMoreApps" ) );
		assertEquals( "bonus", UnityPlayer.message( "didFailToLoadRewardedVideo" ) );
	}

	@Test
	public void rewardedVideoIsCachedAndCompletes()
	{
		plugin.init( "app", "sig", true );
		plugin.cacheRewardedVideo( "" );
		plugin.cacheRewardedVideo( "bonus" );
		idle();
		assertEquals( "bonus", UnityPlayer.message( "didCacheRewardedVideo" ) );
		// The empty location is never cached, while bonus is, and its reward of 10 is reported on
		// completion.
		assertFalse( plugin.hasCachedRewardedVideo( "" ) );
		plugin.showRewardedVideo( "bonus" );
		idle();
		assertEquals( "10", UnityPlayer.message( "didCompleteRewardedVideo" ) );
		Chartboost.onBackPressed();
		assertEquals( "bonus", UnityPlayer.message( "didCloseRewardedVideo" ) );
	}
}
