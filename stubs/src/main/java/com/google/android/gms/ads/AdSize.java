// Stand-in for the Google Mobile Ads SDK's banner sizes, in dp (SMART_BANNER: full width, 50 high).
package com.google.android.gms.ads;

public class AdSize
{
	/**
	 * SMART_BANNER here is always 50 high; the SDK varies it by screen.
	 */
	public static final AdSize BANNER = new AdSize( 320, 50 ), MEDIUM_RECTANGLE = new AdSize( 300, 250 ), LEADERBOARD = new AdSize( 728, 90 ),
			FULL_BANNER = new AdSize( 468, 60 ),
			SMART_BANNER = new AdSize( -1, 50 );
	public final int width, height;

	private AdSize( int width, int height ) { this.width = width; this.height = height; }
}
