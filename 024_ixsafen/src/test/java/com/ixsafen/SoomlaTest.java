/*
 * Robolectric tests check that Soomla reads its game and environment keys from the application's
 * manifest meta-data in init and forwards store events to GrowHighway as text reports. Once init
 * has found no meta-data, Soomla stays silent. setUp clears GrowHighway's reports so each test
 * sees only its own.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.soomla.highway.lite.GrowHighway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class SoomlaTest
{
	Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		GrowHighway.getInstance().reports.clear();
	}

	@Test
	public void reportsTheStoreLifecycleWithTheManifestKeys()
	{
		Soomla soomla = new Soomla();
		soomla.init( activity );
		assertTrue( soomla.isActive() );
		assertEquals( "game", GrowHighway.getInstance().gameKey );
		assertEquals( "env", GrowHighway.getInstance().envKey );
		soomla.onBillingSupported();
		soomla.onMarketPurchaseStarted( "gem" );
		soomla.onMarketPurchaseFinished( "gem", "990000", "USD" );
		soomla.onMarketPurchaseFinished( "gem", "0.99", "USD" );
		soomla.onMarketPurchaseCancelled( "gem" );
		soomla.onRestoreTransactionsFinished( true );
		// Only the first onMarketPurchaseFinished for gem appears here; the second, priced 0.99,
		// adds no report.
		assertEquals( java.util.Arrays.asList( "billingSupported", "purchaseStarted gem", "purchaseFinished gem 990000 USD", "purchaseCancelled gem", "restoreFinished true" ),
				GrowHighway.getInstance().reports );
	}

	@Test
	public void withoutMetaDataEveryLaterCallIsIgnored()
	{
		// With metaData nulled in the shadow package info, init finds no keys, so isActive() is
		// true before init and false after it.
		shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).applicationInfo.metaData = null;
		Soomla soomla = new Soomla();
		assertTrue( soomla.isActive() );
		soomla.init( activity );
		assertFalse( soomla.isActive() );
		soomla.onBillingSupported();
		soomla.onMarketPurchaseFailed();
		assertTrue( GrowHighway.getInstance().reports.isEmpty() );
	}
}
