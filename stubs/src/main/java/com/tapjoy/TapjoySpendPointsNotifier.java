// Stand-in for the Tapjoy SDK's callback TapjoySpendPointsNotifier.
package com.tapjoy;

public interface TapjoySpendPointsNotifier
{
	void getSpendPointsResponse( String currencyName, int pointTotal );
	void getSpendPointsResponseFailed( String error );
}
