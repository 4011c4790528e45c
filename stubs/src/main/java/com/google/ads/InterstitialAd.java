// Stand-in for the legacy AdMob SDK's interstitial. loadAd answers on the main looper: an empty ad
// unit id fails as an invalid request, any other makes it ready. show presents a ready ad, which
// the user then closes (dismissed); it is then used up.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
	public final String adUnitId;
	public AdRequest request;
	private AdListener listener;
	private boolean ready;

	public InterstitialAd( Activity activity, String adUnitId ) { this.adUnitId = adUnitId; }
	public void setAdListener( AdListener listener ) { this.listener = listener; }
	public boolean isReady() { return ready; }

	public void loadAd( AdRequest request )
	{
		this.request = request;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				ready = adUnitId != null && adUnitId.length() > 0;
				if( ready )
					listener.onReceiveAd( InterstitialAd.this );
				else
					listener.onFailedToReceiveAd( InterstitialAd.this, AdRequest.ErrorCode.INVALID_REQUEST );
			}
		} );
	}

	public void show()
	{
		if( !ready )
			return;
		ready = false;
		listener.onPresentScreen( this );
		listener.onDismissScreen( this );
	}
}
