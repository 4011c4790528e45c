// Stand-in for the Kontagent SDK's self-test driver interface.
package com.kontagent.unity;

import android.app.Activity;

public interface IUnitTestsDriver
{
	IUnitTestsDriver setActivity( Activity activity );
	IUnitTestsDriver setApiKey( String apiKey );
	void run();
}
