/*
 * Shows AdMob banner and interstitial ads for a Unity host. The setters store an ad unit id, a
 * child-directed flag and test devices, and these are read when each AdRequest is built. Every
 * view change is posted to the activity's UI thread, so null checks made before posting are
 * repeated inside the Runnable. A banner lives in the inherited _layout and is rebuilt on each
 * createBanner call. Ad callbacks go to Unity's AdMobAndroidManager through UnitySendMessage:
 * banner events come from this class and interstitial events from the inner listener.
 */
package com.ixsafen;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.util.HashSet;
import java.util.Set;

public class AdMobPlugin extends AdMobPluginBase implements AdListener
{
	/**
	 * Test devices build up across calls and are never removed. The whole set goes into every
	 * banner and interstitial request.
	 */
	private Set<String> _testDevices = new HashSet<String>();
	private AdView _adView;
	private InterstitialAd _interstitial;
	
	// internal data
	private String _adUnitId;
	/**
	 * When true, each request carries the tag_for_child_directed_treatment network extra set to 1.
	 */
	private boolean _tagForChildDirectedTreatment;
	
	
	/**
	 * Stores the fallback id that createBanner uses when it is not given a usable id.
	 */
	public void setPublisherId( final String adUnitId )
	{
		_adUnitId = adUnitId;
	}
	
	
	public void setTagForChildDirectedTreatment( final boolean tagForChildDirectedTreatment )
	{
		_tagForChildDirectedTreatment = tagForChildDirectedTreatment;
	}
	
	
	/**
	 * devices must not be null, because devices.length would throw a NullPointerException before
	 * any device is added.
	 */
	public void setTestDevices( String[] devices )
	{
		Log.i( "Prime31", "setting: " + String.valueOf( devices.length ) + " test devices" );
		
		for( int i = 0; i < devices.length; i++ )
		{
			// dont add dupes
			if( !_testDevices.contains( devices[i] ) )
				_testDevices.add( devices[i] );
		}
		
		Log.i( "Prime31", "total test devices: " + _testDevices.size() );
	}
	
	
	// legacy method that creates a banner using the ad unit id set via setPublisherId
	public void createBannerLegacy( final int type, final int alignment )
	{
		createBanner( null, type, alignment );
	}
	
	
	public void createBanner( final String adUnitId, final int type, final int alignment )
	{
		if( _adUnitId == null && adUnitId == null )
		{
			Log.i( "Prime31", "You cannot request a banner without first calling init!" );
			return;
		}
		// An id of five characters or fewer falls back to the stored one. For example, "abc"
		// (length 3) uses _adUnitId, while a six-character id is used as given.
		final String adUnitForAd = (adUnitId == null || adUnitId == "" || adUnitId.length() <= 5) ? _adUnitId : adUnitId;
		Log.i( "Prime31", "using adUnitId: " + adUnitForAd );
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// This Runnable already runs on the UI thread, so runOnUiThread inside
				// destroyBanner runs its teardown at once. The old banner is therefore gone before
				// the new one is built.
				if( _adView != null )
					destroyBanner();
				
				// Types 0 to 4 select BANNER, IAB_MRECT, IAB_BANNER, IAB_LEADERBOARD and
				// SMART_BANNER, in that order.
				switch( type )
				{
				case 0:
					_adView = new AdView( getActivity(), AdSize.BANNER, adUnitForAd );
					break;
				case 1:
					_adView = new AdView( getActivity(), AdSize.IAB_MRECT, adUnitForAd );
					break;
				case 2:
					_adView = new AdView( getActivity(), AdSize.IAB_BANNER, adUnitForAd );
					break;
				case 3:
					_adView = new AdView( getActivity(), AdSize.IAB_LEADERBOARD, adUnitForAd );
					break;
				case 4:
					_adView = new AdView( getActivity(), AdSize.SMART_BANNER, adUnitForAd );
					break;
				}
				
				prepLayout( alignment );
				_layout.addView( _adView );
				
				getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
				_layout.setVisibility( View.VISIBLE );
				
				// refreshAd is called from the UI thread here, so its Runnable runs immediately
				// and requests the first ad. The listener is attached only after that request is
				// issued.
				refreshAd();
				_adView.setAdListener( AdMobPlugin.this );
			}
		} );
	}
	
	
	public void destroyBanner()
	{
		// With no banner this returns before posting anything. The posted Runnable still checks
		// _adView again, because it runs later.
		if( _adView == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Empties the shared layout and hides it. Clearing _adView afterwards lets the
				// next createBanner, hideBanner or refreshAd see that no banner exists.
				_layout.removeAllViews();
				_layout.setVisibility( View.GONE );
				if( _adView != null )
					_adView.destroy();
				_adView = null;
			}
		} );
	}
	
	
	public void hideBanner( final boolean shouldHide )
	{
		if( _adView == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// a destroyBanner queued before this call has already cleared the banner
				if( _adView == null )
					return;
				
				if( shouldHide )
					_adView.setVisibility( View.GONE );
				else
					_adView.setVisibility( View.VISIBLE );
			}
		} );
	}
	
	
	public void refreshAd()
	{
		if( _adView == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// a destroyBanner queued before this call has already cleared the banner
				if( _adView == null )
					return;
				
		        AdRequest request = new AdRequest();
		        request.setTestDevices( _testDevices );
		        
		        if( _tagForChildDirectedTreatment )
		        {
		        	AdMobAdapterExtras extras = new AdMobAdapterExtras().addExtra( "tag_for_child_directed_treatment", 1 );
		        	request.setNetworkExtras( extras );
		        }
				
		        _adView.loadAd( request );
			}
		} );
	}
	
	
	/**
	 * Returns the banner's height in pixels, or 0 when there is no banner. A View also reports 0
	 * before it has been laid out.
	 */
	public float getAdViewHeight()
	{
		if( _adView == null )
			return 0;
		
		return _adView.getHeight();
	}
	
	
	public void requestInterstital( final String interstitialUnitId )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The interstitial is built once, with the first id passed in. Later calls reuse
				// it and ignore their own interstitialUnitId, loading a new ad into the same
				// object.
				if( _interstitial == null )
				{
					_interstitial = new InterstitialAd( getActivity(), interstitialUnitId );
					
					_interstitial.setAdListener( new InterstitialListener() );
				}
				
		        AdRequest request = new AdRequest();
		        request.setTestDevices( _testDevices );
		        
		        if( _tagForChildDirectedTreatment )
		        {
		        	AdMobAdapterExtras extras = new AdMobAdapterExtras().addExtra( "tag_for_child_directed_treatment", 1 );
		        	request.setNetworkExtras( extras );
		        }
		        
		        _interstitial.loadAd( request );
			}
		} );
	}
	
	
	/**
	 * Reads readiness directly on the caller's thread, without posting to the UI thread.
	 */
	public boolean isInterstitalReady()
	{
		if( _interstitial == null )
			return false;
		
		return _interstitial.isReady();
	}
	
	
	public void displayInterstital()
	{
		if( _interstitial == null )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Readiness is checked again on the UI thread. If no ad is loaded, nothing is
				// shown and no message is sent.
				if( _interstitial.isReady() )
					_interstitial.show();
			}
		} );
	}
	

	// AdListener
	
	public void onDismissScreen( Ad ad )
	{
		// This instance is the banner's AdListener, so these callbacks report banner events only.
		UnitySendMessage( "AdMobAndroidManager", "dismissingScreen", "" );
		Log.d( "Prime31", "adView: onDismissScreen" );
	}
	
	
	public void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode errorCode )
	{
		// The error code is sent as text through String.valueOf, which gives "null" for a null
		// code.
		UnitySendMessage( "AdMobAndroidManager", "failedToReceiveAd", String.valueOf( errorCode ) );
		Log.d( "Prime31", "onFailedToReceiveAd. errorCode: " + String.valueOf( errorCode ) );
	}

	
	public void onLeaveApplication( Ad ad )
	{
		UnitySendMessage( "AdMobAndroidManager", "leavingApplication", "" );
		Log.d( "Prime31", "adView: onLeaveApplication" );
	}

	
	public void onPresentScreen( Ad ad )
	{
		UnitySendMessage( "AdMobAndroidManager", "presentingScreen", "" );
		Log.d( "Prime31", "adView: presentingScreen" );
	}

	
	public void onReceiveAd( Ad ad )
	{
		UnitySendMessage( "AdMobAndroidManager", "receivedAd", "" );
		Log.d( "Prime31", "adView: onReceiveAd" );
	}
	
	
	/**
	 * A separate listener keeps interstitial events apart from banner events by sending message
	 * names that start with "interstitial".
	 */
	private final class InterstitialListener implements AdListener
	{
		public void onDismissScreen( Ad ad )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialDismissingScreen", "" );
			Log.d( "Prime31", "interstitial: onDismissScreen" );
		}

		
		public void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode errorCode )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialFailedToReceiveAd", String.valueOf( errorCode ) );
			Log.d( "Prime31", "interstitial onFailedToReceiveAd. errorCode: " + String.valueOf( errorCode ) );
		}

		
		public void onLeaveApplication( Ad ad )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialLeavingApplication", "" );
			Log.d( "Prime31", "interstitial: onLeaveApplication" );
		}

		
		public void onPresentScreen( Ad ad )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialPresentingScreen", "" );
			Log.d( "Prime31", "interstitial: presentingScreen" );
		}

		
		public void onReceiveAd( Ad ad )
		{
			UnitySendMessage( "AdMobAndroidManager", "interstitialReceivedAd", "" );
			Log.d( "Prime31", "interstitial: onReceiveAd" );
		}
	}

}
