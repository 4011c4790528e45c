/*
 * Robolectric tests check how VunglePlugin passes settings into VunglePub's static fields and
 * forwards ad events to the VungleAndroidManager object. setUp resets that static state, setting
 * age to -1 and calling onResume, so one test's pause or demographics cannot reach the next.
 */
package com.ixsafen;

import static org.junit.Assert.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.vungle.sdk.VunglePub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class VunglePluginTest
{
	VunglePlugin plugin = VunglePlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		VunglePub.age = -1;
		VunglePub.onResume();
	}

	@Test
	public void initPassesDemographicsOnlyWhenBothAreGiven()
	{
		// Age 0 with gender 1 leaves age unset at -1, while age 30 with gender 1 passes both
		// values.
		plugin.init( "app", 0, 1 );
		assertEquals( -1, VunglePub.age );
		plugin.init( "app", 30, 1 );
		assertEquals( 30, VunglePub.age );
		assertEquals( 1, VunglePub.gender );
	}

	@Test
	public void showsAdsAndForwardsTheirEvents()
	{
		plugin.init( "app", 0, -1 );
		assertTrue( plugin.isVideoAvailable() );
		plugin.displayAdvert();
		assertEquals( "VungleAndroidManager", UnityPlayer.messages.get( 0 )[0] );
		assertEquals( "", UnityPlayer.message( "onVungleAdStart" ) );
		// onVungleView carries two numbers with six decimals, joined by a dash.
		assertEquals( "15.000000-15.000000", UnityPlayer.message( "onVungleView" ) );
		assertEquals( "", UnityPlayer.message( "onVungleAdEnd" ) );
		plugin.displayIncentivizedAdvert( true, "" );
		// An empty user name is left out of the display string; bonus is put in front of the close
		// flag.
		assertEquals( "incentivized close=true", VunglePub.lastDisplay );
		plugin.displayIncentivizedAdvert( false, "bonus" );
		assertEquals( "incentivized bonus close=false", VunglePub.lastDisplay );
	}

	@Test
	public void settingsAndLifecycle()
	{
		plugin.init( "app", 0, -1 );
		plugin.setSoundEnabled( false );
		assertFalse( plugin.isSoundEnabled() );
		plugin.setAutoRotation( true );
		assertTrue( VunglePub.autoRotation );
		plugin.onPause();
		// onPause makes videos unavailable until onResume.
		assertFalse( plugin.isVideoAvailable() );
		plugin.onResume();
		assertTrue( plugin.isVideoAvailable() );
	}
}
