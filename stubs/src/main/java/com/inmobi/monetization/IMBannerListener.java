// Stand-in for the InMobi SDK's banner listener.
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener
{
	void onBannerInteraction( IMBanner banner, Map<String, String> params );
	void onBannerRequestFailed( IMBanner banner, IMErrorCode error );
	void onBannerRequestSucceeded( IMBanner banner );
	void onDismissBannerScreen( IMBanner banner );
	void onShowBannerScreen( IMBanner banner );
	void onLeaveApplication( IMBanner banner );
}
