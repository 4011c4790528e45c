// Stand-in for the Facebook SDK's helper that reads the app id from the manifest meta-data.
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utility
{
	public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	public static String getMetadataApplicationId( Context context )
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
			return info.metaData == null ? null : info.metaData.getString( APPLICATION_ID_PROPERTY );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return null;
		}
	}
}
