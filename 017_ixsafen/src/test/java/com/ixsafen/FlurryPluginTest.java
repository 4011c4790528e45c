/*
 * Covers the four-flag Flurry session start, ad fetching and display, cookies, and the wallet,
 * whose currency changes reach Unity through an observer. The tests share the same static library
 * state. So setUp resets messages and events, and session counts are compared with their starting
 * value.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryWallet;
import com.flurry.android.FlurryWalletError;
import com.flurry.android.FlurryWalletOperationHandler;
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
	public void sessionWithAdsFollowsTheGameLifecycleAndLogsEvents()
	{
		int open = FlurryAgent.openSessions;
		plugin.onStartSession( "key", true, false, true );
		// The session start posts work to the main looper, so the looper is idled before the
		// session count and ad flags are checked.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( open + 1, FlurryAgent.openSessions );
		// With the third flag false, uncaught exceptions are not captured.
		assertFalse( FlurryAgent.captureUncaughtExceptions );
		assertTrue( FlurryAds.initialized && FlurryAds.testAds );
		FlurryPlugin.onStop();
		FlurryPlugin.onStart();
		// A stop followed by a start leaves the count where it was.
		assertEquals( open + 1, FlurryAgent.openSessions );
		plugin.logEventWithParams( "c", "{\"k\":\"v\"}" );
		plugin.logTimedEvent( "t" );
		plugin.endTimedEvent( "t" );
		assertEquals( java.util.Arrays.asList( "c {k=v}", "t (timed)", "end t" ), FlurryAgent.events );
	}

	@Test
	public void fetchesAndDisplaysAdsAndAnswersAvailability()
	{
		plugin.onStartSession( "key", true, false, false );
		shadowOf( Looper.getMainLooper() ).idle();
		plugin.fetchAdsForSpace( "full", 2 );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "full", UnityPlayer.message( "spaceDidReceiveAd" ) );
		plugin.isAdAvailable( "full", 2, 10 );
		assertEquals( "full", UnityPlayer.message( "adAvailableForSpace" ) );
		plugin.displayAd( "full", 2, 10 );
		// Displaying the full-screen space closes it again straight away.
		assertEquals( "full", UnityPlayer.message( "onAdClosed" ) );
		plugin.displayAd( "top", 1, 10 );
		// A size 1 ad is placed in the plugin's layout, tagged with its space name.
		assertNotNull( plugin._layout.findViewWithTag( "top" ) );
		plugin.addUserCookie( "a", "1" );
		plugin.addUserCookie( "b", "2" );
		assertEquals( 2, FlurryAds.cookies.size() );
	}

	@Test
	public void walletReportsEachChangeOrItsFailure()
	{
		// Only the wallet is needed for this test, so ads are left off.
		plugin.onStartSession( "key", false, true, false );
		plugin.addObserverForCurrency( "gold" );
		plugin.decrementCurrency( "gold", 5 );
		// Taking 5 from an empty balance fails, and the error names the currency.
		assertEquals( "insufficient gold", UnityPlayer.message( "onCurrencyValueFailedToUpdate" ) );
		// Adding through the library directly rather than through the plugin shows that the
		// observer reports every change, whatever its source.
		FlurryWallet.incrementWalletForCurrencyKey( "gold", 12.5f, new FlurryWalletOperationHandler()
		{
			public void onError( FlurryWalletError error ) { fail(); }
			public void onOperationSucceed() {}
		} );
		// The update message is the currency key and the new balance joined by a comma.
		assertEquals( "gold,12.5", UnityPlayer.message( "onCurrencyValueUpdated" ) );
		UnityPlayer.messages.clear();
		plugin.decrementCurrency( "gold", 2.5f );
		// Taking 2.5 from 12.5 sends exactly two messages, one of which is the update to 10.0.
		assertEquals( 2, UnityPlayer.messages.size() );
		assertEquals( "gold,10.0", UnityPlayer.message( "onCurrencyValueUpdated" ) );
		assertEquals( 10, plugin.getCurrencyAmount( "gold" ), 0 );
	}
}
