/*
 * Supplies the Unity and Android plumbing the plugin needs. At construction it looks up the
 * UnityPlayer class by reflection, so it can read the current activity and call UnitySendMessage
 * without a compile-time Unity dependency. getActivity, UnitySendMessage, fromJSON, prepLayout and
 * runSafelyOnUiThread are shared helpers. The lazily built object from instance() is the one the
 * static lifecycle hooks use. Wallet updates arrive here and become the same comma-separated
 * messages the plugin sends.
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

import com.flurry.android.FlurryWalletError;
import com.flurry.android.FlurryWalletHandler;
import com.flurry.android.FlurryWalletInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryPluginBase implements FlurryWalletHandler
{
	/**
	 * Created on the first instance() call and reused afterwards.
	 */
	private static FlurryPlugin _instance;
	protected static final String TAG = "Prime31";
	/**
	 * Name of the Unity object that receives every message sent back to the game.
	 */
	protected static final String MANAGER_NAME = "FlurryAndroidManager";
	public static Activity _activity; // fallback activity used when the UnityPlayer activity cannot be read via reflection
	/**
	 * Shared ad container, created once and re-added to the activity's content view by each
	 * prepLayout call.
	 */
	protected RelativeLayout _layout;
	// reflection fields
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	
	public static FlurryPlugin instance()
	{
		if( _instance == null )
			_instance = new FlurryPlugin();
		
		return _instance;
	}
	

	/**
	 * Each lookup failure is logged and leaves its field null, which getActivity and
	 * UnitySendMessage check to choose their fallbacks; a missing class skips the later lookups.
	 */
	public FlurryPluginBase()
	{
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e ) {
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e ) {
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e ) {
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
	
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The field is static, so reflection ignores the object passed; a null activity is
				// returned as is rather than falling back to _activity.
				Activity activity = (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				return activity;
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	protected void UnitySendMessage( String method, String param )
	{
		// A null parameter becomes an empty string before sending.
		if( param == null )
			param = "";
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The invoke target is null because UnitySendMessage is static.
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, method, param );
			}
			catch( IllegalArgumentException e ) {
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e ) {
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e ) {
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without the Unity method, each message is shown as a long toast and logged instead.
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + method + "\n" + param, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + method + ", " + param );
		}
	}
	
	
	protected Map<String,String> fromJSON( String userInfoJSON )
	{
		// Null is returned for null, empty or unparseable input; an empty object gives an empty
		// map.
		if( userInfoJSON == null || userInfoJSON.length() == 0 )
			return null;
		
		Map<String,String> map = new HashMap<String,String>();
		JSONObject jObject = null;
		
		try
		{
			jObject = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
		    Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
		    return null;
		}
		
		// iterate over all keys
		String key;
		Iterator<?> iter = jObject.keys();
		while( iter.hasNext() )
		{
			key = (String)iter.next();
			try
			{
				// getString turns non-string values into text, e.g. {"level":3} yields 3 as a
				// string; a key that fails is logged and skipped so the others are still kept.
				String value = jObject.getString( key );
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
		// The first call creates the layout; later calls detach it from its current parent before
		// adding it again, since a view may have only one parent.
		if( _layout == null )
		{
			_layout = new RelativeLayout( getActivity() );
		}
		else
		{
			// Casts the parent to FrameLayout when detaching the layout.
			FrameLayout parentView = (FrameLayout)_layout.getParent();
			if( parentView != null )
			{
				parentView.removeView( _layout );
			}
		}
		
		getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
		
		// 0 gives bottom center, 1 top center and 2 centered; other sizes keep gravity 0.
		int gravity = 0;
		switch( adSize )
		{
			case 0:
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
			case 1:
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
			case 2:
				gravity = Gravity.CENTER;
			break;
		}
		
		_layout.setGravity( gravity );
	}
	
	
	protected void runSafelyOnUiThread( Runnable runnable )
	{
		// No method name is given, so failures are only logged.
		runSafelyOnUiThread( runnable, null );
	}
	
	protected void runSafelyOnUiThread( final Runnable runnable, final String methodToNotify )
	{
		// getActivity must return an activity here, since the runnable is posted through it.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					// When a method name is given, the exception message is sent to the game under
					// that name as well as logged.
					if( methodToNotify != null )
						UnitySendMessage( methodToNotify, e.getMessage() );
					
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
	

////// FlurryWallet methods //////

	@Override
	public void onError( FlurryWalletError error )
	{
		UnitySendMessage( "onCurrencyValueFailedToUpdate", error.getErrorMessage() );
	}


	@Override
	public void onValueUpdated( FlurryWalletInfo info )
	{
		// Sent as key and amount joined by a comma, the same form decrementCurrency uses on
		// success.
		String response = info.getCurrencyKey() + "," + info.getCurrencyAmount();
		UnitySendMessage( "onCurrencyValueUpdated", response );
	}
	
}
