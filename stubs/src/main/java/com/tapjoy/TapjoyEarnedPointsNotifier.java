// Stand-in for the Tapjoy SDK's callback TapjoyEarnedPointsNotifier.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier
{
	void earnedTapPoints( int amount );
}
