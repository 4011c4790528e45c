/*
 * Forwards ad calls to the static VunglePub API. init is the only place the activity and app id
 * reach the SDK, and it registers a listener that relays ad start, end and view events through
 * UnitySendMessage. The display calls are wrapped in Runnables handed to runSafelyOnUiThread.
 */
package com.ixsafen;

import com.vungle.sdk.VunglePub;

public class VunglePlugin extends VunglePluginBase
{
	public void init( String appId, final int age, final int gender )
	{
		// demographics are only passed on when both were supplied
		if( age > 0 && gender >= 0 )
			VunglePub.init( getActivity(), appId, age, gender );
		else
			VunglePub.init( getActivity(), appId );
			
		VunglePub.setEventListener(new VunglePub.EventListener()
		{
			public void onVungleAdStart() { UnitySendMessage( "onVungleAdStart", "" ); }
			public void onVungleAdEnd() { UnitySendMessage( "onVungleAdEnd", "" ); }
			public void onVungleView( double watched, double length )
			{
				// sent to Unity as "watched-length"
				UnitySendMessage( "onVungleView", String.format( "%f-%f", watched, length ) );
			}
		});
	}
	
	
	public void setAutoRotation( boolean shouldAutorotate )
	{
		VunglePub.setAutoRotation( shouldAutorotate );
	}

	
	public void onPause()
	{
		VunglePub.onPause();
	}

	
	public void onResume()
	{
		VunglePub.onResume();
	}
	
	
	public boolean isVideoAvailable()
	{
		return VunglePub.isVideoAvailable();
	}
	
	
	public void setSoundEnabled( boolean isEnabled )
	{
		VunglePub.setSoundEnabled( isEnabled );
	}
	
	
	public boolean isSoundEnabled()
	{
		return VunglePub.getSoundEnabled();
	}
	
	
	public void displayAdvert()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				VunglePub.displayAdvert();
			}
		});
	}
	
	
	public void displayIncentivizedAdvert( final boolean showCloseButton, final String name )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// name must be non-null. An empty name falls back to the overload without a name.
				if( name.length() > 0 )
					VunglePub.displayIncentivizedAdvert( name, showCloseButton );
				else
					VunglePub.displayIncentivizedAdvert( showCloseButton );
			}
		});
	}

}
