// Stand-in for the Google Mobile Ads SDK's request: keeps its test devices and child-directed tag.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public static final int ERROR_CODE_INTERNAL_ERROR = 0, ERROR_CODE_INVALID_REQUEST = 1, ERROR_CODE_NETWORK_ERROR = 2, ERROR_CODE_NO_FILL = 3;

	/**
	 * These public fields let code read back what the builder was given; the Google Mobile Ads
	 * AdRequest exposes no such fields.
	 */
	public final Set<String> testDevices;
	public final Boolean childDirected;

	private AdRequest( Builder builder ) { testDevices = builder.testDevices; childDirected = builder.childDirected; }

	public static class Builder
	{
		private final Set<String> testDevices = new HashSet<String>();
		private Boolean childDirected;

		public Builder addTestDevice( String device ) { testDevices.add( device ); return this; }
		public Builder tagForChildDirectedTreatment( boolean tag ) { childDirected = tag; return this; }
		public AdRequest build() { return new AdRequest( this ); }
	}
}
