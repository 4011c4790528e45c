// Stand-in for Unity's com.unity3d.player.UnityPlayer: the game's activity and the sink of the
// messages a plugin sends to the game's objects. Each message is printed and kept.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Every message so far, oldest first: { gameObject, method, message }. */
	public static final List<String[]> messages = Collections.synchronizedList( new ArrayList<String[]>() );


	/**
	 * Unlike Unity, which delivers it to the game object, this stub only records and prints the
	 * message.
	 */
	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		messages.add( new String[] { gameObject, method, message } );
		System.out.println( "UnitySendMessage " + gameObject + " " + method + " " + message );
	}


	/** The newest message sent to this method, or null when none was. */
	public static String message( String method )
	{
		synchronized( messages )
		{
			for( int i = messages.size() - 1; i >= 0; i-- )
				if( messages.get( i )[1].equals( method ) )
					return messages.get( i )[2];
		}
		return null;
	}
}
