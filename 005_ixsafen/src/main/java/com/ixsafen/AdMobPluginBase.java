/*
 * Bridges to Unity's player class by reflection for the ad plugin, logging instead when Unity is
 * absent. The constructor resolves the class, its currentActivity field and its UnitySendMessage
 * method once, and every later call reuses them. Unlike a fixed-target sender, UnitySendMessage
 * takes the game object name from its caller. A single LinearLayout, _layout, holds the ad views.
 * prepLayout creates it or detaches it from its old parent and sets its gravity, and the caller
 * then attaches it. instance() lazily creates one AdMobPlugin and returns it on every later call.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds UnityPlayer by reflection so it runs without the Unity classes.
 */
public class AdMobPluginBase
{
	protected static final String TAG = "Prime31";

	/**
	 * Created by prepLayout on first use and kept afterwards; the tests treat its first child as
	 * the banner.
	 */
	protected LinearLayout _layout;
	private static AdMobPlugin _instance;
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;


	public static AdMobPlugin instance()
	{
		if( _instance == null )
			_instance = new AdMobPlugin();

		return _instance;
	}


	public AdMobPluginBase()
	{
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( Exception e )
		{
			Log.i( TAG, "could not find UnityPlayer: " + e.getMessage() );
		}
	}


	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The field is static, so the argument to get is ignored; the result may be null.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		return null;
	}

	/**
	 * UnitySendMessage wrapper so exceptions are caught.
	 */
	protected void UnitySendMessage( String gameObject, String method, String message )
	{
		// Without Unity the message is only logged, and nothing is invoked.
		if( _unitySendMessageMethod == null )
		{
			Log.i( TAG, "UnitySendMessage: " + gameObject + ", " + method + ", " + message );
			return;
		}
		try
		{
			_unitySendMessageMethod.invoke( null, gameObject, method, message );
		}
		catch( Exception e )
		{
			Log.i( TAG, "could not call UnitySendMessage: " + e.getMessage() );
		}
	}


	/**
	 * Creates the shared layout, or takes it off its parent, and sets its gravity for alignments
	 * 0 to 6 (top-left to bottom-right). The caller attaches it.
	 */
	protected void prepLayout( int alignment )
	{
		// Built with the current activity as its context, so getActivity must be non-null the
		// first time this runs.
		if( _layout == null )
			_layout = new LinearLayout( getActivity() );
		else if( _layout.getParent() != null )
			( (ViewGroup)_layout.getParent() ).removeView( _layout );

		// An alignment outside 0 to 6 leaves gravity at 0. For example, alignment 5 gives BOTTOM |
		// CENTER_HORIZONTAL, as the test's createBanner(..., 1, 5) expects.
		int gravity = 0;
		switch( alignment )
		{
			case 0: gravity = Gravity.TOP | Gravity.LEFT; break;
			case 1: gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
			case 2: gravity = Gravity.TOP | Gravity.RIGHT; break;
			case 3: gravity = Gravity.CENTER; break;
			case 4: gravity = Gravity.BOTTOM | Gravity.LEFT; break;
			case 5: gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
			case 6: gravity = Gravity.BOTTOM | Gravity.RIGHT; break;
		}
		_layout.setGravity( gravity );
	}


	protected void runSafelyOnUiThread( final Runnable task )
	{
		// Needs getActivity to be non-null; only exceptions from the task are caught.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
}
