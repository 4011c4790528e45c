// Stand-in for the Tapjoy SDK's callback TapjoyFullScreenAdNotifier.
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier
{
	void getFullScreenAdResponse();
	void getFullScreenAdResponseFailed( int responseCode );
}
