// Stand-in for the device's address book (authority "com.android.contacts"), part of the device
// that UnityHost plays: it serves the contacts added to it, each with a name, a phone number and an
// e-mail address, through ContactsContract's contacts, phone and e-mail tables.
package com.unity3d.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider
{
	/** { name, phone, email } a contact; a contact's id is its index plus one. */
	public final List<String[]> contacts = new ArrayList<String[]>();


	/** Puts the device's address book in place. */
	public static ContactsProvider install()
	{
		return Robolectric.setupContentProvider( ContactsProvider.class, ContactsContract.AUTHORITY );
	}


	@Override
	public boolean onCreate() { return true; }


	@Override
	public synchronized Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		MatrixCursor cursor = new MatrixCursor( projection );
		boolean phones = uri.equals( ContactsContract.CommonDataKinds.Phone.CONTENT_URI );
		boolean emails = uri.equals( ContactsContract.CommonDataKinds.Email.CONTENT_URI );
		List<Integer> order = new ArrayList<Integer>();
		for( int i = 0; i < contacts.size(); i++ )
			order.add( i );
		// Rows always come sorted by name, ignoring case, whatever sortOrder asks, and the
		// selection text is never read.
		order.sort( ( a, b ) -> contacts.get( a )[0].compareToIgnoreCase( contacts.get( b )[0] ) );
		for( int i : order )
		{
			String id = Integer.toString( i + 1 );
			// The details tables are asked for one contact: "<contact id column> = ?".
			if( ( phones || emails ) && ( selectionArgs == null || !selectionArgs[0].equals( id ) ) )
				continue;
			Object[] row = new Object[projection.length];
			for( int c = 0; c < projection.length; c++ )
				row[c] = projection[c].equals( ContactsContract.Contacts._ID ) ? id
						: phones ? contacts.get( i )[1] : emails ? contacts.get( i )[2] : contacts.get( i )[0];
			cursor.addRow( row );
		}
		return cursor;
	}


	@Override
	public String getType( Uri uri ) { return null; }

	/**
	 * Inserts are dropped (null), and delete and update change nothing, unlike the device's
	 * provider; contacts come only through the contacts list.
	 */
	@Override
	public Uri insert( Uri uri, ContentValues values ) { return null; }

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) { return 0; }

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
}
