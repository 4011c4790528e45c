// Stand-in for the legacy AdMob SDK's request: keeps its test devices and network extras.
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	public Set<String> testDevices = new HashSet<String>();
	public AdMobAdapterExtras extras;

	public AdRequest setTestDevices( Set<String> devices ) { testDevices = new HashSet<String>( devices ); return this; }
	public AdRequest setNetworkExtras( AdMobAdapterExtras extras ) { this.extras = extras; return this; }
}
