// Stand-in for the InMobi SDK's reward listener.
package com.inmobi.monetization;

import java.util.Map;

public interface IMIncentivisedListener
{
	void onIncentCompleted( IMInterstitial interstitial, Map<Object, Object> reward );
}
