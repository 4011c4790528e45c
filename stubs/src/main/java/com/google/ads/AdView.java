// Stand-in for the legacy AdMob SDK's banner: a View of its AdSize. loadAd answers later on the
// main looper, through the listener set by then: an empty ad unit id fails as an invalid request,
// any other loads; destroy drops an answer still pending. A click presents the ad's screen, leaves
// the app, and dismisses the screen.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad
{
	public final AdSize size;
	public final String adUnitId;
	public AdRequest request;
	private AdListener listener;

	public AdView( Activity activity, AdSize size, String adUnitId )
	{
		super( activity );
		this.size = size;
		this.adUnitId = adUnitId;
		setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				listener.onPresentScreen( AdView.this );
				listener.onLeaveApplication( AdView.this );
				listener.onDismissScreen( AdView.this );
			}
		} );
	}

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
				if( adUnitId == null || adUnitId.length() == 0 )
					listener.onFailedToReceiveAd( AdView.this, AdRequest.ErrorCode.INVALID_REQUEST );
				else
				{
					setText( adUnitId );
					listener.onReceiveAd( AdView.this );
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
