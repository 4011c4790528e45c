// Stand-in for the Google Mobile Ads SDK's banner: a View of its AdSize. loadAd answers later on
// the main looper, through the listener set by then: an empty ad unit id fails as an invalid
// request, any other loads; destroy drops an answer still pending. A click opens the ad, leaves
// the app, and closes the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView
{
	public String adUnitId;
	public AdSize size;
	public AdRequest request;
	private AdListener listener;

	public AdView( Context context )
	{
		super( context );
		setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				listener.onAdOpened();
				listener.onAdLeftApplication();
				listener.onAdClosed();
			}
		} );
	}

	public void setAdUnitId( String adUnitId ) { this.adUnitId = adUnitId; }
	public void setAdSize( AdSize size ) { this.size = size; }
	public void setAdListener( AdListener listener ) { this.listener = listener; }
	/** A destroyed banner answers no load that is still pending. */
	public void destroy() { listener = null; }

	public void loadAd( final AdRequest request )
	{
		this.request = request;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				if( listener == null )
					return;
				// A missing ad unit id fails through the listener here, while the SDK's loadAd
				// throws IllegalStateException when the ad unit id or ad size is unset.
				if( adUnitId == null || adUnitId.length() == 0 )
					listener.onAdFailedToLoad( AdRequest.ERROR_CODE_INVALID_REQUEST );
				else
				{
					setText( adUnitId );
					listener.onAdLoaded();
				}
			}
		} );
	}

	@Override
	protected void onMeasure( int widthSpec, int heightSpec )
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension( size.width < 0 ? MeasureSpec.getSize( widthSpec ) : (int)( size.width * density ), (int)( size.height * density ) );
	}
}
