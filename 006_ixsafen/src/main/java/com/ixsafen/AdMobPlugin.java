/*
 * Shows Google Mobile Ads banners and interstitials in the host activity and reports their events
 * back through UnitySendMessage. The setters store the default ad unit id, test device ids and the
 * child-directed flag. createBanner, refreshAd and requestInterstital read these fields each time
 * they build an AdRequest, so the setters should run before ads are requested. Every view and ad
 * call is wrapped in runSafelyOnUiThread, while callers may be on another thread;
 * isInterstitalReady blocks its caller until the UI thread answers. At most one banner and one
 * interstitial are held, and creating a new one replaces the previous one.
 */
package com.ixsafen;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AdMobPlugin extends AdMobPluginBase
{
	/**
	 * The single live banner, or null when there is none; each banner method returns early while
	 * it is null.
	 */
	private AdView _adView;
	private InterstitialAd _interstitial;	
	/**
	 * Default unit id from setPublisherId, used when createBanner gets no usable id of its own.
	 */
	private String _adUnitId;
	/**
	 * Result slot that the UI-thread checker in isInterstitalReady writes and the waiting caller
	 * then reads.
	 */
	private boolean _interstitialIsLoaded;
	private boolean _tagForChildDirectedTreatment;
	/**
	 * A set, so repeated ids are stored once and every later request gets all of them.
	 */
	private Set<String> _testDevices = new HashSet<String>();

	
	public void setPublisherId( String publisherId )
	{
		_adUnitId = publisherId;
	}
	
	
	public void setTagForChildDirectedTreatment( boolean isChildDirected )
	{
		_tagForChildDirectedTreatment = isChildDirected;
	}
	
	/**
	 * devices must be non-null, because its length is read at once. Calls accumulate: ["a","b"]
	 * followed by ["b","c"] leaves 3 ids.
	 */
	public void setTestDevices(String[] devices)
	{
		Log.i( "Prime31", "setting: " + String.valueOf(devices.length) + " test devices");
		
		for(int i = 0; i < devices.length; i++)
		{
			if( !_testDevices.contains( devices[i] ) )
				_testDevices.add(devices[i]);
		}
	
		Log.i( "Prime31", "total test devices: " + _testDevices.size() );
	}
	
	/**
	 * Passes a null id, so the banner uses the id stored by setPublisherId.
	 */
	public void createBannerLegacy( int size, int alignment )
	{
		createBanner( null, size, alignment );
	}

	@SuppressWarnings( "incomplete-switch" )
	public void createBanner( final String adUnitId, final int size, final int alignment )
	{
		// Without a default id or an explicit one there is nothing to request, so only a log line
		// is written.
		if( _adUnitId == null && adUnitId == null )
		{
			Log.i( "Prime31", "You cannot request a banner without first calling init!" );
			return;
		}

		// A null, empty or short id falls back to the default. For example, "abc" has length 3,
		// which is not above 5, so _adUnitId is used instead.
		final String adUnitForAd = ( adUnitId == null || adUnitId == "" || adUnitId.length() <= 5 ) ? _adUnitId : adUnitId;
		
		Log.i( "Prime31", "using adUnitId: " + adUnitForAd );
		Log.i( "Prime31", "ad created. current time: " + Calendar.getInstance().get( Calendar.SECOND ) );
	
		runSafelyOnUiThread( new Runnable() {
			public void run() {
				// kill and re-create
				if( _adView != null )
					destroyBanner();

				AdSize adSize = AdSize.SMART_BANNER;

				// Only size codes 0 through 4 construct an AdView, mapping in turn to BANNER,
				// MEDIUM_RECTANGLE, FULL_BANNER, LEADERBOARD and SMART_BANNER.
				switch( size )
				{
				case 0:
					_adView = new AdView( getActivity() );
					adSize = AdSize.BANNER;
					break;
					
				case 1:
					_adView = new AdView( getActivity() );
					adSize = AdSize.MEDIUM_RECTANGLE;
					break;
					
				case 2:
					_adView = new AdView( getActivity() );
					adSize = AdSize.FULL_BANNER;
					break;
					
				case 3:
					_adView = new AdView( getActivity() );
					adSize = AdSize.LEADERBOARD;
					break;
					
				case 4:
					_adView = new AdView( getActivity() );
					adSize = AdSize.SMART_BANNER;
					break;
				}
	
				_adView.setAdUnitId( adUnitForAd );
				_adView.setAdSize( adSize );
				_adView.setBackgroundColor( Color.TRANSPARENT );

				// load and add the layout to the main content view
				prepLayout( alignment );
				_layout.setVisibility( View.VISIBLE );
				_layout.addView( _adView );
				
				// The layout is attached to the activity's content view at full width and height
				// on every creation.
				getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );

				// Issues the first load request for the new banner, using the current test devices
				// and flag.
				refreshAd();
	
				// set the AdListener
				_adView.setAdListener( new BannerAdListener() );
			}
		});
	}


	public void destroyBanner()
	{
		if( _adView == null )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Empties and hides the shared layout before destroying the view, so no detached
				// banner stays on screen.
				_layout.removeAllViews();
				_layout.setVisibility( View.GONE );
				// Checked again because the field may have changed between posting this runnable
				// and running it.
				if( _adView != null )
					_adView.destroy();
				_adView = null;
			}
		});
	}


	public void hideBanner( final boolean shouldHide )
	{
		if( _adView == null )
			return;

		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				if( shouldHide )
					_adView.setVisibility( View.GONE );
				else
					_adView.setVisibility( View.VISIBLE );
			}
		});
	}


	public void refreshAd()
	{
		if( _adView == null )
			return;

		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				// A fresh request each time, so test devices added since the last load are
				// included. The child-directed tag is set only when the flag is true.
				AdRequest.Builder req = new AdRequest.Builder();
		        for( String device : _testDevices )
		        	req.addTestDevice( device );
		        if (_tagForChildDirectedTreatment)
		            req.tagForChildDirectedTreatment(_tagForChildDirectedTreatment);
		        
		        _adView.loadAd( req.build() );
			}
		});
	}
	

	/**
	 * Returns the view's current pixel height, which is 0.0 when no banner exists.
	 */
	public float getAdViewHeight()
	{
		if( _adView == null )
			return 0.0f;

		return _adView.getHeight();
	}
	
	
	public void requestInterstital( final String interstitialUnitId )
	{
		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				// Each call builds a new InterstitialAd and drops the reference to the previous
				// one, so readiness always refers to the latest request.
				_interstitial = new InterstitialAd( getActivity() );
				_interstitial.setAdUnitId( interstitialUnitId );
				_interstitial.setAdListener( new InterstitialListener() );
				
				AdRequest.Builder req = new AdRequest.Builder();
				for( String device : _testDevices )
					req.addTestDevice( device );
				if (_tagForChildDirectedTreatment)
		            req.tagForChildDirectedTreatment(_tagForChildDirectedTreatment);

				_interstitial.loadAd( req.build() );
			}
		});
	}
	
	
	public boolean isInterstitalReady()
	{
		if( _interstitial == null )
			return false;
		
		// the loaded flag is read on the UI thread while this thread waits for the result
		Runnable checker = new Runnable() {
			public void run()
			{
				_interstitialIsLoaded = _interstitial.isLoaded();
				// Locks the checker itself, the same monitor the caller holds. When this runs on
				// another thread, it cannot enter the block to notify until the caller's wait
				// releases that monitor, so the wake-up is not missed.
				synchronized (this) 
				{
					this.notify();
				}
			}
		};
		
		// Reset first so that a caught exception makes the method return false.
		_interstitialIsLoaded = false;
		synchronized (checker) 
		{
			try 
			{ 
				runSafelyOnUiThread( checker );
				checker.wait(); 
			}
			catch (Exception e) { Log.i( "Prime31", "exception checking for interstitial.isLoaded flag: " + e ); }
		}

		return _interstitialIsLoaded;
	}


	public void displayInterstital()
	{
		if( _interstitial == null )
			return;

		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				// A show call is made only once loading has finished; otherwise this call does
				// nothing.
				if( _interstitial.isLoaded() )
					_interstitial.show();
			}
		});
	}


	/**
	 * Forwards each interstitial event as a named message to the manager object, passing the unit
	 * id on load and the error code on failure.
	 */
	private final class InterstitialListener extends AdListener
	{
		public void onAdLoaded()
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialReceivedAd", _interstitial.getAdUnitId() );
			Log.d( "Prime31", "interstitial: onReceiveAd" );
		}

		public void onAdFailedToLoad( int errorCode )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialFailedToReceiveAd", String.valueOf( errorCode ) );

			// log out the error codes
			Log.d( "Prime31", "onFailedToReceiveAd. errorCode: " + String.valueOf( errorCode ) );

			// Only the four known codes get a readable name logged; any other code appears only as
			// the number above.
			switch( errorCode )
			{
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				Log.d( "Prime31", "ERROR_CODE_INTERNAL_ERROR" );
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				Log.d( "Prime31", "ERROR_CODE_INVALID_REQUEST" );
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				Log.d( "Prime31", "ERROR_CODE_NETWORK_ERROR" );
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				Log.d( "Prime31", "ERROR_CODE_NO_FILL" );
				break;
			}

		}

		public void onAdOpened()
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialPresentingScreen", "" );
			Log.d( "Prime31", "adView: presentingScreen" );
		}

		public void onAdClosed()
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialDismissingScreen", "" );
			Log.d( "Prime31", "adView: onDismissScreen" );
		}

		public void onAdLeftApplication()
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialLeavingApplication", "" );
			Log.d( "Prime31", "adView: onLeaveApplication" );
		}
		
	}

	/**
	 * Same callbacks as the interstitial listener, but sent under banner message names, with the
	 * failure message again carrying the numeric error code.
	 */
	private final class BannerAdListener extends AdListener
	{
		public void onAdLoaded()
		{
			Log.i( "Prime31", "ad loaded. current time: " + Calendar.getInstance().get( Calendar.SECOND ) );
			UnitySendMessage( "AdMobAndroidManager", "receivedAd", "" );
			Log.d( "Prime31", "adView: onReceiveAd" );
		}

		public void onAdFailedToLoad( int errorCode )
		{
			Log.i( "Prime31", "ad faled to load. current time: " + Calendar.getInstance().get( Calendar.SECOND ) );
			UnitySendMessage( "AdMobAndroidManager", "failedToReceiveAd", String.valueOf( errorCode ) );

			// log out the error codes
			Log.d( "Prime31", "onFailedToReceiveAd. errorCode: " + String.valueOf( errorCode ) );

			switch( errorCode )
			{
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				Log.d( "Prime31", "ERROR_CODE_INTERNAL_ERROR" );
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				Log.d( "Prime31", "ERROR_CODE_INVALID_REQUEST" );
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				Log.d( "Prime31", "ERROR_CODE_NETWORK_ERROR" );
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				Log.d( "Prime31", "ERROR_CODE_NO_FILL" );
				break;
			}
		}

		public void onAdOpened()
		{
			UnitySendMessage( "AdMobAndroidManager", "presentingScreen", "" );
			Log.d( "Prime31", "adView: presentingScreen" );
		}

		public void onAdClosed()
		{
			UnitySendMessage( "AdMobAndroidManager", "dismissingScreen", "" );
			Log.d( "Prime31", "adView: onDismissScreen" );
		}

		public void onAdLeftApplication()
		{
			UnitySendMessage( "AdMobAndroidManager", "leavingApplication", "" );
			Log.d( "Prime31", "adView: onLeaveApplication" );
		}
	}

}
