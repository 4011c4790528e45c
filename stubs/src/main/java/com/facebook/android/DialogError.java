// Stand-in for the legacy Facebook SDK's dialog error.
package com.facebook.android;

public class DialogError extends Throwable
{
	public final int errorCode;
	public final String failingUrl;

	public DialogError( String message, int errorCode, String failingUrl )
	{
		super( message );
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}
}
