// Stand-in for the Flurry ads SDK's listener.
package com.flurry.android;

public interface FlurryAdListener
{
	void onAdClosed( String space );
	void onApplicationExit( String space );
	void onRenderFailed( String space );
	boolean shouldDisplayAd( String space, FlurryAdType type );
	void spaceDidFailToReceiveAd( String space );
	void spaceDidReceiveAd( String space );
	void onAdClicked( String space );
	void onAdOpened( String space );
	/**
	 * Unlike the Flurry SDK, whose listener declares these two without a body, this stub gives
	 * them empty defaults, so an implementer may leave them out.
	 */
	default void onVideoCompleted( String space ) {}
	default void onRendered( String space ) {}
}
