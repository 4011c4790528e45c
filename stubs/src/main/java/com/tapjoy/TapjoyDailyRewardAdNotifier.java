// Stand-in for the Tapjoy SDK's callback TapjoyDailyRewardAdNotifier.
package com.tapjoy;

public interface TapjoyDailyRewardAdNotifier
{
	void getDailyRewardAdResponse();
	void getDailyRewardAdResponseFailed( int responseCode );
}
