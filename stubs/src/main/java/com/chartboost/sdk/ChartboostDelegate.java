// Stand-in for the Chartboost SDK's delegate: the callbacks of the older instance API and of the
// newer static API side by side, each with a default body (should* answer true).
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate
{
	default boolean shouldRequestInterstitialsInFirstSession() { return true; }
	default boolean shouldRequestInterstitial( String location ) { return true; }
	default boolean shouldDisplayInterstitial( String location ) { return true; }
	default boolean shouldRequestMoreApps() { return true; }
	default boolean shouldDisplayMoreApps() { return true; }
	default boolean shouldDisplayLoadingViewForMoreApps() { return true; }
	default boolean shouldDisplayRewardedVideo( String location ) { return true; }

	default void didCacheInterstitial( String location ) {}
	default void didFailToLoadInterstitial( String location ) {}
	default void didFailToLoadInterstitial( String location, CBError.CBImpressionError error ) {}
	default void didShowInterstitial( String location ) {}
	default void didDismissInterstitial( String location ) {}
	default void didCloseInterstitial( String location ) {}
	default void didClickInterstitial( String location ) {}

	default void didCacheMoreApps() {}
	default void didCacheMoreApps( String location ) {}
	default void didFailToLoadMoreApps() {}
	default void didFailToLoadMoreApps( String location, CBError.CBImpressionError error ) {}
	default void didShowMoreApps() {}
	default void didDismissMoreApps() {}
	default void didDismissMoreApps( String location ) {}
	default void didCloseMoreApps() {}
	default void didCloseMoreApps( String location ) {}
	default void didClickMoreApps() {}
	default void didClickMoreApps( String location ) {}

	default void didCacheRewardedVideo( String location ) {}
	default void didFailToLoadRewardedVideo( String location, CBError.CBImpressionError error ) {}
	default void didCompleteRewardedVideo( String location, int reward ) {}
	default void didDismissRewardedVideo( String location ) {}
	default void didCloseRewardedVideo( String location ) {}
	default void didClickRewardedVideo( String location ) {}

	default void didFailToRecordClick( String url, CBError.CBClickError error ) {}
}
