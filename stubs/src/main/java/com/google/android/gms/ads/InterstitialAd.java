// Stand-in for the Google Mobile Ads SDK's interstitial. loadAd answers on the main looper: an
// empty ad unit id fails as an invalid request, any other loads. show opens a loaded ad, which the
// user then closes; it is then used up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private String adUnitId;
	public AdRequest request;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd( Context context ) {}
	/**
	 * Setting the id again just replaces it in this stub, unlike the real SDK, which throws
	 * IllegalStateException when the ad unit id is set a second time.
	 */
	public void setAdUnitId( String adUnitId ) { this.adUnitId = adUnitId; }
	public String getAdUnitId() { return adUnitId; }
	public void setAdListener( AdListener listener ) { this.listener = listener; }
	public boolean isLoaded() { return loaded; }

	public void loadAd( AdRequest request )
	{
		this.request = request;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				loaded = adUnitId != null && adUnitId.length() > 0;
				if( loaded )
					listener.onAdLoaded();
				else
					listener.onAdFailedToLoad( AdRequest.ERROR_CODE_INVALID_REQUEST );
			}
		} );
	}

	public void show()
	{
		if( !loaded )
			return;
		loaded = false;
		listener.onAdOpened();
		listener.onAdClosed();
	}
}
