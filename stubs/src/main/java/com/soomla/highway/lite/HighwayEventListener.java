// Stand-in for the Soomla Highway library's listener.
package com.soomla.highway.lite;

public interface HighwayEventListener
{
	void onHighwayConnected();
	void onHighwayDisconnected();
	void onHighwayInitialized();
}
