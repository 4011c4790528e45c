// Stand-in for Google Cloud Messaging (the push service): no server is contacted. register answers
// with a registration id made from the sender ids and the app's package; send keeps each upstream
// message; getMessageType reads a delivered push the way the SDK does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static GoogleCloudMessaging instance;
	private final String packageName;
	public String registrationId;
	/** Each upstream message: { to, messageId, data }. */
	public final List<Object[]> sent = new ArrayList<Object[]>();

	private GoogleCloudMessaging( Context context ) { packageName = context.getPackageName(); }

	public static synchronized GoogleCloudMessaging getInstance( Context context )
	{
		if( instance == null )
			instance = new GoogleCloudMessaging( context );
		return instance;
	}

	public String getMessageType( Intent intent )
	{
		if( !"com.google.android.c2dm.intent.RECEIVE".equals( intent.getAction() ) )
			return null;
		String type = intent.getStringExtra( "message_type" );
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * Any thread may call this in this stub, unlike the real SDK, which throws IOException when
	 * register is called on the main thread.
	 */
	public synchronized String register( String... senderIds ) throws IOException
	{
		if( senderIds.length == 0 || senderIds[0] == null || !senderIds[0].matches( "[0-9]+" ) )
			throw new IOException( "INVALID_SENDER" );
		registrationId = "APA91" + Integer.toHexString( ( packageName + "/" + String.join( ",", senderIds ) ).hashCode() );
		return registrationId;
	}

	public synchronized void unregister() throws IOException
	{
		if( registrationId == null )
			throw new IOException( "not registered" );
		registrationId = null;
	}

	public synchronized void send( String to, String messageId, Bundle data ) throws IOException
	{
		if( registrationId == null )
			throw new IOException( "SERVICE_NOT_AVAILABLE" );
		sent.add( new Object[] { to, messageId, data } );
	}
}
