// Stand-in for the Flurry wallet: no server is contacted. It keeps an amount per currency,
// changed by increment and decrement (refused beyond the amount, or before initWalletModule),
// and tells each currency's observers of every change.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryWallet
{
	private static boolean initialized;
	private static final Map<String, Float> amounts = new HashMap<String, Float>();
	private static final Map<String, List<FlurryWalletHandler>> observers = new HashMap<String, List<FlurryWalletHandler>>();

	public static void initWalletModule( Context context ) { initialized = true; }

	public static void addObserverForCurrencyKey( String currency, FlurryWalletHandler handler )
	{
		if( !observers.containsKey( currency ) )
			observers.put( currency, new ArrayList<FlurryWalletHandler>() );
		observers.get( currency ).add( handler );
	}

	public static FlurryWalletInfo getLastReceivedValueForCurrencyKey( String currency )
	{
		return new FlurryWalletInfo( currency, amounts.containsKey( currency ) ? amounts.get( currency ) : 0 );
	}

	public static void incrementWalletForCurrencyKey( String currency, float amount, FlurryWalletOperationHandler handler )
	{
		change( currency, amount, handler );
	}

	public static void decrementWalletForCurrencyKey( String currency, float amount, FlurryWalletOperationHandler handler )
	{
		change( currency, -amount, handler );
	}

	private static void change( String currency, float delta, FlurryWalletOperationHandler handler )
	{
		float now = getLastReceivedValueForCurrencyKey( currency ).getCurrencyAmount() + delta;
		FlurryWalletError error = !initialized ? new FlurryWalletError( "wallet module not initialized" )
				: now < 0 ? new FlurryWalletError( "insufficient " + currency ) : null;
		if( error != null )
		{
			handler.onError( error );
			return;
		}
		amounts.put( currency, now );
		handler.onOperationSucceed();
		if( observers.containsKey( currency ) )
			for( FlurryWalletHandler observer : observers.get( currency ) )
				observer.onValueUpdated( getLastReceivedValueForCurrencyKey( currency ) );
	}
}
