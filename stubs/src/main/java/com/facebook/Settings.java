// Stand-in for the Facebook SDK's settings: keeps the app whose install was published.
package com.facebook;

import android.content.Context;

public class Settings
{
	public static String publishedInstallAppId;

	/**
	 * Only records the id; the SDK sends the install event to Facebook.
	 */
	public static void publishInstallAsync( Context context, String applicationId ) { publishedInstallAppId = applicationId; }
}
