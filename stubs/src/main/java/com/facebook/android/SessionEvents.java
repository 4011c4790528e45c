// Stand-in for the legacy Facebook SDK's session event hub: tells its listeners of logins and logouts.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents
{
	public interface AuthListener
	{
		void onAuthSucceed();
		void onAuthFail( String error );
	}

	public interface LogoutListener
	{
		void onLogoutBegin();
		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener( AuthListener listener ) { authListeners.add( listener ); }
	public static void addLogoutListener( LogoutListener listener ) { logoutListeners.add( listener ); }
	public static void onLoginSuccess() { for( AuthListener l : new ArrayList<AuthListener>( authListeners ) ) l.onAuthSucceed(); }
	public static void onLoginError( String error ) { for( AuthListener l : new ArrayList<AuthListener>( authListeners ) ) l.onAuthFail( error ); }
	public static void onLogoutBegin() { for( LogoutListener l : new ArrayList<LogoutListener>( logoutListeners ) ) l.onLogoutBegin(); }
	public static void onLogoutFinish() { for( LogoutListener l : new ArrayList<LogoutListener>( logoutListeners ) ) l.onLogoutFinish(); }
}
