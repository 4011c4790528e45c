/*
 * Robolectric tests call TapjoyPlugin's methods, then check what it reports through
 * UnityPlayer.messages and what it leaves on the TapjoyConnect instance. Each test calls init
 * first. Calls that post to the main looper are followed by idle() before results are read. One
 * display-ad test nulls the private _instance field so that instance() builds a plugin within that
 * test.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class TapjoyPluginTest
{
	TapjoyPlugin plugin = TapjoyPlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void connectsPreloadsAFullScreenAdAndReportsVideos()
	{
		plugin.init( "app", "secret", 1 );
		idle();
		// With the secret given, the preloaded ad reports "1" and one show is counted; after
		// setVideoCacheCount(0) and an empty secret it reports "0", and showFullScreenAd counts
		// none.
		assertEquals( "1", UnityPlayer.message( "fullScreenAdDidLoad" ) );
		assertEquals( "", UnityPlayer.message( "videoReady" ) );
		plugin.showFullScreenAd();
		assertEquals( 1, TapjoyConnect.getTapjoyConnectInstance().fullScreenAdsShown );
		assertEquals( "", UnityPlayer.message( "videoComplete" ) );
		plugin.setVideoCacheCount( 0 );
		plugin.init( "app", "", 1 );
		idle();
		assertEquals( "0", UnityPlayer.message( "fullScreenAdDidLoad" ) );
		plugin.showFullScreenAd();
		assertEquals( 0, TapjoyConnect.getTapjoyConnectInstance().fullScreenAdsShown );
	}

	@Test
	public void virtualCurrency()
	{
		plugin.init( "app", "secret", 0 );
		idle();
		plugin.awardTapPoints( 50 );
		// Balance trace: an award of 50 gives 50, spending 20 leaves 30, spending 31 fails with
		// the balance 30, the query still reads 30, and an award of 0 fails.
		assertEquals( "50", UnityPlayer.message( "getAwardPointsResponse" ) );
		assertEquals( "50", UnityPlayer.message( "earnedTapPoints" ) );
		plugin.spendTapPoints( 20 );
		assertEquals( "30", UnityPlayer.message( "getSpendPointsResponse" ) );
		plugin.spendTapPoints( 31 );
		assertEquals( "Balance too low: 30", UnityPlayer.message( "getSpendPointsResponseFailed" ) );
		plugin.getTapPoints();
		assertEquals( "30", UnityPlayer.message( "getUpdatePoints" ) );
		plugin.awardTapPoints( 0 );
		assertNotNull( UnityPlayer.message( "getAwardPointsResponseFailed" ) );
	}

	@Test
	public void displayAdShowsAtAnyAlignmentAgain()
	{
		plugin.init( "app", "secret", 0 );
		plugin.getDisplayAd( "1x1", true );
		idle();
		// An unknown size fails with the size in the text; 320x50 then loads with an empty
		// message.
		assertEquals( "unsupported display ad size: 1x1", UnityPlayer.message( "getDisplayAdResponseFailed" ) );
		plugin.getDisplayAd( "320x50", false );
		idle();
		assertEquals( "", UnityPlayer.message( "getDisplayAdResponse" ) );
		plugin.showDisplayAd( 0 );
		plugin.showDisplayAd( 6 );
		ViewGroup content = UnityPlayer.currentActivity.findViewById( android.R.id.content );
		// The plugin's layout is taken to be the content's last child; showing at alignment 0 and
		// then at 6 still leaves a single ad view in it.
		ViewGroup layout = (ViewGroup)content.getChildAt( content.getChildCount() - 1 );
		assertEquals( "320x50", ( (TextView)layout.getChildAt( 0 ) ).getText() );
		assertEquals( 1, layout.getChildCount() );
		plugin.destroyBanner();
		assertEquals( 0, layout.getChildCount() );
	}

	@Test
	public void aDisplayAdNeverShownIsDestroyed() throws Exception
	{
		java.lang.reflect.Field field = TapjoyPlugin.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		// With the static field set to null, instance() builds a new plugin.
		field.set( null, null );
		plugin = TapjoyPlugin.instance();
		plugin.init( "app", "secret", 0 );
		plugin.getDisplayAd( "320x50", false );
		idle();
		plugin.destroyBanner();
		plugin.showDisplayAd( 0 );
		// An ad destroyed before it was ever shown adds nothing to content on a later
		// showDisplayAd.
		assertEquals( 0, ( (ViewGroup)UnityPlayer.currentActivity.findViewById( android.R.id.content ) ).getChildCount() );
	}

	@Test
	public void dailyRewardAdLoadsUntilShown()
	{
		plugin.init( "app", "secret", 0 );
		plugin.getDailyRewardAd();
		idle();
		assertEquals( "1", UnityPlayer.message( "dailyRewardAdLoaded" ) );
		plugin.showDailyRewardAd();
		plugin.getDailyRewardAd();
		idle();
		// A loaded daily reward ad reports "1"; once it has been shown, the next request reports
		// "0".
		assertEquals( "0", UnityPlayer.message( "dailyRewardAdLoaded" ) );
	}

	@Test
	public void offersActionsAndUser()
	{
		plugin.init( "app", "secret", 0 );
		plugin.showOffers();
		plugin.enablePaidAppWithActionID( "paid" );
		plugin.actionComplete( "act" );
		plugin.setUserId( "user" );
		TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		// Each call is checked only by the value it leaves on the connect instance.
		assertEquals( 1, connect.offerWallsShown );
		assertEquals( "paid", connect.paidAppActionId );
		assertEquals( "act", connect.lastAction );
		assertEquals( "user", connect.userId );
	}
}
