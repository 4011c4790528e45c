/*
 * Provides the Unity plumbing the Flurry plugin builds on. It finds Unity's player class by
 * reflection to get the current activity and to send string messages to one fixed game object. It
 * also converts flat JSON objects into string maps, manages the RelativeLayout that holds ads, and
 * runs tasks on the UI thread with their exceptions caught. instance() creates the single
 * FlurryPlugin lazily, and its constructor does the reflection lookups once. If the lookups fail,
 * getActivity falls back to the static _activity, and messages are shown as toasts and logged.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryPluginBase
{
	protected static final String TAG = "Prime31";
	/**
	 * Name of the Unity game object that every UnitySendMessage call targets.
	 */
	protected static final String MANAGER_NAME = "FlurryAndroidManager";
    
    private static FlurryPlugin _instance;
    /**
     * These stay null when a lookup in the constructor fails; getActivity and UnitySendMessage
     * check for null to choose their fallbacks.
     */
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	/**
	 * getActivity returns this only when the Unity field is missing or cannot be read.
	 */
	public static Activity _activity;
	/**
	 * One layout shared by all ad spaces; prepLayout creates it, and it is reused for banner and
	 * fullscreen ads alike.
	 */
	protected RelativeLayout _layout;
    
    
    public static FlurryPlugin instance()
    {
        if( _instance == null )
        	_instance = new FlurryPlugin();
        
        return _instance;
    }
    
    
    public FlurryPluginBase()
    {
    	// A failure at any step leaves the later fields null; if currentActivity is missing, for
    	// example, the send method is never looked up, so messages fall back to toasts.
    	try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
        	_unityPlayerActivityField =  _unityPlayerClass.getField( "currentActivity" );
        	_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
    }
    
    
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is a static field, so the object passed to get is ignored.
				Activity activity = (Activity) _unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				// A null activity is still returned here; only an exception falls through to
				// _activity.
				return activity;
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}

		return _activity;
	}
	
	
	/**
	 * UnitySendMessage wrapper so we can make sure exceptions are caught, etc
	 * @param name
	 * @param value
	 */
	protected void UnitySendMessage( String name, String value )
	{
		// Null becomes an empty string, so Unity always receives three non-null strings.
		if( value == null )
			value = "";
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The target is null because UnitySendMessage is static; the exceptions below are
				// caught and logged, so a failed send never reaches the callers.
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, name, value );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without Unity, the message is shown as a long toast on whatever getActivity returns.
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + name + "\n" + value, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + name + ", " + value );
		}
	}
    
    
    protected Map<String,String> fromJSON( String json )
    {
    	// Null or empty input and an unparsable string all give null, not an empty map.
    	if( json == null || json.length() == 0 )
    		return null;
    	
    	Map<String,String> map = new HashMap<String, String>();
    	JSONObject jObject;
		try
		{
			jObject = new JSONObject( json );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}
    	
    	Iterator<?> iter = jObject.keys();
    	while( iter.hasNext() )
    	{
    		String key = (String)iter.next();
    		try
    		{
    			// A key whose value throws is logged and skipped, while the remaining keys are
    			// still copied.
    			String value = jObject.getString(key);
    			map.put( key, value );
    		}
    		catch( JSONException e )
    		{
    			Log.i( TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
    		}
    	}
    	
    	return map;
    }


    protected void prepLayout( int adSize )
    {
    	// Check first to see if a view was added for a previous request otherwise remove from
    	// parent. This is done to prepare for changing the placement or size of an existing view.
    	if( _layout == null )
    		_layout = new RelativeLayout( getActivity() );
    	else
    	{
    		// Detaching the layout first lets it be added again, since Android will not add a view
    		// that still has a parent.
    		FrameLayout parentView = (FrameLayout)_layout.getParent();
    		if( parentView != null )
    			parentView.removeView( _layout );
    	}

		// Add a layout which contains the ad view to the main Unity view
    	getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
    	
		// Various position options the ad can be placed
		int gravity = 0;
		// 0 puts the ad at bottom centre, 1 at top centre and 2 in the centre; any other value
		// leaves gravity at 0.
		switch( adSize )
		{
			case 0:
			{
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			}
			case 1:
			{
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			}
			case 2:
			{
				gravity = Gravity.CENTER;
				break;
			}
		}

		_layout.setGravity( gravity );
	}
    
    
	protected void runSafelyOnUiThread( final Runnable task )
	{
		// With a null handler, exceptions are only logged and Unity gets no message.
		runSafelyOnUiThread( task, null );
	}
	
	
	protected void runSafelyOnUiThread( final Runnable task, final String handler )
	{
		// Needs getActivity to return an activity; runOnUiThread runs the task at once if the
		// caller is already on the UI thread, otherwise it queues it.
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
					// When a handler name is given, Unity receives it with the exception message
					// as the value.
					if( handler != null )
						UnitySendMessage( handler, e.getMessage() );
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
}
