// Stand-in for the InMobi SDK's banner: a View. loadBanner answers on the main looper: an app id
// of letters and digits loads, any other fails as an invalid request. A click opens the ad's
// screen, reports the interaction with the request parameters, and leaves the app.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class IMBanner extends TextView
{
	public final String appId;
	public final int slotSize;
	public int refreshInterval, loads;
	private IMBannerListener listener;
	private Map<String, String> params = new HashMap<String, String>();

	public IMBanner( Activity activity, String appId, int slotSize )
	{
		super( activity );
		this.appId = appId;
		this.slotSize = slotSize;
		setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				listener.onShowBannerScreen( IMBanner.this );
				listener.onBannerInteraction( IMBanner.this, params );
				listener.onDismissBannerScreen( IMBanner.this );
				listener.onLeaveApplication( IMBanner.this );
			}
		} );
	}

	public void setIMBannerListener( IMBannerListener listener ) { this.listener = listener; }
	public void setRefreshInterval( int seconds ) { refreshInterval = seconds; }
	public void setRequestParams( Map<String, String> params ) { this.params = params; }

	public void loadBanner()
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				// Without a listener nothing loads and no text is set in this stub, unlike the
				// real banner, which loads whether or not a listener is set.
				if( listener == null )
					return;
				if( appId.matches( "[A-Za-z0-9]+" ) )
				{
					loads++;
					setText( appId + " " + slotSize );
					listener.onBannerRequestSucceeded( IMBanner.this );
				}
				else
					listener.onBannerRequestFailed( IMBanner.this, IMErrorCode.INVALID_REQUEST );
			}
		} );
	}
}
