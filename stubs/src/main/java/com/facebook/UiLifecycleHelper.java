// Stand-in for the Facebook SDK's activity helper: its callback hears the active session's changes.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper
{
	final Session.StatusCallback callback;

	public UiLifecycleHelper( Activity activity, Session.StatusCallback callback )
	{
		this.callback = callback;
		Session.helpers.add( this );
		if( Session.getActiveSession() != null )
			Session.getActiveSession().addCallback( callback );
	}

	/**
	 * Does nothing here; the SDK's helper restores or creates the active session in onCreate.
	 */
	public void onCreate( Bundle savedInstanceState ) {}
}
