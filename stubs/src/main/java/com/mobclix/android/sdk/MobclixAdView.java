// Stand-in for the Mobclix SDK's banner: a View of the size its subclass gives. getAd answers on
// the main looper: a banner on screen (attached to a parent) loads; one that isn't is first
// offered to open allocation (code -750) and, unless the listener takes it, fails with -503
// (no ad available). A paused banner loads nothing. A click reports the click.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends TextView
{
	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
	public boolean paused, allowAutoplay, richMediaRequiresUserInteraction;
	public long refreshTime;
	public int loads;
	private final int width, height;

	public MobclixAdView( Activity activity, int width, int height )
	{
		super( activity );
		this.width = width;
		this.height = height;
		setText( width + "x" + height );
		setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				for( MobclixAdViewListener listener : listeners )
					listener.onAdClick( MobclixAdView.this );
			}
		} );
	}

	public void addMobclixAdViewListener( MobclixAdViewListener listener ) { listeners.add( listener ); }
	public void pause() { paused = true; }
	public void resume() { paused = false; }
	public void setRefreshTime( long refreshTime ) { this.refreshTime = refreshTime; }
	public void setAllowAutoplay( boolean allow ) { allowAutoplay = allow; }
	public void setRichMediaRequiresUserInteraction( boolean requires ) { richMediaRequiresUserInteraction = requires; }

	@Override
	protected void onMeasure( int widthSpec, int heightSpec )
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension( (int)( width * density ), (int)( height * density ) );
	}

	public void getAd()
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				if( paused )
					return;
				for( MobclixAdViewListener listener : listeners )
				{
					if( getParent() != null )
					{
						loads++;
						listener.onSuccessfulLoad( MobclixAdView.this );
					}
					else if( !listener.onOpenAllocationLoad( MobclixAdView.this, -750 ) )
						listener.onFailedLoad( MobclixAdView.this, -503 );
				}
			}
		} );
	}
}
