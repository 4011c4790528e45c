/*
 * Robolectric tests drive MobclixPlugin as the game would, then check the ad views it adds under
 * the activity's content and the events it reports through UnityPlayer.messages. Plugin work lands
 * on the main looper, so each step that creates, loads or shows something is followed by idle()
 * before any view or message is read. banner() takes the plugin's layout to be the content's first
 * child and the ad view to be that layout's first child.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MobclixPluginTest
{
	MobclixPlugin plugin = MobclixPlugin.instance();

	@Before
	public void setUp()
	{
		// A new Activity per test means views added by an earlier test are gone, and clearing
		// messages keeps old events from matching.
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	MobclixAdView banner()
	{
		ViewGroup content = UnityPlayer.currentActivity.findViewById( android.R.id.content );
		ViewGroup layout = (ViewGroup)content.getChildAt( 0 );
		// Null means the plugin's layout has no child left, which is how the destroy checks see
		// that the banner was removed.
		return layout.getChildCount() == 0 ? null : (MobclixAdView)layout.getChildAt( 0 );
	}

	@Test
	public void bannerLoadsAndIsClicked()
	{
		plugin.createBanner( 1, true );
		idle();
		MobclixAdView banner = banner();
		assertTrue( banner instanceof MobclixIABRectangleMAdView );
		assertEquals( "", UnityPlayer.message( "adDidLoad" ) );
		assertEquals( View.VISIBLE, banner.getVisibility() );
		banner.performClick();
		assertEquals( "", UnityPlayer.message( "adWasClicked" ) );
	}

	@Test
	public void callsRightAfterADestroyFromTheGamesThread() throws Exception
	{
		plugin.createBanner( 0, false );
		idle();
		// the game's thread queues each call before the UI thread has run the first destroy
		Thread game = new Thread( new Runnable()
		{
			public void run()
			{
				plugin.destroyBanner();
				plugin.destroyBanner();
				plugin.hideBanner( true );
				plugin.rotateAdView( 90 );
			}
		} );
		game.start();
		// join() makes sure all four calls are queued before idle() runs them in order on the main
		// looper; none may throw or bring a banner back.
		game.join();
		idle();
		assertNull( banner() );
	}

	@Test
	public void bannerControls()
	{
		plugin.createBanner( 0, false );
		idle();
		MobclixAdView banner = banner();
		plugin.setRefreshTime( 30000 );
		plugin.setAllowAutoplay( true );
		plugin.setRichMediaRequiresUserInteraction( true );
		// These are checked without idle(), so the settings must reach the current view at once.
		assertEquals( 30000, banner.refreshTime );
		assertTrue( banner.allowAutoplay && banner.richMediaRequiresUserInteraction );
		plugin.hideBanner( true );
		assertEquals( View.GONE, banner.getVisibility() );
		plugin.getAd();
		idle();
		// A hidden banner still loads: the getAd made while GONE takes loads to 1, and the one
		// made after showing takes it to 2.
		assertEquals( 1, banner.loads );
		plugin.hideBanner( false );
		plugin.getAd();
		idle();
		assertEquals( 2, banner.loads );
		plugin.rotateAdView( 90 );
		assertNotNull( banner.getAnimation() );
		plugin.destroyBanner();
		assertNull( banner() );
		assertTrue( banner.paused );
		UnityPlayer.messages.clear();
		// The destroyed, paused view is driven directly, and after resume its load results still
		// reach Unity as openAllocationLoaded and adDidFail.
		banner.getAd();
		banner.resume();
		banner.getAd();
		idle();
		assertEquals( "-750", UnityPlayer.message( "openAllocationLoaded" ) );
		assertEquals( "-503: Advertisement is not available at this time", UnityPlayer.message( "adDidFail" ) );
	}

	@Test
	public void fullScreenAd()
	{
		assertFalse( plugin.isFullScreenAdReady() );
		plugin.requestFullScreenAd();
		idle();
		assertEquals( "", UnityPlayer.message( "fullScreenAdDidLoad" ) );
		assertTrue( plugin.isFullScreenAdReady() );
		plugin.displayFullScreenAd();
		assertEquals( "", UnityPlayer.message( "fullScreenAdShown" ) );
		assertEquals( "", UnityPlayer.message( "fullScreenAdDismissed" ) );
		assertFalse( plugin.isFullScreenAdReady() );
		UnityPlayer.messages.clear();
		UnityPlayer.currentActivity.finish();
		// With the activity finishing, the combined request reports a failure and nothing is
		// shown.
		plugin.requestAndDisplayFullScreenAd();
		idle();
		assertEquals( "-503: Advertisement is not available at this time", UnityPlayer.message( "fullScreenAdDidFail" ) );
		assertNull( UnityPlayer.message( "fullScreenAdShown" ) );
		assertEquals( UnityPlayer.currentActivity.getResources().getDisplayMetrics().density, plugin.getScreenDensity(), 0 );
	}
}
