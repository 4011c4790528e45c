// Stand-in for the Vungle video ad SDK: no server is contacted. After init an ad is available;
// a display plays it through the listener (start, a view of the whole ad, end).
package com.vungle.sdk;

import android.content.Context;

public class VunglePub
{
	public interface EventListener
	{
		void onVungleAdStart();
		void onVungleAdEnd();
		void onVungleView( double watched, double length );
	}

	public static String appId, lastDisplay;
	public static int age = -1, gender = -1;
	public static boolean autoRotation, paused, soundEnabled = true;
	private static EventListener listener;
	private static final double AD_LENGTH = 15;

	public static void init( Context context, String appId ) { VunglePub.appId = appId; }
	public static void init( Context context, String appId, int age, int gender ) { init( context, appId ); VunglePub.age = age; VunglePub.gender = gender; }
	public static void setEventListener( EventListener listener ) { VunglePub.listener = listener; }
	public static void setAutoRotation( boolean autoRotation ) { VunglePub.autoRotation = autoRotation; }
	public static void onPause() { paused = true; }
	public static void onResume() { paused = false; }
	public static boolean isVideoAvailable() { return appId != null && appId.length() > 0 && !paused; }
	public static void setSoundEnabled( boolean enabled ) { soundEnabled = enabled; }
	public static boolean getSoundEnabled() { return soundEnabled; }

	public static boolean displayAdvert() { return play( "advert" ); }
	public static boolean displayIncentivizedAdvert( boolean showClose ) { return play( "incentivized close=" + showClose ); }
	public static boolean displayIncentivizedAdvert( String name, boolean showClose ) { return play( "incentivized " + name + " close=" + showClose ); }

	/**
	 * Unlike the real SDK, which shows the video in its own screen and reports events later, this
	 * stub fires all three listener events at once, before returning.
	 */
	private static boolean play( String what )
	{
		if( !isVideoAvailable() )
			return false;
		lastDisplay = what;
		if( listener != null )
		{
			listener.onVungleAdStart();
			listener.onVungleView( AD_LENGTH, AD_LENGTH );
			listener.onVungleAdEnd();
		}
		return true;
	}
}
