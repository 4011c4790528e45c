// Stand-in for the Flurry wallet's operation callback.
package com.flurry.android;

public interface FlurryWalletOperationHandler
{
	void onError( FlurryWalletError error );
	void onOperationSucceed();
}
