// Stand-in for the Tapjoy SDK's callback TapjoyAwardPointsNotifier.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier
{
	void getAwardPointsResponse( String currencyName, int pointTotal );
	void getAwardPointsResponseFailed( String error );
}
