/*
 * Forwards in-app billing and purchase events to the Soomla GrowHighway singleton, but only when
 * that library is found on the classpath at runtime. A shared instance from instance() probes for
 * the library when it is created. init(activity) then reads the game and environment keys from the
 * manifest meta-data and starts the highway. Each event method checks the shared flag first and
 * logs or prints any exception instead of throwing it, so a missing or failing library never
 * breaks the caller.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.soomla.highway.lite.GrowHighway;
import com.soomla.highway.lite.HighwayEventListener;

public class Soomla
{
	/**
	 * Uses reflection so that a build without the library still loads this class. The flag becomes
	 * true only if both the class and its getInstance method resolve; otherwise it keeps its
	 * default of false.
	 */
	public Soomla()
	{
		// probe for the optional Soomla highway library at runtime
		try
		{
			Class<?> cls = Class.forName( "com.soomla.highway.lite.GrowHighway" );
			cls.getMethod( "getInstance" );
			_highwayExists = true;
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "Could not find Soomla highway. Disabling Soomla features." );
		}
		catch( NoSuchMethodException e )
		{
			e.printStackTrace();
		}
	}

	public boolean isActive()
	{
		return _highwayExists;
	}


	/**
	 * Call this once before any event method. The keys come from the application's manifest
	 * meta-data. If the app has no meta-data, metaData is null and getString throws a
	 * NullPointerException, which the catch below handles.
	 */
	public void init( Activity activity )
	{
		if( !_highwayExists )
			return;

		try
		{
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA );
			Bundle bundle = ai.metaData;
			String gameKey = bundle.getString( "SoomlaGameKey" );
			String envKey = bundle.getString( "SoomlaEnvKey" );
			// The listener callbacks only log. Initialization may finish asynchronously, after the
			// log line that follows this call.
			GrowHighway.getInstance().initialize( activity, gameKey, envKey, "prime31", new HighwayEventListener()
			{
				@Override
				public void onHighwayConnected()
				{
					Log.i( TAG, "Soomla Highway connected" );
				}


				@Override
				public void onHighwayDisconnected()
				{
					Log.i( TAG, "Soomla Highway disconnected" );
				}


				@Override
				public void onHighwayInitialized()
				{
					Log.i( TAG, "Soomla Highway initialized async" );
				}
			} );

			Log.i( TAG, "Soomla Highway initialized" );
		}
		catch( Exception e )
		{
			Log.w( TAG, "could not find the Soomla game key and/or env key in the AndroidManifest. Aborting all Soomla activity" );
			// Clearing the flag turns every later event method and log() into a no-op.
			_highwayExists = false;
		}
	}


	public void onBillingSupported()
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onBillingSupported();
			Log.i( TAG, "Soomla Highway: onBillingSupported" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	public void onBillingNotSupported()
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onBillingNotSupported();
			Log.i( TAG, "Soomla Highway: onBillingNotSupported" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	public void onMarketPurchaseStarted( String itemId )
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onMarketPurchaseStarted( itemId );
			Log.i( TAG, "Soomla Highway: onMarketPurchaseStarted" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	/**
	 * The price arrives as a string and is parsed to a long, so "990000" becomes 990000L. A null
	 * or non-numeric string throws NumberFormatException; the stack trace is printed and the event
	 * is not forwarded.
	 */
	public void onMarketPurchaseFinished( String itemId, String priceInMicrosString, String currencyCode )
	{
		if( !_highwayExists )
			return;

		try
		{
			long priceInMicros = Long.parseLong( priceInMicrosString );
			GrowHighway.getInstance().onMarketPurchaseFinished( itemId, priceInMicros, currencyCode );
			Log.i( TAG, "Soomla Highway: onMarketPurchaseFinished" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	public void onMarketPurchaseFailed()
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onMarketPurchaseFailed();
			Log.i( TAG, "Soomla Highway: onMarketPurchaseFailed" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	public void onMarketPurchaseCancelled( String itemId )
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onMarketPurchaseCancelled( itemId );
			Log.i( TAG, "Soomla Highway: onMarketPurchaseCancelled" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	public void onRestoreTransactionsStarted()
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onRestoreTransactionsStarted();
			Log.i( TAG, "Soomla Highway: onRestoreTransactionsStarted" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}


	public void onRestoreTransactionsFinished( boolean success )
	{
		if( !_highwayExists )
			return;

		try
		{
			GrowHighway.getInstance().onRestoreTransactionsFinished( success );
			Log.i( TAG, "Soomla Highway: onRestoreTransactionsFinished" );
		}
		catch( Exception e )
		{
			Log.i( TAG, e.toString() );
		}
	}

	/**
	 * Going through instance() creates the singleton on first use, which runs the library probe.
	 */
	public static void log( String message )
	{
		if( instance().isActive() )
			Log.i( TAG, message );
	}


	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static Soomla instance()
	{
		if( _instance == null )
			_instance = new Soomla();
		return _instance;
	}


	protected static final String TAG = "Prime31-Soomla";
	private static Soomla _instance;
	/**
	 * Set by the constructor's probe and cleared by a failed init; all forwarding methods check
	 * it.
	 */
	private boolean _highwayExists;
}
