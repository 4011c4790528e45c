// Stand-in for the Tapjoy SDK's logging switch.
package com.tapjoy;

public class TapjoyLog
{
	public static boolean enabled;

	/**
	 * Only keeps the flag here; nothing logs, where the SDK's switch turns its log output on or
	 * off.
	 */
	public static void enableLogging( boolean enable ) { enabled = enable; }
}
