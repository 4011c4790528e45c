/*
 * Robolectric tests for the AdMob plugin built on the com.google.ads classes. They cover banner
 * creation with test devices and the child-directed tag, falling back to the publisher id for
 * short or missing unit ids, banner height, hide, refresh and destroy, calls queued from another
 * thread right after a destroy, and the interstitial flow. setUp resets the singleton, installs a
 * fresh activity and clears the recorded Unity messages. The plugin's UI work runs only when idle
 * drains the main looper, so each test calls idle before checking results.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;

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
		// Needs _layout to exist; returns null once the banner has been removed from it.
		return plugin._layout.getChildCount() == 0 ? null : (AdView)plugin._layout.getChildAt( 0 );
	}

	@Test
	public void bannerLoadsWithTheConfiguredRequest()
	{
		// The two calls merge: {a, b} plus {b, c} gives {a, b, c}, with no duplicates.
		plugin.setTestDevices( new String[] { "a", "b" } );
		plugin.setTestDevices( new String[] { "b", "c" } );
		plugin.setTagForChildDirectedTreatment( true );
		// Size 1 maps to IAB_MRECT and alignment 5 to bottom-centre, as asserted below.
		plugin.createBanner( "unit-12345", 1, 5 );
		idle();
		assertEquals( "", UnityPlayer.message( "receivedAd" ) );
		// Each recorded message is [game object, method, value], and this plugin addresses the
		// manager by name.
		assertEquals( "AdMobAndroidManager", UnityPlayer.messages.get( 0 )[0] );
		AdView banner = banner();
		assertSame( AdSize.IAB_MRECT, banner.size );
		assertEquals( "unit-12345", banner.adUnitId );
		assertEquals( new HashSet<String>( Arrays.asList( "a", "b", "c" ) ), banner.request.testDevices );
		// Child-directed treatment is passed as 1 in the request extras under this key.
		assertEquals( 1, banner.request.extras.extras.get( "tag_for_child_directed_treatment" ) );
		assertEquals( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, plugin._layout.getGravity() );
		assertSame( UnityPlayer.currentActivity.findViewById( android.R.id.content ), plugin._layout.getParent() );
		// A single click is expected to produce all three screen callbacks, each with an empty
		// value.
		banner.performClick();
		assertEquals( "", UnityPlayer.message( "presentingScreen" ) );
		assertEquals( "", UnityPlayer.message( "leavingApplication" ) );
		assertEquals( "", UnityPlayer.message( "dismissingScreen" ) );
	}

	@Test
	public void shortOrMissingIdsFallBackToThePublisherId()
	{
		plugin.createBannerLegacy( 0, 0 );
		idle();
		// With no publisher id set, legacy creation never builds the layout.
		assertNull( plugin._layout );
		plugin.setPublisherId( "publisher" );
		// "short" is not accepted as a unit id, so the publisher id is used in its place.
		plugin.createBanner( "short", 0, 0 );
		idle();
		assertEquals( "publisher", banner().adUnitId );
		plugin.setPublisherId( "" );
		// With an empty publisher id the load fails with INVALID_REQUEST; size 4 maps to
		// SMART_BANNER.
		plugin.createBannerLegacy( 4, 3 );
		idle();
		assertEquals( "INVALID_REQUEST", UnityPlayer.message( "failedToReceiveAd" ) );
		assertSame( AdSize.SMART_BANNER, banner().size );
	}

	@Test
	public void bannerControls()
	{
		assertEquals( 0, plugin.getAdViewHeight(), 0 );
		plugin.setPublisherId( "publisher" );
		plugin.createBannerLegacy( 0, 1 );
		idle();
		AdView banner = banner();
		// The view is measured and laid out by hand so that getAdViewHeight has a real height: 50
		// dp times density, within 1 px, so 50 at density 1.
		banner.measure( 0, 0 );
		banner.layout( 0, 0, banner.getMeasuredWidth(), banner.getMeasuredHeight() );
		assertEquals( 50 * banner.getResources().getDisplayMetrics().density, plugin.getAdViewHeight(), 1 );
		plugin.hideBanner( true );
		assertEquals( View.GONE, banner.getVisibility() );
		UnityPlayer.messages.clear();
		plugin.refreshAd();
		idle();
		assertEquals( "", UnityPlayer.message( "receivedAd" ) );
		plugin.destroyBanner();
		assertNull( banner() );
		// Destroy removes the banner but keeps the layout, hidden as GONE.
		assertEquals( View.GONE, plugin._layout.getVisibility() );
	}

	@Test
	public void callsRightAfterADestroyFromTheGamesThread() throws Exception
	{
		plugin.setPublisherId( "publisher" );
		plugin.createBannerLegacy( 0, 1 );
		idle();
		// the game's thread queues each call before the UI thread has run the destroy
		Thread game = new Thread( new Runnable()
		{
			public void run()
			{
				plugin.destroyBanner();
				plugin.hideBanner( true );
				plugin.refreshAd();
			}
		} );
		game.start();
		game.join();
		idle();
		// Hide and refresh run after the queued destroy, and no banner may be left afterwards.
		assertNull( banner() );
	}

	@Test
	public void interstitial()
	{
		assertFalse( plugin.isInterstitalReady() );
		plugin.requestInterstital( "inter" );
		idle();
		assertEquals( "", UnityPlayer.message( "interstitialReceivedAd" ) );
		assertTrue( plugin.isInterstitalReady() );
		plugin.displayInterstital();
		assertEquals( "", UnityPlayer.message( "interstitialPresentingScreen" ) );
		assertEquals( "", UnityPlayer.message( "interstitialDismissingScreen" ) );
		assertFalse( plugin.isInterstitalReady() );
	}
}
