// Stand-in for the Flurry wallet's error.
package com.flurry.android;

public class FlurryWalletError
{
	private final String message;

	public FlurryWalletError( String message ) { this.message = message; }
	public String getErrorMessage() { return message; }
}
