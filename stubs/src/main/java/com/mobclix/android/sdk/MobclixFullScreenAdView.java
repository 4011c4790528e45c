// Stand-in for the Mobclix SDK's full-screen ad. A request answers on the main looper: it loads
// while the activity is alive and fails with -503 once it is finishing. Displaying a loaded ad
// presents it and, when the user closes it, dismisses it; the ad is then used up.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MobclixFullScreenAdView
{
	private final Activity activity;
	private final List<MobclixFullScreenAdViewListener> listeners = new ArrayList<MobclixFullScreenAdViewListener>();
	private boolean hasAd;

	public MobclixFullScreenAdView( Activity activity ) { this.activity = activity; }
	public void addMobclixAdViewListener( MobclixFullScreenAdViewListener listener ) { listeners.add( listener ); }
	public boolean hasAd() { return hasAd; }
	public void requestAd() { request( false ); }
	public void requestAndDisplayAd() { request( true ); }

	private void request( final boolean display )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				hasAd = !activity.isFinishing();
				for( MobclixFullScreenAdViewListener listener : listeners )
				{
					if( hasAd )
						listener.onFinishLoad( MobclixFullScreenAdView.this );
					else
						listener.onFailedLoad( MobclixFullScreenAdView.this, -503 );
				}
				if( display )
					displayRequestedAd();
			}
		} );
	}

	public boolean displayRequestedAd()
	{
		if( !hasAd )
			return false;
		hasAd = false;
		for( MobclixFullScreenAdViewListener listener : listeners )
			listener.onPresentAd( this );
		for( MobclixFullScreenAdViewListener listener : listeners )
			listener.onDismissAd( this );
		return true;
	}
}
