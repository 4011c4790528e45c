/*
 * Reads a page of the device's contacts through the ContentResolver. One query lists contact ids
 * and display names sorted ascending, and for each row of the page, details runs two more queries
 * on the email and phone tables, filtered by that contact's id. Results are JSON objects with
 * empty arrays where a contact has no entries. The contacts cursor is closed in finally, even when
 * a JSON put throws.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFetcher
{
	/**
	 * Up to totalToRetrieve contacts, sorted by name, from startingIndex on: each a JSON object
	 * with its "name", "emails" and "phoneNumbers".
	 */
	public static JSONArray readContacts( Activity activity, int startingIndex, int totalToRetrieve ) throws JSONException
	{
		JSONArray contacts = new JSONArray();
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query( ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC" );
		// A null cursor yields an empty array instead of an error.
		if( cursor == null )
			return contacts;
		try
		{
			// moveToPosition fails for an index past the last row, so paging beyond the end
			// returns an empty array. For example, three contacts with startingIndex 1 and
			// totalToRetrieve 5 give the second and third.
			if( !cursor.moveToPosition( startingIndex ) )
				return contacts;
			// Collection stops once totalToRetrieve objects are gathered or the rows run out.
			do
			{
				String id = cursor.getString( 0 );
				JSONObject contact = new JSONObject();
				contact.put( "name", cursor.getString( 1 ) );
				contact.put( "emails", details( resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.ADDRESS, id ) );
				contact.put( "phoneNumbers", details( resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER, id ) );
				contacts.put( contact );
			}
			while( contacts.length() < totalToRetrieve && cursor.moveToNext() );
		}
		finally
		{
			cursor.close();
		}
		return contacts;
	}


	private static JSONArray details( ContentResolver resolver, Uri uri, String contactIdColumn, String valueColumn, String contactId )
	{
		JSONArray values = new JSONArray();
		// The id goes in as a bound selection argument, not joined into the SQL text; no match
		// gives an empty array.
		Cursor cursor = resolver.query( uri, new String[] { valueColumn }, contactIdColumn + " = ?", new String[] { contactId }, null );
		if( cursor == null )
			return values;
		while( cursor.moveToNext() )
			values.put( cursor.getString( 0 ) );
		cursor.close();
		return values;
	}
}
