// Stand-in for the Kontagent SDK's logger: writes to the Android log.
package com.kontagent;

public class KontagentLog
{
	public static void d( String message ) { android.util.Log.d( "Kontagent", message ); }
}
