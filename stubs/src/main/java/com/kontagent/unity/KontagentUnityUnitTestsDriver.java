// Stand-in for the Kontagent SDK's self-test driver in a test build: run() sends one event through
// the current session and logs whether it was queued.
package com.kontagent.unity;

import android.app.Activity;

import com.kontagent.Kontagent;
import com.kontagent.KontagentLog;
import com.kontagent.session.Session;

public class KontagentUnityUnitTestsDriver implements IUnitTestsDriver
{
	private static final KontagentUnityUnitTestsDriver instance = new KontagentUnityUnitTestsDriver();
	public String apiKey, result;

	public static KontagentUnityUnitTestsDriver getInstance() { return instance; }
	public IUnitTestsDriver setActivity( Activity activity ) { return this; }
	public IUnitTestsDriver setApiKey( String apiKey ) { this.apiKey = apiKey; return this; }

	public void run()
	{
		Kontagent.customEvent( "unit_test", null );
		Session session = (Session)Kontagent.getInstance().getSession();
		result = session != null && session.events.contains( "evt unit_test" ) ? "passed" : "failed";
		KontagentLog.d( "unit tests " + result + " for " + apiKey );
	}
}
