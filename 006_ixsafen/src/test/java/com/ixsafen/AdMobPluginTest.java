/*
 * Runs the same ad scenarios against the com.google.android.gms.ads plugin. Here
 * isInterstitalReady waits for the UI thread, so the helper calls it from another thread while
 * this one drains the main looper. Failures report numeric codes such as "1". Child-directed
 * treatment is a request flag that stays null unless set. A second banner replaces the first
 * instead of adding to it.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class AdMobPluginTest
{
	AdMobPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		// Clears the private singleton so every test starts with a newly built plugin and a null
		// layout.
		java.lang.reflect.Field field = AdMobPluginBase.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		field.set( null, null );
		plugin = AdMobPlugin.instance();
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	AdView banner()
	{
		return plugin._layout.getChildCount() == 0 ? null : (AdView)plugin._layout.getChildAt( 0 );
	}

	/** isInterstitalReady waits for the UI thread, so the game calls it from its own thread. */
	boolean isInterstitalReady() throws Exception
	{
		// Calling it on the test thread, which owns the main looper, would wait on a UI task that
		// never runs, so a separate thread makes the call.
		Future<Boolean> ready = Executors.newSingleThreadExecutor().submit( new Callable<Boolean>()
		{
			public Boolean call() { return plugin.isInterstitalReady(); }
		} );
		// Keeps running queued main-looper tasks, including the one the call waits for, until it
		// completes; there is no timeout.
		while( !ready.isDone() )
			idle();
		return ready.get();
	}

	@Test
	public void bannerLoadsWithTheConfiguredRequest()
	{
		plugin.setTestDevices( new String[] { "a", "b" } );
		// {a, b} merged with {b} stays {a, b}.
		plugin.setTestDevices( new String[] { "b" } );
		plugin.setTagForChildDirectedTreatment( true );
		// Size 3 maps to LEADERBOARD and alignment 2 to TOP | RIGHT.
		plugin.createBanner( "unit-12345", 3, 2 );
		idle();
		assertEquals( "", UnityPlayer.message( "receivedAd" ) );
		AdView banner = banner();
		assertSame( AdSize.LEADERBOARD, banner.size );
		assertEquals( new HashSet<String>( Arrays.asList( "a", "b" ) ), banner.request.testDevices );
		assertTrue( banner.request.childDirected );
		assertEquals( Gravity.TOP | Gravity.RIGHT, plugin._layout.getGravity() );
		banner.performClick();
		assertEquals( "", UnityPlayer.message( "presentingScreen" ) );
		assertEquals( "", UnityPlayer.message( "leavingApplication" ) );
		assertEquals( "", UnityPlayer.message( "dismissingScreen" ) );
	}

	@Test
	public void shortOrMissingIdsFallBackToThePublisherId()
	{
		plugin.createBannerLegacy( 0, 0 );
		// Checked without idle: with no publisher id, nothing is created at all.
		assertNull( plugin._layout );
		plugin.setPublisherId( "" );
		// "abc" falls back to the empty publisher id, so the load fails with code "1"; size 2
		// gives FULL_BANNER.
		plugin.createBanner( "abc", 2, 6 );
		idle();
		assertEquals( "1", UnityPlayer.message( "failedToReceiveAd" ) );
		assertSame( AdSize.FULL_BANNER, banner().size );
		// Child-directed treatment was never set in this test, so the flag stays null.
		assertNull( banner().request.childDirected );
	}

	@Test
	public void bannerControls()
	{
		plugin.setPublisherId( "publisher" );
		plugin.createBannerLegacy( 4, 4 );
		idle();
		AdView banner = banner();
		plugin.hideBanner( true );
		assertEquals( View.GONE, banner.getVisibility() );
		plugin.hideBanner( false );
		assertEquals( View.VISIBLE, banner.getVisibility() );
		// Creating a banner again must replace the old one, leaving exactly one child.
		plugin.createBannerLegacy( 0, 0 );
		idle();
		assertEquals( 1, plugin._layout.getChildCount() );
		plugin.destroyBanner();
		assertNull( banner() );
		// After a destroy the height reads 0.
		assertEquals( 0, plugin.getAdViewHeight(), 0 );
	}

	@Test
	public void interstitial() throws Exception
	{
		assertFalse( isInterstitalReady() );
		// An empty unit id fails with code "1" and leaves nothing ready.
		plugin.requestInterstital( "" );
		idle();
		assertEquals( "1", UnityPlayer.message( "interstitialFailedToReceiveAd" ) );
		assertFalse( isInterstitalReady() );
		plugin.requestInterstital( "inter" );
		idle();
		// On success the value sent is the unit id.
		assertEquals( "inter", UnityPlayer.message( "interstitialReceivedAd" ) );
		assertTrue( isInterstitalReady() );
		plugin.displayInterstital();
		assertEquals( "", UnityPlayer.message( "interstitialPresentingScreen" ) );
		assertEquals( "", UnityPlayer.message( "interstitialDismissingScreen" ) );
	}
}
