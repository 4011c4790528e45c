// Stand-in for the Soomla Highway reporting library: no server is contacted. initialize keeps the
// keys and calls the listener back; each report is kept as a line in reports.
package com.soomla.highway.lite;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * initialize calls onHighwayInitialized and then onHighwayConnected at once, on the caller's
 * thread, and never onHighwayDisconnected; each report only appends to reports and sends nothing.
 */
public class GrowHighway
{
	private static final GrowHighway instance = new GrowHighway();
	public String gameKey, envKey;
	public final List<String> reports = new ArrayList<String>();

	public static GrowHighway getInstance() { return instance; }

	public void initialize( Context context, String gameKey, String envKey, String referrer, HighwayEventListener listener )
	{
		this.gameKey = gameKey;
		this.envKey = envKey;
		listener.onHighwayInitialized();
		listener.onHighwayConnected();
	}

	private void report( String line ) { reports.add( line ); }

	public void onBillingSupported() { report( "billingSupported" ); }
	public void onBillingNotSupported() { report( "billingNotSupported" ); }
	public void onMarketPurchaseStarted( String itemId ) { report( "purchaseStarted " + itemId ); }
	public void onMarketPurchaseFinished( String itemId, long priceInMicros, String currency ) { report( "purchaseFinished " + itemId + " " + priceInMicros + " " + currency ); }
	public void onMarketPurchaseFailed() { report( "purchaseFailed" ); }
	public void onMarketPurchaseCancelled( String itemId ) { report( "purchaseCancelled " + itemId ); }
	public void onRestoreTransactionsStarted() { report( "restoreStarted" ); }
	public void onRestoreTransactionsFinished( boolean success ) { report( "restoreFinished " + success ); }
}
