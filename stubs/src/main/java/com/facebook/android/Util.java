// Stand-in for the Facebook SDK's URL helper: a bundle as URL-encoded query parameters.
package com.facebook.android;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util
{
	public static String encodeUrl( Bundle parameters )
	{
		if( parameters == null )
			return "";
		StringBuilder url = new StringBuilder();
		try
		{
			// Keys are sorted here, giving a fixed order; the SDK encodes them in the bundle's own
			// iteration order.
			for( String key : new java.util.TreeSet<String>( parameters.keySet() ) )
			{
				if( url.length() > 0 )
					url.append( "&" );
				url.append( URLEncoder.encode( key, "UTF-8" ) ).append( "=" ).append( URLEncoder.encode( String.valueOf( parameters.get( key ) ), "UTF-8" ) );
			}
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
		return url.toString();
	}
}
