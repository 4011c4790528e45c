// Stand-in for the Flurry wallet's currency observer.
package com.flurry.android;

public interface FlurryWalletHandler
{
	void onError( FlurryWalletError error );
	void onValueUpdated( FlurryWalletInfo info );
}
