/*
 * Exercises the InMobi plugin: targeting read from a JSON string at initialize, analytics reports,
 * and the banner and interstitial life cycles. It checks both what reaches Unity and the state the
 * library records. Ad loads finish through the main looper, so idle() runs before each result is
 * checked. setUp clears the shared targeting map.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.EducationType;
import com.inmobi.commons.GenderType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class InMobiPluginTest
{
	InMobiPlugin plugin = InMobiPlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		InMobi.targeting.clear();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void initializesWithTargeting()
	{
		// Enum values are given by name, the location parts are joined into one entry, the two
		// device id masks become a single value, dob is parsed as a date, and a blank value is
		// skipped.
		plugin.initialize( "app1", "{\"gender\":\"GENDER_FEMALE\",\"age\":\"30\",\"education\":\"EDUCATION_UNKNOWN\",\"city\":\"Paris\",\"state\":\"IDF\",\"country\":\"FR\","
				+ "\"deviceIdMasks\":\"EXCLUDE_ODIN1,EXCLUDE_UM5\",\"dob\":\"2000-02-03\",\"language\":\" \",\"state2\":\"x\"}" );
		// Log level 2 maps to VERBOSE.
		plugin.setLogLevel( 2 );
		assertEquals( "app1", InMobi.appId );
		assertEquals( InMobi.LOG_LEVEL.VERBOSE, InMobi.logLevel );
		assertEquals( GenderType.FEMALE, InMobi.targeting.get( "gender" ) );
		assertEquals( 30, InMobi.targeting.get( "age" ) );
		assertEquals( EducationType.UNKNOWN, InMobi.targeting.get( "education" ) );
		assertEquals( "Paris,IDF,FR", InMobi.targeting.get( "location" ) );
		assertEquals( 10, InMobi.targeting.get( "deviceIdMask" ) );
		assertEquals( 2000, ( (Calendar)InMobi.targeting.get( "dob" ) ).get( Calendar.YEAR ) );
		assertFalse( InMobi.targeting.containsKey( "language" ) );
		// With an empty app id the new targeting is not applied, so age stays at 30.
		plugin.initialize( "", "{\"age\":\"1\"}" );
		assertEquals( 30, InMobi.targeting.get( "age" ) );
	}

	@Test
	public void reportsAnalytics()
	{
		InMobiAnalytics.reports.clear();
		plugin.startSessionManually( "{\"a\":\"1\"}" );
		// A null parameter map logs only the event name.
		plugin.tagEvent( "buy", null );
		plugin.reportCustomGoal( "goal" );
		plugin.setUserAttribute( "k", "v" );
		plugin.endSection( "s", "{}" );
		assertEquals( java.util.Arrays.asList( "startSession {a=1}", "tagEvent buy", "goal goal", "attribute k=v", "endSection s {}" ), InMobiAnalytics.reports );
	}

	@Test
	public void bannerLoadsShowsAndIsDestroyed()
	{
		// Creates a banner with slot size 10 and a refresh interval of 30 inside the plugin's
		// layout, and starts a load.
		plugin.createBanner( 4, 10, "app1", 30 );
		idle();
		assertEquals( "", UnityPlayer.message( "onBannerRequestSucceeded" ) );
		assertEquals( View.VISIBLE, plugin._layout.getVisibility() );
		IMBanner banner = (IMBanner)plugin._layout.getChildAt( 0 );
		assertEquals( 10, banner.slotSize );
		assertEquals( 30, banner.refreshInterval );
		banner.performClick();
		// A click reports the interaction params, including the tp key, and then the app being
		// left.
		assertEquals( "{\"tp\":\"p_unity\"}", UnityPlayer.message( "onBannerInteraction" ) );
		assertEquals( "", UnityPlayer.message( "onLeaveApplication" ) );
		plugin.loadBanner();
		idle();
		// loadBanner reloads the same banner, so its load count reaches 2.
		assertEquals( 2, banner.loads );
		plugin.destroyBanner();
		assertEquals( 0, plugin._layout.getChildCount() );
		// Destroying the banner removes it and hides the layout completely.
		assertEquals( View.GONE, plugin._layout.getVisibility() );

		plugin.createBanner( 0, 15, "bad id", 0 );
		idle();
		// A failed load reports error code 0 and leaves the layout invisible but still laid out.
		assertEquals( "0", UnityPlayer.message( "onBannerRequestFailed" ) );
		assertEquals( View.INVISIBLE, plugin._layout.getVisibility() );

		// a size the plugin doesn't know builds no banner
		plugin.createBanner( 0, 99, "app1", 0 );
		idle();
		assertEquals( 0, plugin._layout.getChildCount() );
	}

	@Test
	public void interstitialShowsOnlyWhenReady()
	{
		plugin.loadInterstitial( "bad id" );
		// The state reads LOADING until the looper runs the load.
		assertEquals( "LOADING", plugin.getInterstitialState() );
		idle();
		assertEquals( "0", UnityPlayer.message( "onInterstitialFailed" ) );
		plugin.showInterstitial();
		// Showing an interstitial that is not ready sends nothing.
		assertNull( UnityPlayer.message( "onShowInterstitialScreen" ) );

		plugin.loadInterstitial( "app1" );
		idle();
		assertEquals( "READY", plugin.getInterstitialState() );
		plugin.showInterstitial();
		assertEquals( "", UnityPlayer.message( "onShowInterstitialScreen" ) );
		// Showing a ready ad reports the screen, then an incentive completion naming the id, then
		// the dismissal.
		assertEquals( "{\"id\":\"app1\"}", UnityPlayer.message( "onIncentCompleted" ) );
		assertEquals( "", UnityPlayer.message( "onDismissInterstitialScreen" ) );

		plugin.loadInterstitialWithSlotId( 0 );
		// Slot ids 0 and 42 both load, and the state afterwards is READY.
		plugin.loadInterstitialWithSlotId( 42 );
		idle();
		assertEquals( "READY", plugin.getInterstitialState() );
	}
}
