// Stand-in for the Tapjoy SDK's callback TapjoyDisplayAdNotifier.
package com.tapjoy;

public interface TapjoyDisplayAdNotifier
{
	void getDisplayAdResponse( android.view.View adView );
	void getDisplayAdResponseFailed( String error );
}
