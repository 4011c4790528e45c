// Stand-in for the Tapjoy SDK's callback TapjoyNotifier.
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints( String currencyName, int pointTotal );
	void getUpdatePointsFailed( String error );
}
