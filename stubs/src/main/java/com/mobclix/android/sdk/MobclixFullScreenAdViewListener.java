// Stand-in for the Mobclix SDK's full-screen ad listener.
package com.mobclix.android.sdk;

public interface MobclixFullScreenAdViewListener
{
	void onPresentAd( MobclixFullScreenAdView view );
	void onDismissAd( MobclixFullScreenAdView view );
	String query();
	String keywords();
	void onFailedLoad( MobclixFullScreenAdView view, int errorCode );
	void onFinishLoad( MobclixFullScreenAdView view );
}
