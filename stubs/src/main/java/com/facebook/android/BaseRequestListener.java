// Stand-in for the legacy Facebook SDK's request listener whose failures are only logged.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
{
	public void onIOException( IOException e, Object state ) { Log.e( "Facebook", e.getMessage() ); }
	public void onFileNotFoundException( FileNotFoundException e, Object state ) { Log.e( "Facebook", e.getMessage() ); }
	public void onMalformedURLException( MalformedURLException e, Object state ) { Log.e( "Facebook", e.getMessage() ); }
	public void onFacebookError( FacebookError e, Object state ) { Log.e( "Facebook", e.getMessage() ); }
}
