/*
 * Bridges a Unity game to the InMobi SDK: public methods start ad loads, banner layout and
 * analytics calls, and SDK listener callbacks are sent back as named events to the
 * "InMobiAndroidManager" object. Each entry point first gets the current activity and returns
 * early with a log if there is none. It then posts the SDK work to the UI thread, so callers may
 * be on any thread. The banner and interstitial are kept in two fields that later show, state,
 * reload and destroy calls read. Banner visibility follows load results: hidden on creation and on
 * failure, shown on success.
 */
package com.ixsafen;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMobiPlugin extends InMobiPluginBase implements IMBannerListener, IMInterstitialListener, IMIncentivisedListener
{
	/**
	 * Current banner; null until createBanner builds one and again once destroyBanner's posted
	 * runnable has run, and loadBanner and destroyBanner return at once while it is null.
	 */
	private IMBanner _adView;
	/**
	 * Most recent interstitial; each load call replaces it, so getInterstitialState and
	 * showInterstitial refer to the newest request.
	 */
	private IMInterstitial _interstitial;	
	private final static String TAG = "Prime31.InMobiPlugin";
	
	
	/**
	 * The value is read inside the posted runnable: 0 means no logging, 1 debug and 2 verbose,
	 * while any other value leaves the SDK's level unchanged because the switch has no default.
	 */
	public void setLogLevel( final int logLevel )
	{
		Log.d( TAG, "setLogLevel method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "setLogLevel Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				switch( logLevel )
				{
					case 0:
						InMobi.setLogLevel( InMobi.LOG_LEVEL.NONE );
						break;
					case 1:
						InMobi.setLogLevel( InMobi.LOG_LEVEL.DEBUG );
						break;
					case 2:
						InMobi.setLogLevel( InMobi.LOG_LEVEL.VERBOSE );
						break;
				}
			}
		} );
	}
	
	
	/**
	 * Only a non-null, non-empty appId reaches the SDK; the optional parameter string is passed on
	 * right after initialization, inside the same UI-thread runnable.
	 */
	public void initialize( final String appId, final String optionalInMobiParams )
	{
		Log.d( TAG, "initialize method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "initialize Activity is null" );
			return;
		}
		
		if( appId != null && !appId.equalsIgnoreCase( "" ) )
		{
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					InMobi.initialize( getActivity(), appId );
					InMobiPluginExtra.setOptionalParams( optionalInMobiParams );					
				}
			} );
		}
		else
			Log.d( TAG, "inmobi appid is null" );
	}
	
	
	/**
	 * This and the analytics wrappers below share one shape: activity check, then a UI-thread post
	 * where the JSON attribute text is turned into a string map by fromJSON.
	 */
	public void startSessionManually( final String jsonMap )
	{
		Log.d( TAG, "startSessionManually method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "startSessionManually Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// fromJSON yields null for null, empty or unparseable text, so the SDK then
				// receives null rather than an empty map.
				InMobiAnalytics.startSessionManually( fromJSON( jsonMap ) );
			}
		} );
	}
	
	
	public void endSessionManually( final String jsonMap )
	{
		Log.d( TAG, "endSessionManually method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "endSessionManually Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.endSessionManually( fromJSON( jsonMap ) );
			}
		} );
	}
	
	
	public void beginSection( final String sectionName, final String jsonMap )
	{
		Log.d( TAG, "beginSection method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "beginSection Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.beginSection( sectionName, fromJSON( jsonMap ) );
			}
		} );
	}
	
	
	public void endSection( final String sectionName, final String jsonMap )
	{
		Log.d( TAG, "endSection method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "endSection Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.endSection( sectionName, fromJSON( jsonMap ) );
			}
		} );
	}
	
	
	public void tagEvent( final String eventName, final String jsonMap )
	{
		Log.d( TAG, "tagEvent method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "tagEvent Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.tagEvent( eventName, fromJSON( jsonMap ) );
			}
		} );	
	}
	

	public void reportCustomGoal( final String goalName )
	{
		Log.d( TAG, "reportCustomGoal method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "reportCustomGoal Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.reportCustomGoal( goalName );
			}
		} );
	}

	
	public void setUserAttribute( final String key, final String value )
	{
		Log.d( TAG, "setUserAttribute method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "setUserAttribute Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				InMobiAnalytics.setUserAttribute( key, value );
			}
		} );
	}

	
	/**
	 * Both the interstitial and the incentivised listener are attached here, so reward completion
	 * reaches onIncentCompleted for app-id loads.
	 */
	public void loadInterstitial( final String appId )
	{
		Log.d( TAG, "loadInterstitial method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "loadInterstitial Activity is null" );
			return;
		}
		
		if( appId != null && !appId.equalsIgnoreCase( "" ) )
		{
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					_interstitial = new IMInterstitial( getActivity(), appId );
					_interstitial.setIMInterstitialListener( InMobiPlugin.this );
					_interstitial.setIMIncentivisedListener( InMobiPlugin.this );

					// send in the unity parameter with the request
					HashMap<String, String> requestParams = new HashMap<String, String>();
					requestParams.put( "tp", "p_unity" );
					_interstitial.setRequestParams( requestParams );

					_interstitial.loadInterstitial();
				}
			} );
		}
		else
			Log.d( TAG, "loadInterstitial inmobi appid is null" );
	}
	
	
	/**
	 * Zero and negative slot ids are rejected before posting; only the interstitial listener is
	 * attached in this variant.
	 */
	public void loadInterstitialWithSlotId( final long slotId )
	{
		Log.d( TAG, "loadInterstitialWithSlotId method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "loadInterstitialWithSlotId Activity is null" );
			return;
		}
		
		if( slotId <= 0 )
		{
			Log.d( TAG, "loadInterstitialWithSlotId inmobi slotId is invalid" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_interstitial = new IMInterstitial( getActivity(), slotId );
				_interstitial.setIMInterstitialListener( InMobiPlugin.this );

				// send in the unity parameter with the request
				HashMap<String, String> requestParams = new HashMap<String, String>();
				requestParams.put( "tp", "p_unity" );
				_interstitial.setRequestParams( requestParams );

				_interstitial.loadInterstitial();
			}
		} );
	}


	/**
	 * Returns "None" before any load has created an interstitial; otherwise the text of the SDK's
	 * current state.
	 */
	public String getInterstitialState()
	{
		if( _interstitial == null )
			return "None";
		else
			return _interstitial.getState().toString();
	}

	
	/**
	 * The null check runs on the caller's thread, and the READY state is checked again on the UI
	 * thread, so a request still loading only logs instead of showing.
	 */
	public void showInterstitial()
	{
		Log.d( TAG, "showInterstitial method called" );
		
		if( _interstitial == null )
		{
			Log.i( TAG, "there is no interstitial loaded" );
			return;
		}
		
		if( getActivity() == null )
		{
			Log.e( TAG, "showInterstitial Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _interstitial.getState() == IMInterstitial.State.READY )
					_interstitial.show();
				else
					Log.i( TAG, "interstitial is not yet in the ready state" );
			}
		} );
	}


	/**
	 * alignment is handed to prepLayout, adSize picks the ad unit and its size, and
	 * refreshInterval is given to the new banner unchanged.
	 */
	public void createBanner( final int alignment, final int adSize, final String appId, final int refreshInterval )
	{
		Log.d( TAG, "createBanner method called" );
		if( getActivity() == null )
		{
			Log.e( TAG, "createBanner Activity is null" );
			return;
		}
		
		if( appId != null && !appId.equalsIgnoreCase( "" ) )
		{
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					// An existing banner is torn down before a new one is built, so the shared
					// layout holds at most one banner.
					if( _adView != null )
						destroyBanner();

					// Sizes are in density-independent units; each supported case sets its own,
					// e.g. unit 11 gives 728 by 90.
					int width = 320;
					int height = 50;
					// adSize is the InMobi ad unit id
					switch( adSize )
					{
						case 10:
							_adView = new IMBanner( getActivity(), appId, 10 );
							width = 300;
							height = 250;
							break;
						case 11:
							_adView = new IMBanner( getActivity(), appId, 11 );
							width = 728;
							height = 90;
							break;
						case 12:
							_adView = new IMBanner( getActivity(), appId, 12 );
							width = 468;
							height = 60;
							break;
						case 15:
							_adView = new IMBanner( getActivity(), appId, 15 );
							width = 320;
							height = 50;
							break;
					}

					// any other size builds no banner
					if( _adView == null )
					{
						Log.e( TAG, "createBanner adSize is not supported: " + adSize );
						return;
					}

					// Density turns these units into pixels: at 1.5, unit 12's 468 by 60 becomes
					// 702 by 90, and the int cast drops any fraction.
					float scale = getActivity().getResources().getDisplayMetrics().density;

					// prepLayout creates the shared layout or detaches it from its old parent, so
					// addContentView below can attach it again.
					prepLayout( alignment );

					width = (int)( width * scale );
					height = (int)( height * scale );

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( width, height );
					_adView.setLayoutParams( params );

					getActivity().addContentView( _layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
					_layout.addView( _adView, params );
					// Kept hidden until onBannerRequestSucceeded makes it visible, so an empty
					// slot is not shown.
					_layout.setVisibility( LinearLayout.INVISIBLE );

					// Listener, refresh interval and request parameters are all set before the
					// load request at the end of this runnable.
					_adView.setIMBannerListener( InMobiPlugin.this );
					_adView.setRefreshInterval( refreshInterval );

					// send in the unity parameter with the request
					HashMap<String, String> requestParams = new HashMap<String, String>();
					requestParams.put( "tp", "p_unity" );
					_adView.setRequestParams( requestParams );

					_adView.loadBanner();
				}
			} );
		}
		else
			Log.d( TAG, "createBanner inmobi appid is null" );
	}
	
	
	/**
	 * Asks the existing banner for a fresh ad; does nothing before createBanner has built one.
	 */
	public void loadBanner()
	{
		Log.d( TAG, "loadBanner method called" );
		if( _adView == null )
			return;
		
		if( getActivity() == null )
		{
			Log.e( TAG, "loadBanner Activity is null" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_adView.loadBanner();
			}
		} );
	}
	
	
	/**
	 * Removes every child of the shared layout and hides it with GONE so it takes no space; the
	 * layout itself is kept for the next createBanner.
	 */
	public void destroyBanner()
	{
		Log.d( TAG, "destroyBanner method called" );
		if( _adView == null )
			return;
		
		if( getActivity() == null )
		{
			Log.e( TAG, "destroyBanner Activity is null" );
			return;
		}

		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_layout.removeAllViews();
				_layout.setVisibility( LinearLayout.GONE );
				_adView = null;
			}
		} );
	}


	/**
	 * Every callback below logs and forwards its event to the same receiving object, whose method
	 * name matches the callback.
	 */
	@Override
	public void onDismissInterstitialScreen( IMInterstitial interstitial )
	{
		Log.d( TAG, "onDismissInterstitialScreen callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onDismissInterstitialScreen", "" );
	}


	@Override
	public void onInterstitialFailed( IMInterstitial interstitial, IMErrorCode errorCode )
	{
		Log.d( TAG, "onInterstitialFailed callback called" );
		
		// The error is sent as its enum position, e.g. the first constant sends "0", so the
		// receiver must map numbers using the same constant order.
		UnitySendMessage( "InMobiAndroidManager", "onInterstitialFailed", String.valueOf( errorCode.ordinal() ) );
	}


	@Override
	public void onInterstitialInteraction( IMInterstitial interstitial, Map<String, String> params )
	{
		Log.d( TAG, "onInterstitialInteraction callback called" );
		
		// Interaction parameters are sent as JSON text, or "{}" if building it fails.
		UnitySendMessage( "InMobiAndroidManager", "onInterstitialInteraction", mapToJSON( params ) );
	}


	@Override
	public void onInterstitialLoaded( IMInterstitial interstitial )
	{
		Log.d( TAG, "onInterstitialLoaded callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onInterstitialLoaded", "" );
	}


	/**
	 * Both onLeaveApplication overloads send the same event name, so the receiver gets the same
	 * event for banner and interstitial.
	 */
	@Override
	public void onLeaveApplication( IMInterstitial interstitial )
	{
		Log.d( TAG, "onLeaveApplication callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onLeaveApplication", "" );
	}


	@Override
	public void onShowInterstitialScreen( IMInterstitial interstitial )
	{
		Log.d( TAG, "onShowInterstitialScreen callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onShowInterstitialScreen", "" );
	}


	@Override
	public void onBannerInteraction( IMBanner banner, Map<String, String> params )
	{
		Log.d( TAG, "onBannerInteraction callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onBannerInteraction", mapToJSON( params ) );
	}


	@Override
	public void onBannerRequestFailed( IMBanner banner, IMErrorCode errorCode )
	{
		Log.d( TAG, "onBannerRequestFailed callback called" );

		UnitySendMessage( "InMobiAndroidManager", "onBannerRequestFailed", String.valueOf( errorCode.ordinal() ) );
		
		// Hides the banner area again after a failed request, matching the state it had before
		// loading.
		_layout.setVisibility( LinearLayout.INVISIBLE );
	}


	@Override
	public void onBannerRequestSucceeded( IMBanner banner )
	{
		Log.d( TAG, "onBannerRequestSucceeded callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onBannerRequestSucceeded", "" );
		
		_layout.setVisibility( LinearLayout.VISIBLE );
	}


	@Override
	public void onDismissBannerScreen( IMBanner banner )
	{
		Log.d( TAG, "onDismissBannerScreen callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onDismissBannerScreen", "" );
	}


	@Override
	public void onShowBannerScreen( IMBanner banner )
	{
		Log.d( TAG, "onShowBannerScreen callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onShowBannerScreen", "" );
	}


	@Override
	public void onLeaveApplication( IMBanner banner )
	{
		Log.d( TAG, "onLeaveApplication callback called" );
		
		UnitySendMessage( "InMobiAndroidManager", "onLeaveApplication", "" );
	}
	

	@Override
	public void onIncentCompleted( IMInterstitial interstitial, Map<Object, Object> map )
	{
		Log.d( TAG, "onIncentCompleted callback called" );
		
		// The reward map is sent as JSON text first; afterwards each entry is written to the log
		// as key:value.
		UnitySendMessage( "InMobiAndroidManager", "onIncentCompleted", mapToJSONObject( map ) );
		
		 Iterator<Object> iter = map.keySet().iterator();
         while( iter.hasNext() )
         {
             String key = iter.next().toString();
             String value = map.get(key).toString();
             Log.d( "onIncentCompleted", key +":"+value );
         }
	}
}
