// Stand-in for the InMobi SDK's interstitial. loadInterstitial answers on the main looper: an
// app id of letters and digits, or a slot id, loads (READY); any other fails. show works only when
// READY: the screen shows, a rewarded listener hears the reward, and the screen is dismissed.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IMInterstitial
{
	public enum State { INIT, LOADING, READY, ACTIVE, UNKNOWN }

	public final String id;
	private final boolean valid;
	private State state = State.INIT;
	private IMInterstitialListener listener;
	private IMIncentivisedListener incentivisedListener;
	public Map<String, String> params;
	private final Handler main = new Handler( Looper.getMainLooper() );

	public IMInterstitial( Activity activity, String appId ) { id = appId; valid = appId.matches( "[A-Za-z0-9]+" ); }
	public IMInterstitial( Activity activity, long slotId ) { id = Long.toString( slotId ); valid = true; }

	public void setIMInterstitialListener( IMInterstitialListener listener ) { this.listener = listener; }
	public void setIMIncentivisedListener( IMIncentivisedListener listener ) { incentivisedListener = listener; }
	public void setRequestParams( Map<String, String> params ) { this.params = params; }
	public State getState() { return state; }

	public void loadInterstitial()
	{
		state = State.LOADING;
		main.post( new Runnable()
		{
			public void run()
			{
				state = valid ? State.READY : State.INIT;
				if( valid )
					listener.onInterstitialLoaded( IMInterstitial.this );
				else
					listener.onInterstitialFailed( IMInterstitial.this, IMErrorCode.INVALID_REQUEST );
			}
		} );
	}

	public void show()
	{
		if( state != State.READY )
			return;
		state = State.ACTIVE;
		listener.onShowInterstitialScreen( this );
		if( incentivisedListener != null )
		{
			Map<Object, Object> reward = new HashMap<Object, Object>();
			reward.put( "id", id );
			incentivisedListener.onIncentCompleted( this, reward );
		}
		state = State.INIT;
		listener.onDismissInterstitialScreen( this );
	}
}
