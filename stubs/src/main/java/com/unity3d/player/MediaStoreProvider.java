// Stand-in for the device's media store (authority "media"), part of the device that UnityHost and
// the tests play: the gallery keeps each image inserted into it as a file under external storage
// and serves each item's file and name, and the media scanner gives a file a content URI, as a
// phone does for a file:// URI that an app targeting an SDK below 30 hands to another app (the
// camera's EXTRA_OUTPUT).
package com.unity3d.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider
{
	/** The files the store holds; an item's id is its index. */
	public final List<File> files = new ArrayList<File>();


	/** Puts the device's media store in place. */
	public static MediaStoreProvider install()
	{
		return Robolectric.setupContentProvider( MediaStoreProvider.class, MediaStore.AUTHORITY );
	}


	@Override
	public boolean onCreate() { return true; }


	private synchronized Uri add( File file )
	{
		files.add( file );
		return ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1 );
	}


	private synchronized File file( Uri uri ) throws FileNotFoundException
	{
		int id = (int)ContentUris.parseId( uri );
		if( id < 0 || id >= files.size() || files.get( id ) == null )
			throw new FileNotFoundException( uri.toString() );
		return files.get( id );
	}


	@Override
	public Bundle call( String method, String arg, Bundle extras )
	{
		// The media scanner: MediaStore.scanFile names the file's path.
		Bundle out = new Bundle();
		if( method.equals( "scan_file" ) )
			out.putParcelable( android.content.Intent.EXTRA_STREAM, add( new File( arg ) ) );
		return out;
	}


	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		File dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		dir.mkdirs();
		String name = values.getAsString( MediaStore.MediaColumns.DISPLAY_NAME );
		return add( new File( dir, ( name == null ? "image" : name ) + "-" + files.size() + ".jpg" ) );
	}


	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open( file( uri ), ParcelFileDescriptor.parseMode( mode ) );
	}


	@Override
	public synchronized int delete( Uri uri, String selection, String[] selectionArgs )
	{
		try
		{
			file( uri ).delete();
			files.set( (int)ContentUris.parseId( uri ), null );
			return 1;
		}
		catch( FileNotFoundException e )
		{
			return 0;
		}
	}


	/** An item's row: its file (_data) and the file's name (_display_name), in the columns asked for. */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		String[] columns = projection != null ? projection : new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
		MatrixCursor cursor = new MatrixCursor( columns );
		try
		{
			File file = file( uri );
			Object[] row = new Object[columns.length];
			for( int i = 0; i < columns.length; i++ )
				row[i] = columns[i].equals( MediaStore.MediaColumns.DATA ) ? file.getPath() : columns[i].equals( MediaStore.MediaColumns.DISPLAY_NAME ) ? file.getName() : null;
			cursor.addRow( row );
		}
		catch( FileNotFoundException e )
		{
			// No such item: no rows.
		}
		return cursor;
	}

	/**
	 * Every URI is typed image/jpeg here, collections included, where the real store gives each
	 * item its own type and a collection a directory type.
	 */
	@Override
	public String getType( Uri uri ) { return "image/jpeg"; }

	/**
	 * Updates change nothing here, unlike the real store, which rewrites the item's columns.
	 */
	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
}
