/*
 * Saves a Bitmap into the shared image collection through MediaStore in two steps. It first
 * inserts a row holding the metadata, then writes JPEG bytes into the stream the resolver opens
 * for that row, and removes the row again if the write fails.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

public class ImageUtils
{
	/**
	 * Adds the bitmap to the device's gallery as a JPEG. Returns the content URL of the new
	 * image, or null when it could not be stored.
	 */
	public static String insertImageIntoGallery( ContentResolver resolver, Bitmap bitmap, String title, String description )
	{
		if( bitmap == null )
			return null;
		ContentValues values = new ContentValues();
		values.put( MediaStore.Images.Media.TITLE, title );
		values.put( MediaStore.Images.Media.DISPLAY_NAME, title );
		values.put( MediaStore.Images.Media.DESCRIPTION, description );
		values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
		// DATE_ADDED is in seconds, so the millisecond clock is divided by 1000.
		values.put( MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 );
		Uri uri = null;
		try
		{
			uri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			if( uri == null )
				return null;
			try( OutputStream out = resolver.openOutputStream( uri ) )
			{
				// A null stream or a false return from compress becomes an exception, so both
				// reach the same catch as other failures. 90 is the JPEG quality on compress's 0
				// to 100 scale.
				if( out == null || !bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out ) )
					throw new IllegalStateException( "the image could not be written" );
			}
			return uri.toString();
		}
		catch( Exception e )
		{
			// Deletes the row inserted above so a failed save leaves no empty gallery entry; uri
			// is still null when the insert itself threw.
			if( uri != null )
				resolver.delete( uri, null, null );
			return null;
		}
	}
}
