// Stand-in for the Mobclix SDK's banner listener.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
	String keywords();
	String query();
	void onSuccessfulLoad( MobclixAdView view );
	void onFailedLoad( MobclixAdView view, int errorCode );
	boolean onOpenAllocationLoad( MobclixAdView view, int openAllocationCode );
	void onCustomAdTouchThrough( MobclixAdView view, String string );
	void onAdClick( MobclixAdView view );
}
