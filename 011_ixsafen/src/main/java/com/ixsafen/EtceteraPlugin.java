/*
 * Exposes Android features to a host that calls public methods and receives results as named
 * messages through UnitySendMessage. The features are permission requests, dialogs and toasts,
 * AlarmManager local notifications, share/email/SMS intents, camera and album image handling,
 * text-to-speech, a rate-the-app prompt, contact loading, a camera preview and an inline WebView.
 * Most public methods post their work through runSafelyOnUiThread, and a few run on new background
 * threads before posting back. Static lifecycle hooks keep a foreground flag and the latest
 * intent, and notification delivery reads both. The camera preview and the inline WebView share
 * one overlay layout field: camera start refuses while it is set, and a web view show closes it
 * first. Image prompts store a target file name, and the later result callbacks copy the picked
 * file under that name in the cache directory.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the TTS init and utterance callbacks and the TextureView surface callbacks itself, so
 * one instance is the listener for both the speech engine and the camera preview texture.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, TextureView.SurfaceTextureListener
{
	/**
	 * Chooses which store URI scheme openReviewPageInPlayStore builds; it is false unless a caller
	 * sets it.
	 */
	public boolean isAmazonAppStore = false;
	
	
	/**
	 * Theme passed to every AlertDialog.Builder that getAlertBuilder creates on Honeycomb and
	 * later; setAlertDialogTheme replaces it, and the new value only affects dialogs built after
	 * that call.
	 */
	@SuppressLint("InlinedApi")
	private int _alertTheme = AlertDialog.THEME_TRADITIONAL;
	/**
	 * The only handle to the indeterminate progress dialog, so hideProgressDialog can dismiss only
	 * the most recently shown one.
	 */
	private ProgressDialog _dialog;
	/**
	 * Created lazily by tts() and set back to null by teardownTTS, so the next TTS call builds a
	 * fresh engine.
	 */
	private TextToSpeech _tts;
	/**
	 * Counter for utterance ids; it only grows, and each speak or playSilence call takes the next
	 * value.
	 */
	private int _utteranceId = 0;

	// camera values
	private int _desiredWidth = 512;
	/**
	 * The photo and album prompts reset this and _desiredWidth to 0 before each request.
	 */
	private int _desiredHeight = 512;
	/**
	 * File name used under the cache directory when a picked or captured file is copied; each
	 * prompt overwrites it, so the most recent prompt decides the name.
	 */
	private String _desiredFileName = "image.jpg";

	/**
	 * Overlay container added on top of the activity content; it holds either the camera preview
	 * TextureView or the inline WebView, and null means neither is showing.
	 */
	private RelativeLayout _webViewLayout;
	/**
	 * Inline WebView inside _webViewLayout; the inlineWebView* methods return early while it is
	 * null.
	 */
	private WebView _webView;

	/**
	 * Set by onNewIntent; when present, checkForNotifications reads its extras instead of those of
	 * the intent that started the activity.
	 */
	private Intent _lastIntent;
	/**
	 * Static, so the lifecycle hooks can update it without an instance; receivedNotification reads
	 * it to decide whether to forward a notification.
	 */
	private static boolean _isAppInForeground;


	/**
	 * Lifecycle hook; it and onResume mark the app as foreground, and onStop and onPause clear the
	 * mark.
	 */
	public static void onStart()
	{
		_isAppInForeground = true;
	}


	public static void onResume()
	{
		_isAppInForeground = true;
	}


	public static void onStop()
	{
		_isAppInForeground = false;
	}


	/**
	 * Clears the foreground flag and also pauses the shared CameraHelper, so a running capture
	 * does not keep going while the activity is paused.
	 */
	public static void onPause()
	{
		_isAppInForeground = false;

		// stop the camera too
		CameraHelper.instance().onPause();
	}


	/**
	 * Keeps the intent on the singleton, so a notification tap that reaches an already running
	 * activity is seen by the next checkForNotifications call.
	 */
	public static void onNewIntent( Intent intent )
	{
		Log.i( TAG, "got new intent: " + intent );

		instance()._lastIntent = intent;
	}


	/**
	 * Packs the permission result into JSON with index-aligned arrays; e.g. CAMERA granted and
	 * RECORD_AUDIO denied for request 7 gives requestCode 7, permissions [CAMERA, RECORD_AUDIO]
	 * and grantResults [true, false].
	 */
	public static void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		// If a put fails, the exception is only printed and whatever was added before it is still
		// sent.
		JSONObject json = new JSONObject();
		try
		{
			json.put( "requestCode", requestCode );

			JSONArray jsonPermissions = new JSONArray();
			for( String permission : permissions )
				jsonPermissions.put( permission );

			JSONArray jsonResults = new JSONArray();
			// Each raw grant code becomes a boolean, so any code other than PERMISSION_GRANTED is
			// reported as false.
			for( int grantResult : grantResults )
				jsonResults.put( grantResult == PackageManager.PERMISSION_GRANTED );

			json.put( "permissions", jsonPermissions );
			json.put( "grantResults", jsonResults );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		// Sent through instance(), since this static method has no receiver of its own.
		instance().UnitySendMessage( "onRequestPermissionsResult", json.toString() );
	}


	// TTS private members
	private TextToSpeech tts()
	{
		// Creating the engine starts its asynchronous init, and onInit later reports the outcome;
		// the listener is attached right away so completions of the first utterance are reported
		// too.
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener( this );
		}

		return _tts;
	}


	/**
	 * Builds the params map that the legacy speak and playSilence overloads take, so the engine
	 * echoes the id to onUtteranceCompleted; e.g. the first call yields "0" and the next "1".
	 */
	private HashMap<String,String> getTtsUtteranceIdHashMap()
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString( _utteranceId ) );
		_utteranceId++;

		return map;
	}


	/**
	 * Compares this package with the package of the top activity of the most recent task; a null
	 * context, an empty task list or any other exception gives false.
	 */
	private boolean isAppInForeground( Context context )
	{
		if( context == null )
			return false;

		try
		{
			// getRunningTasks(1) returns at most one task, so get(0) throws when the list is empty
			// and the catch below turns that into false.
			String topPackageName = ( (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE ) ).getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName();
			String packageName = context.getPackageName();

			return packageName.equals( topPackageName );
		}
		catch( Exception e )
		{
			return false;
		}
	}


	/**
	 * Picks the constructor by API level because the theme argument only exists from Honeycomb;
	 * older devices get the default dialog look.
	 */
	@SuppressLint( "NewApi" )
	private AlertDialog.Builder getAlertBuilder()
	{
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			return new AlertDialog.Builder( getActivity() );
		else
			return new AlertDialog.Builder( getActivity(), _alertTheme );
	}


	/**
	 * Casting the density to int drops the fraction, so 1.5 gives 1, 2.75 gives 2 and 0.75 gives
	 * 0.
	 */
	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );

		return (int)metrics.density;
	}
	
	
	/**
	 * Immersive sticky hides both the status and navigation bars and lets a swipe reveal them
	 * briefly. The off state keeps the three LAYOUT flags, so content stays laid out full-screen
	 * and does not jump when the bars come back.
	 */
	@SuppressLint( { "InlinedApi", "NewApi" } )
	private void setImmersiveModeFlags( boolean shouldEnable )
	{
		int flags;
		if( shouldEnable )
		{
			Log.i( TAG, "enabling immersive mode" );

			flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		else
		{
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		getActivity().getWindow().getDecorView().setSystemUiVisibility( flags );
	}


	/**
	 * The reflective lookup is a guard. getMethod throws NoSuchMethodException instead of
	 * returning null when the API is missing, and the catch block logs that case.
	 */
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public void setSystemUiVisibilityToLowProfile( final boolean setLowProfile ) {
		runSafelyOnUiThread( new Runnable() {
			@SuppressLint( "InlinedApi" )
			@Override
			public void run()
			{
				try
				{
					Method m = View.class.getMethod( "setSystemUiVisibility", int.class );
					if( m != null )
					{
						View decorView = getActivity().getWindow().getDecorView();
						if( setLowProfile )
							decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
						else
							decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
					}
				}
				catch( Exception e )
				{
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		} );
	}


	/**
	 * Passes every option as an extra in a Bundle to P31VideoPlayerActivity, which reads them
	 * under the keys path, showControls, color, scalingMode and closeOnTouch.
	 */
	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );
				bundle.putInt( "color", bgColor );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );

				// The application context builds the intent, while the start goes through the
				// activity, so no new-task flag is needed.
				Intent newIntent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				newIntent.putExtras( bundle );
				getActivity().startActivity( newIntent );
			}
		} );
	}


	/**
	 * Returns true only when the message was forwarded, meaning the activity is alive and the
	 * static foreground flag is set; otherwise it sends nothing and returns false.
	 */
	public boolean receivedNotification( String data )
	{
		if( isActivityAlive() && _isAppInForeground )
		{
			Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", data );

			return true;
		}

		return false;
	}


	/**
	 * Reads every field from the JSON with the throwing getters, so one missing or mistyped key
	 * gives a JSONException and a return of -1 with no alarm set. All values travel as extras to
	 * AlarmManagerReceiver, which fires at the computed wall-clock time.
	 */
	@TargetApi( Build.VERSION_CODES.KITKAT )
	public int scheduleNotification( final String json )
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject( json );
			// A long, so the millisecond arithmetic below stays in long; e.g. 90 seconds schedules
			// the alarm 90000 ms after now.
			long secondsFromNow = jsonObject.getLong( "secondsFromNow" );
			int requestCode = jsonObject.getInt( "requestCode" );
			String title = jsonObject.getString( "title" );
			String subtitle = jsonObject.getString( "subtitle" );
			String tickerText = jsonObject.getString( "tickerText" );
			String extraData = jsonObject.getString( "extraData" );
			boolean isGroupSummary = jsonObject.getBoolean( "isGroupSummary" );
			String groupKey = jsonObject.getString( "groupKey" );
			String smallIcon = jsonObject.getString( "smallIcon" );
			String largeIcon = jsonObject.getString( "largeIcon" );
			int color = jsonObject.getInt( "color" );
			int notificationId = jsonObject.getInt( "cancelsNotificationId" );
			boolean useExactTiming = jsonObject.getBoolean( "useExactTiming" );
			String soundUri = jsonObject.getString( "soundUri" );

			Activity context = getActivity();
			Intent intent = new Intent( context, AlarmManagerReceiver.class );
			intent.putExtra( "title", title );
			intent.putExtra( "subtitle", subtitle );
			intent.putExtra( "tickerText", tickerText );
			intent.putExtra( "extraData", extraData );
			intent.putExtra( "isGroupSummary", isGroupSummary );
			intent.putExtra( "requestCode", requestCode );
			intent.putExtra( "soundUri", soundUri );

			// Empty strings are left out, so the receiver sees a missing extra rather than an
			// empty one and can use its own default.
			if( smallIcon != null && !smallIcon.isEmpty() && smallIcon.length() > 0 )
			{
				Log.i( TAG, "using smallIcon value: " + smallIcon );
				intent.putExtra( "smallIcon", smallIcon );
			}
			if( largeIcon != null && !largeIcon.isEmpty() && largeIcon.length() > 0 )
			{
				Log.i( TAG, "using largeIcon value: " + largeIcon );
				intent.putExtra( "largeIcon", largeIcon );
			}
			if( color != 0 ) // 0 means do not pass through anything and let it use the default.
			{
				intent.putExtra( "color", color );
			}
			// Only positive ids are passed, so 0 or a negative value means no earlier notification
			// is named for cancelling.
			if( notificationId > 0 )
			{
				intent.putExtra( "cancelsNotificationId", notificationId );
			}
			if( groupKey != null && !groupKey.isEmpty() && groupKey.length() > 0 )
			{
				intent.putExtra( "groupKey", groupKey );
			}

			// add the class name of the context
			intent.putExtra( "contextClassName", getActivity().getClass().getName() );

			// vibrate and sound are read with getBoolean, so both keys are required too, and each
			// true value becomes the int extra 1.
			Log.i( TAG, "requested vibrate: " + jsonObject.getBoolean( "vibrate" ) );
			if( jsonObject.getBoolean( "vibrate" ) )
				intent.putExtra( "vibrate", 1 );
			Log.i( TAG, "requested sound: " + jsonObject.getBoolean( "sound" ) );
			if( jsonObject.getBoolean( "sound" ) )
				intent.putExtra( "sound", 1 );

			// The requestCode identifies the PendingIntent. Scheduling again with the same code
			// matches the same PendingIntent, FLAG_UPDATE_CURRENT swaps in the new extras, and
			// AlarmManager replaces the earlier alarm rather than adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

			// KitKat and up with exact timing requested
			if( useExactTiming && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				Log.i( TAG, "using exact timing for notification. Note that this is not suggested by Google for use due to the extra battery power it requires." );
				// RTC uses wall-clock time and does not wake the device, so the alarm is delivered
				// when the device next wakes after the trigger time.
				alarmManager.setExact( AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow * 1000, pendingIntent );
			}

			// older than KitKat (or not using exact timing)
			else
			{
				// Without exact timing the system may batch and defer the alarm on newer releases.
				alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow * 1000, pendingIntent );
			}

			// kept so that cancelAllNotifications finds this alarm by its requestCode
			context.getSharedPreferences( SCHEDULED_NOTIFICATIONS, 0 ).edit().putInt( String.valueOf( requestCode ), requestCode ).commit();

			// return the requestCode so it can be added to saved prefs.
			return requestCode;
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		return -1;
	}


	/**
	 * Rebuilds an intent that matches the scheduled one in component and action. Extras do not
	 * take part in PendingIntent matching, so passing the same code finds the alarm that
	 * scheduleNotification set.
	 */
	public void cancelNotification( int notificationId )
	{
		try
		{
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			// Because the notification id doubles as the alarm request code here, callers must
			// pass the requestCode that scheduleNotification returned.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Context.ALARM_SERVICE );
			alarmManager.cancel( pendingIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}

		// nuke the current notification if it exists (e.g.: app is in foreground and see a local notification)
		try
		{
			// Runs in its own try, so a failure cancelling the alarm still lets an already shown
			// notification be removed.
			NotificationManager noteManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			noteManager.cancel( notificationId );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
	}


	/**
	 * Preferences file whose keys are request codes as decimal strings mapped to the same int;
	 * e.g. code 42 is stored under "42" with value 42.
	 */
	private static final String SCHEDULED_NOTIFICATIONS = "P31ScheduledNotifications";

	/**
	 * Clears the notifications on screen, then the alarm for request code 0, then every alarm
	 * recorded in the preferences file, and finally empties that file.
	 */
	public void cancelAllNotifications()
	{
		try
		{
			NotificationManager noteManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			noteManager.cancelAll();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}

		try
		{
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Context.ALARM_SERVICE );
			Intent updateServiceIntent = new Intent( getActivity(), AlarmManagerReceiver.class );
			// Request code 0 with no flags matches only an alarm scheduled with requestCode 0.
			PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast( getActivity(), 0, updateServiceIntent, 0 );

			// Cancel alarms
			alarmManager.cancel( pendingUpdateIntent );
			// an alarm matches only the PendingIntent of its own requestCode, so each scheduled one is
			// cancelled by its code
			SharedPreferences scheduled = getActivity().getSharedPreferences( SCHEDULED_NOTIFICATIONS, 0 );
			// Each stored key is parsed back to an int; a key that is not a number throws, and the
			// catch below then leaves the file uncleared.
			for( String requestCode : scheduled.getAll().keySet() )
				cancelNotification( Integer.parseInt( requestCode ) );
			// commit writes synchronously, so the cleared state is on disk before this method
			// returns.
			scheduled.edit().clear().commit();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
	}


	/**
	 * Extras from the newest intent win. When an intent has no extras nothing is forwarded, and
	 * when the notificationData key is missing null is passed on as the data.
	 */
	public void checkForNotifications()
	{
		// if we have a _lastIntent set it from that. else the startIntent
		Bundle intentExtras = null;
		if( _lastIntent != null )
		{
			intentExtras = _lastIntent.getExtras();
		}
		else
		{
			intentExtras = getActivity().getIntent().getExtras();
		}

		if( intentExtras != null )
			receivedNotification( intentExtras.getString( "notificationData" ) );
	}
	
	
	/**
	 * The answer arrives later through the static onRequestPermissionsResult with the same
	 * requestCode.
	 */
	public void requestPermissions( String[] permissions, int requestCode )
	{
		ActivityCompat.requestPermissions( getActivity(), permissions, requestCode );
	}


	/**
	 * Wraps ActivityCompat, which handles API levels where runtime permissions do not exist.
	 */
	public boolean shouldShowRequestPermissionRationale( String permission )
	{
		return ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), permission );
	}


	/**
	 * Any result other than PERMISSION_GRANTED, including PERMISSION_DENIED, gives false.
	 */
	public boolean checkSelfPermission( String permission )
	{
		if( ContextCompat.checkSelfPermission( getActivity(), permission ) == PackageManager.PERMISSION_GRANTED )
			return true;

		return false;
	}

	
	public void setAlertDialogTheme( final int theme )
	{
		_alertTheme = theme;
	}


	/**
	 * The toast is built on the UI thread because Toast needs a Looper thread to show.
	 */
	public void showToast( final String text, final boolean shortDuration )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText( getActivity(), text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
			}
		} );
	}


	/**
	 * Reports the clicked button by its title text, so two buttons with the same title cannot be
	 * told apart. A back press or outside tap sends alertCancelled with an empty string.
	 */
	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		// spawn the dialog on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				getAlertBuilder()
				        .setTitle( title )
				        .setMessage( message )
				        .setCancelable( true )
				        .setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				        {
					        public void onClick( DialogInterface dialog, int whichButton )
					        {
						        UnitySendMessage( "alertButtonClicked", positiveButton );
					        }
				        } )
				        .setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				        {
					        public void onClick( DialogInterface dialog, int whichButton )
					        {
						        UnitySendMessage( "alertButtonClicked", negativeButton );
					        }
				        } )
				        .setOnCancelListener( new DialogInterface.OnCancelListener()
				        {
					        public void onCancel( DialogInterface cancelledDialog )
					        {
						        UnitySendMessage( "alertCancelled", "" );
					        }
				        } )
				        .show();
			}
		} );
	}


	/**
	 * Shows an EditText prefilled with promptText. The positive button sends its current text, and
	 * the negative button, when present, reports promptCancelled.
	 */
	public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
	{
		// spawn the dialog on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				final EditText input = new EditText( getActivity() );
				input.setHint( promptHint );
				input.setText( promptText );
				
				AlertDialog.Builder builder = getAlertBuilder()
				        .setTitle( title )
				        .setMessage( message )
				        .setCancelable( true )
				        .setView( input )
				        .setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				        {
					        public void onClick( DialogInterface dialog, int whichButton )
					        {
						        UnitySendMessage( "promptFinishedWithText", input.getText().toString() );
					        }
				        } )
				        .setOnCancelListener( new DialogInterface.OnCancelListener()
				        {
					        public void onCancel( DialogInterface cancelledDialog )
					        {
						        UnitySendMessage( "promptCancelled", "" );
					        }
				        } );

				// An empty negativeButton title means no negative button is added.
				if( negativeButton.length() > 0 )
				{
					builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							UnitySendMessage( "promptCancelled", "" );
						}
					} );
				}

				// The final setCancelable(false) overrides the earlier setCancelable(true). Back
				// presses therefore do not cancel this dialog, and the buttons are the only way
				// out.
				builder.setCancelable( false ).show();
			}
		} );
	}


	/**
	 * Same flow as showAlertPrompt but with two stacked fields. Unlike that prompt, this dialog
	 * stays cancelable, so back presses reach the cancel listener.
	 */
	public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
	{
		// spawn the dialog on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation( LinearLayout.VERTICAL );
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

				final EditText text1 = new EditText( getActivity() );
				final EditText text2 = new EditText( getActivity() );
				text1.setHint( promptHintOne );
				text1.setText( promptTextOne );
				
				text2.setHint( promptHintTwo );
				text2.setText( promptTextTwo );

				layout.addView( text1 );
				layout.addView( text2 );

				getAlertBuilder()
				        .setTitle( title )
				        .setMessage( message )
				        .setView( layout )
				        .setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				        {
					        public void onClick( DialogInterface dialog, int whichButton )
					        {
						        // The two values are joined with "|||"; e.g. "bob" and "secret"
						        // arrive as "bob|||secret", and the receiver must split on that
						        // token.
						        UnitySendMessage( "promptFinishedWithText", text1.getText().toString() + "|||" + text2.getText().toString() );
					        }
				        } )
				        .setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				        {
					        public void onClick( DialogInterface dialog, int whichButton )
					        {
						        UnitySendMessage( "twoFieldPromptCancelled", "" );
					        }
				        } )
				        .setOnCancelListener( new DialogInterface.OnCancelListener()
				        {
					        public void onCancel( DialogInterface cancelledDialog )
					        {
						        UnitySendMessage( "twoFieldPromptCancelled", "" );
					        }
				        } )
				        .setCancelable( true ).show();
			}
		} );
	}


	/**
	 * Shows a non-cancelable-by-progress (indeterminate) dialog. A second call before hiding
	 * replaces the reference, and only the newer dialog can then be dismissed.
	 */
	public void showProgressDialog( final String title, final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// ProgressDialog.show builds and shows the dialog in one step; the true argument
				// makes it indeterminate.
				_dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		} );
	}


	/**
	 * Dismisses and clears the reference, so repeated calls are harmless no-ops.
	 */
	public void hideProgressDialog()
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		} );
	}


	/**
	 * Opens the page in WebViewActivity, which reads the url extra; showCustomWebView adds the
	 * title and back-button switches.
	 */
	public void showWebView( final String url )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}


	public void showCustomWebView( final String url, final boolean disableTitle, final boolean disableBackButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				proxyStarter.putExtra( "disableBackButton", disableBackButton );
				proxyStarter.putExtra( "disableTitle", disableTitle );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}


	/**
	 * Lets the user pick a mail app through a chooser. The body is either plain text or HTML
	 * converted to styled text, and an optional file is attached by a file URI.
	 */
	public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				final Intent emailIntent = new Intent( Intent.ACTION_SEND );

				// Html.fromHtml turns the markup into a Spanned, so receiving apps get formatted
				// text rather than raw tags.
				if( isHTML )
				{
					emailIntent.setType( "text/html" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );
				}
				else
				{
					emailIntent.setType( "plain/text" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, text );
				}

				// Addresses of five characters or fewer are skipped, leaving the recipient field
				// empty in the mail app.
				if( toAddress != null && toAddress.length() > 5 )
					emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { toAddress } );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );

				// handle the attachment file if we have one
				if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
				{
					// The attachment is passed by file URI without any existence check, so the
					// receiving app decides what to do with a missing path.
					final File file = new File( attachmentFilePath );
					Uri attachmentUri = Uri.fromFile( file );
					emailIntent.putExtra( Intent.EXTRA_STREAM, attachmentUri );

					Log.i( TAG, "added attachment to intent" );
				}

				Log.i( TAG, "starting Activity with Intent chooser" );
				getActivity().startActivity( Intent.createChooser( emailIntent, "Send mail..." ) );
			}
		} );
	}


	/**
	 * Uses the telephony hardware feature as the test, so tablets without a radio report false
	 * even if a messaging app is installed.
	 */
	public boolean isSMSComposerAvailable()
	{
		return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
	}


	/**
	 * Checks for telephony on the caller thread and returns silently when it is absent. On KitKat
	 * and later it targets the default SMS app; otherwise it uses the older mms-sms VIEW intent.
	 * ActivityNotFoundException falls back to sendSMSSecondaryMethod.
	 */
	public void showSMSComposer( final String recipientDataUri, final String text )
	{
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG, "SMS is not available on this device" );
			return;
		}

		// all SMS sending is done on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@TargetApi( Build.VERSION_CODES.KITKAT )
			public void run()
			{
				try
				{
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
					{
						Intent sendIntent = null;
						// A recipient URI counts only when it is longer than 10 characters, e.g.
						// "smsto:12345" (11 characters) counts and "smsto:1234" does not.
						boolean hasRecipients = recipientDataUri != null && recipientDataUri.length() > 10;

						// use ACTION_SENDTO if we have data, else use ACTION_SEND
						if( hasRecipients )
						{
							sendIntent = new Intent( Intent.ACTION_SENDTO );
							sendIntent.setData( Uri.parse( recipientDataUri ) );

							Log.w( TAG, "On KitKat and above there is no explicit way to both fill the message body and set the phone number for an SMS." );
							Log.w( TAG, "The plugin will send the data via the Intent but there is no guarantee that it will be used by the users' SMS app." );
						}
						else
							sendIntent = new Intent( Intent.ACTION_SEND );

						// setType would clear the smsto: recipient, so only the plain send gets a type.
						if( !hasRecipients )
							sendIntent.setType( "text/plain" );
						sendIntent.putExtra( Intent.EXTRA_TEXT, text );

						// target the default SMS app directly when there is one
						String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage( getActivity() );
						// getDefaultSmsPackage can return null when no default is set; the intent
						// then stays implicit and the system resolves the handler.
						if( defaultSmsPackageName != null )
							sendIntent.setPackage( defaultSmsPackageName );

						getActivity().startActivity( sendIntent );
					}
					else
					{
						// Pre-KitKat path: the mms-sms type with the sms_body extra opens the
						// stock composer with the body filled in.
						Intent sendIntent = new Intent( Intent.ACTION_VIEW );
						sendIntent.setType( "vnd.android-dir/mms-sms" );
						sendIntent.putExtra( "sms_body", text );

						if( recipientDataUri != null && recipientDataUri.length() > 10 )
							sendIntent.setData( Uri.parse( recipientDataUri ) );

						getActivity().startActivity( sendIntent );
					}
				}
				catch( ActivityNotFoundException e )
				{
					Log.e( TAG, "no SMS activity found: " + e.getMessage() );

					// fall back to the "old" way
					Log.i( TAG, "Falling back to simple send via ACTION_VIEW" );
					// Called from inside the UI-thread runnable, so the fallback also starts its
					// activity on the UI thread.
					sendSMSSecondaryMethod( recipientDataUri, text );
				}
				catch( Exception e )
				{
					Log.e( TAG, "SMS send failure: " + e.getMessage() );
				}
			}
		} );
	}


	// fallback SMS send via ACTION_VIEW with the number passed in the "address" extra
	void sendSMSSecondaryMethod( String recipientDataUri, String text )
	{
		try
		{
			Intent sendIntent = new Intent( Intent.ACTION_VIEW );
			sendIntent.setType( "vnd.android-dir/mms-sms" );
			sendIntent.putExtra( "sms_body", text );

			if( recipientDataUri != null && recipientDataUri.length() > 10 )
			{
				// Strips the scheme and semicolons to get a bare number; e.g. "smsto:12345678901;"
				// becomes "12345678901", which goes in the address extra.
				String phoneNumber = recipientDataUri.replaceAll( "smsto:", "" ).replaceAll( ";", "" );
				sendIntent.putExtra( "address", phoneNumber );
			}

			getActivity().startActivity( sendIntent );
		}
		catch( ActivityNotFoundException e )
		{
			Log.e( TAG, "fallback failed. No SMS activity found: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.e( TAG, "fallback failed. SMS send failure: " + e.getMessage() );
		}
	}


	/**
	 * Checks that the file exists on the caller thread and returns without any message when it
	 * does not. Otherwise the share intent is started on the UI thread.
	 */
	public void shareImageWithNativeShareIntent( final String pathToImage, final String chooserText )
	{
		final File file = new File( pathToImage );
		if( !file.exists() )
		{
			Log.i( TAG, "No file could be found at path: " + pathToImage + ". Bailing out on image share" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND share Intent" );

				final Intent intent = new Intent( Intent.ACTION_SEND );
				Uri imageUri = Uri.fromFile( file );
				intent.setType( "image/*" );
				intent.putExtra( Intent.EXTRA_STREAM, imageUri );

				Log.i( TAG, "starting Activity with Intent chooser" );

				// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET makes the share target drop out of this task
				// when the user relaunches the app from the launcher.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );

				getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
			}
		} );
	}


	public void shareWithNativeShareIntent( final String text, final String subject, final String chooserText, final String pathToImage )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND Intent" );

				final Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				intent.putExtra( Intent.EXTRA_SUBJECT, subject );

				// null means dont use an image
				if( pathToImage != null )
				{
					final File file = new File( pathToImage );
					// A path that does not exist only logs, and the share goes ahead as
					// text/plain.
					if( file.exists() )
					{
						Uri imageUri = Uri.fromFile( file );
						intent.setType( "image/*" );
						intent.putExtra( Intent.EXTRA_STREAM, imageUri );
					}
					else
					{
						Log.i( TAG, "found a path to an image but it wasnt valid. Ensure the path points to an actual file." );
					}
				}

				Log.i( TAG, "starting Activity with Intent chooser" );
				getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
			}
		} );
	}


	/**
	 * Any value other than 1 disables immersive mode. The API-level check runs on the caller
	 * thread, so nothing is posted on older devices.
	 */
	public void enableImmersiveMode( final int shouldEnable )
	{
		// requires KitKat
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			Log.i( TAG, "bailing out. immersive mode is only supported on SDK 19 or above (KitKat)" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint( "NewApi" )
			@Override
			public void run()
			{
				final View decorView = getActivity().getWindow().getDecorView();
				// Clears any listener from an earlier call first, so repeated enable calls never
				// stack listeners and disabling leaves none behind.
				decorView.setOnSystemUiVisibilityChangeListener( null );

				if( shouldEnable == 1 )
				{
					setImmersiveModeFlags( true );
					// The system clears immersive flags on some interactions, so every visibility
					// change re-applies them and the bars hide again.
					decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
					{
						public void onSystemUiVisibilityChange( int visibility )
						{
							Log.i( TAG, "onSystemUiVisibilityChange. new visibility: " + visibility );
							setImmersiveModeFlags( true );
						}
					} );
				}
				else
				{
					setImmersiveModeFlags( false );
				}
			}
		} );
	}


	// Camera
	public void promptToTakePhoto( final String name )
	{
		// Zeroes both desired dimensions and records the file name that cameraPhotoTaken later
		// uses for the copy in the cache directory.
		_desiredWidth = 0;
		_desiredHeight = 0;

		_desiredFileName = name;

		// spawn the photo chooser on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "camera" );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}


	/**
	 * Forces a .3gp name before launching the recorder through the proxy activity, and passes the
	 * full cache-directory destination path as the path extra.
	 */
	public void promptToTakeVideo( String name )
	{
		// make sure the ending is 3gp
		if( !name.endsWith( "3gp" ) )
		{
			// Replaces the last three characters when there is a dot; e.g. "clip.mp4" loses "mp4"
			// and becomes "clip.3gp", while "clip" becomes "clip.3gp".
			if( name.contains( "." ) )
			{
				final String substring = name.substring( 0, name.length() - 3 );
				name = substring + "3gp";
			}
			else
			{
				name += ".3gp";
			}
		}

		_desiredFileName = name;

		// spawn the video recorder on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "video" );
				String cacheDir = getActivity().getCacheDir().getAbsolutePath();
				String destPath = cacheDir + "/" + _desiredFileName;
				proxyStarter.putExtra( "path", destPath );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}


	/**
	 * Same setup as promptToTakePhoto but asks the proxy activity for the album;
	 * photoAlbumItemChosen copies the chosen file under _desiredFileName.
	 */
	public void promptForPictureFromAlbum( final String name )
	{
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = name;

		// spawn the photo chooser on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "album" );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}


	/**
	 * Copies the whole file through NIO channels. Opening a FileOutputStream truncates any
	 * existing destination, so the result holds exactly the source bytes.
	 */
	public static void copyFile( File sourceFile, File destFile ) throws IOException
	{
		if( !destFile.exists() )
			destFile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream( sourceFile ).getChannel();
			destination = new FileOutputStream( destFile ).getChannel();
			// Transfers source.size() bytes starting at destination position 0.
			destination.transferFrom( source, 0, source.size() );
		}
		finally
		{
			// Both channels are closed even when the transfer throws. If closing the source
			// throws, the destination close is skipped.
			if( source != null )
				source.close();

			if( destination != null )
				destination.close();
		}
	}


	// copies orientation and GPS Exif attributes from the source image to the destination image
	private void copyExifData( String sourcePath, String destPath )
	{
		try
		{
			ExifInterface sourceExif = new ExifInterface( sourcePath );
			ExifInterface destExif = new ExifInterface( destPath );
			// Both constructors either return an object or throw, so this branch is never taken in
			// practice, and an IOException lands in the catch below.
			if( sourceExif == null || destExif == null )
			{
				Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over" );
				return;
			}

			// Each tag is copied only when the source has it; missing tags leave the destination's
			// value unchanged.
			String value = sourceExif.getAttribute( ExifInterface.TAG_ORIENTATION );
			if( value != null )
				destExif.setAttribute( ExifInterface.TAG_ORIENTATION, value );

			value = sourceExif.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
			if( value != null )
				destExif.setAttribute( ExifInterface.TAG_GPS_LATITUDE, value );

			value = sourceExif.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
			if( value != null )
				destExif.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, value );

			value = sourceExif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
			if( value != null )
				destExif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, value );

			value = sourceExif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
			if( value != null )
				destExif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, value );

			Log.i( TAG, "Exif data copied to new file" );
			destExif.saveAttributes();
		}
		catch( IOException e )
		{
			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}


	/**
	 * Converts any IOException from the copy into FileNotFoundException, so callers catch a single
	 * type and report the pick as cancelled.
	 */
	private void copyFileAtPath( String sourcePath, String destPath ) throws FileNotFoundException
	{
		final File source = new File( sourcePath );
		final File dest = new File( destPath );

		try
		{
			copyFile( source, dest );
		}
		catch( IOException e )
		{
			Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
			throw new FileNotFoundException();
		}
	}


	/**
	 * Overwrites the source file with a PNG scaled to exactly width x height. The aspect ratio is
	 * not kept, e.g. a 1024x768 image asked for 512x512 becomes 512x512. Returns false when the
	 * file cannot be opened or decoded, and true once the PNG is written.
	 */
	public boolean resizeImageAtPath( String sourcePath, int width, int height )
	{
        // load the origial Bitmap
		Bitmap bitmapOrg = null;
		FileOutputStream out;
        try
        {
	        FileInputStream in = new FileInputStream( sourcePath );
	        bitmapOrg = BitmapFactory.decodeFileDescriptor( in.getFD() );
	        in.close();
	        // Opening this stream truncates the source file, so it must come after the bitmap is
	        // fully decoded and the input is closed, and never for a file that did not decode.
	        if( bitmapOrg == null )
	        	return false;
	        out = new FileOutputStream( sourcePath );
        }
        catch( Exception e )
        {
        	Log.e( TAG, "Image does not exist at path: " + sourcePath );
	        return false;
        }
        finally
        {
        	// The return in finally overrides any earlier return or exception, so a null bitmap
        	// always ends in false at this point.
        	if( bitmapOrg == null )
        	{
        		Log.e( TAG, "could not create Bitmap from file" );
        		return false;
        	}
        }
        
        Log.i( TAG, "resizing image at path: " + sourcePath );
        Log.i( TAG, "desired image size: " + width + " x " + height );
        // The true flag asks for filtered (bilinear) scaling, which gives smoother results than
        // nearest-neighbour.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap( bitmapOrg, width, height, true );
        resizedBitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        try
        {
        	out.close();
        }
        catch( IOException e )
        {
        	Log.e( TAG, "error saving image to disk: " + e.getMessage() );
        	return false;
        }

        // clean up
        bitmapOrg = null;
        System.gc();
        
        return true;
	}


	/**
	 * Scales both axes by the same factor and rewrites the source as JPEG quality 70. A decode
	 * failure logs and returns, leaving the file untouched.
	 */
	public void scaleImageAtPath( String sourcePath, float scale )
	{
        // load the origial Bitmap
        Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
        if( bitmapOrg == null )
        {
    		Log.e( TAG, "could not find image at path: " + sourcePath );
        	return;
        }
              
        // Through the scale matrix a 2000x1000 image with scale 0.5 becomes 1000x500, and with
        // scale 2 it becomes 4000x2000.
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale( scale, scale );

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap( bitmapOrg, 0, 0, width, height, matrix, true );
		FileOutputStream out = null;
		try
		{
			// Opening the output truncates the source path, which is why the bitmap is fully
			// decoded first.
			out = new FileOutputStream( sourcePath );
	        resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );
	        out.close();
		}
		catch( IOException e )
		{
			Log.i( TAG, "error saving image to disk: " + e.getMessage() );
		}
        
        // clean up
        bitmapOrg = null;
        System.gc();
	}
	

	/**
	 * Decodes the whole image just to read its size. It returns "width,height", e.g. "640,480", or
	 * "0,0" when decoding fails.
	 */
	public String getImageSizeAtPath( String sourcePath )
	{
        // load the origial Bitmap
        Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
        if( bitmapOrg == null )
        {
    		Log.e( TAG, "could not find image at path: " + sourcePath );
        	return "0,0";
        }
        
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        
        // clean up
        bitmapOrg = null;
        System.gc();
        
        return width + "," + height;
	}


	/**
	 * Inserts the decoded bitmap into the public gallery titled by title. Returns true only when
	 * ImageUtils hands back a non-null URL; any exception logs and gives false.
	 */
	@SuppressLint( "DefaultLocale" )
	public boolean saveImageToGallery( String imagePath, String title )
	{
		try
		{
			File f = new File( imagePath );
			File parent = f.getParentFile();
			String path = parent.toString().toLowerCase();
			// The lowercased parent directory, so /sdcard/Shots/a.png gives "shots"; the gallery
			// entry is named by the title.
			String name = parent.getName().toLowerCase();

			// decode the image
			Bitmap bitmap = BitmapFactory.decodeFile( imagePath );

			// insert the new image to the public gallery
			String url = ImageUtils.insertImageIntoGallery( getActivity().getContentResolver(), bitmap, title, null );
			if( url != null )
			{
				return true;
			}
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}

		return false;
	}


	/**
	 * A null path means the pick was cancelled. Otherwise the file is copied to the cache
	 * directory under _desiredFileName, and that cache path, not the original, is reported on
	 * success.
	 */
	public void photoAlbumItemChosen( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "albumChooserCancelled", "" );
			return;
		}

		Log.i( TAG, "photoAlbumItemChosen with path: " + path );

		String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		// The same name is reused for each pick, so a new pick overwrites the previous copy.
		final String destPath = cacheDir + "/" + _desiredFileName;

		try
		{
			copyFileAtPath( path, destPath );
			UnitySendMessage( "albumChooserSucceeded", destPath );
		}
		catch( FileNotFoundException e )
		{
			Log.i( TAG, "file could not be found: " + path );
			UnitySendMessage( "albumChooserCancelled", "" );
		}
	}


	/**
	 * Runs on a new thread because loading the image from the content URI can block. It re-encodes
	 * the image as JPEG quality 90 into f, then hands f to photoAlbumItemChosen on the UI thread.
	 */
	public void photoAlbumChosePicassaImage( final Uri uri, final File f )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File cacheDir = null;

					// check for external storage first and use that if available
					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
						cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					else
						cacheDir = getActivity().getCacheDir(); // Use internal storage

					// mkdirs creates any missing parent directories as well; its result is not
					// checked.
					if( !cacheDir.exists() )
						cacheDir.mkdirs();

					FileOutputStream out = null;

					// getBitmap opens the URI through the content resolver and decodes it in
					// memory, so a large remote image can fail with an exception, which the catch
					// below turns into a cancel.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap( getActivity().getContentResolver(), uri );
					out = new FileOutputStream( f );
					bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
					out.close();
					Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + f.getAbsolutePath() );

					// cleanup
					bitmap = null;
					System.gc();

					// The success path posts to the UI thread, while the failure path in the catch
					// calls photoAlbumItemChosen(null) directly on this worker thread.
					runSafelyOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							photoAlbumItemChosen( f.getAbsolutePath() );
						}
					} );
				}
				catch( Exception ex )
				{
					Log.i( TAG, "error fetching picassa bitmap: " + ex );
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}


	/**
	 * Downloads urlString into f on a new thread, then hands f to photoAlbumItemChosen on the UI
	 * thread. Any failure, including a bad URL or a network error, is reported as a cancel.
	 */
	public void photoAlbumChoseRemoteImage( final String urlString, final File f )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File cacheDir = null;

					// check for external storage first and use that if available
					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
						cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					else
						cacheDir = getActivity().getCacheDir(); // Use internal storage

					if( !cacheDir.exists() )
						cacheDir.mkdirs();

					URL url = new URL( urlString );
					InputStream input = url.openStream();
					OutputStream output = null;

					try
					{
						output = new FileOutputStream( f );
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						// read returns -1 at end of stream, so the loop keeps going through
						// zero-length reads and stops only at -1.
						while( ( bytesRead = input.read( buffer, 0, buffer.length ) ) >= 0 )
						{
							output.write( buffer, 0, bytesRead );
						}

						// Posted before the finally block closes the output. The copy in
						// photoAlbumItemChosen may therefore run while the last bytes are still
						// being flushed.
						runSafelyOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								photoAlbumItemChosen( f.getAbsolutePath() );
							}
						} );
					}
					finally
					{
						if( output != null )
							output.close();
						input.close();
					}
				}
				catch( Exception ex )
				{
					Log.i( TAG, "error remote picassa bitmap: " + ex );
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}


	/**
	 * Mirrors photoAlbumItemChosen for the camera. A null path sends photoChooserCancelled, and
	 * success copies to the cache directory under _desiredFileName and sends that path.
	 */
	public void cameraPhotoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "photoChooserCancelled", "" );
			return;
		}

		String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		final String destPath = cacheDir + "/" + _desiredFileName;

		try
		{
			copyFileAtPath( path, destPath );
			UnitySendMessage( "photoChooserSucceeded", destPath );
		}
		catch( FileNotFoundException e )
		{
			Log.i( TAG, "file could not be found to resize it: " + path );
			UnitySendMessage( "photoChooserCancelled", "" );
		}
	}


	/**
	 * Passes the recorder's path straight through; unlike photos, videos are not copied, since
	 * promptToTakeVideo already pointed the recorder at the cache path.
	 */
	public void videoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "videoRecordingCancelled", "" );
			return;
		}

		UnitySendMessage( "videoRecordingSucceeded", path );
	}


	/**
	 * Scans one file as image/png once both the connection and the scanner reference exist. They
	 * can arrive in either order, so setScanner and onMediaScannerConnected each scan when the
	 * other step has already happened.
	 */
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private File _file;
		private MediaScannerConnection _scanner;
		private boolean _scannerConnected;

		public P31MediaScanner( File f )
		{
			_file = f;
		}


		/**
		 * Scans here only when the connection came first; otherwise onMediaScannerConnected will
		 * scan once it fires.
		 */
		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );

			_scanner = scanner;
			if( _scannerConnected )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}


		/**
		 * The flag is set after the check, so when setScanner comes later it sees the connection
		 * and scans there.
		 */
		@Override
		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
			_scannerConnected = true;
		}


		@Override
		public void onScanCompleted( String path, Uri uri )
		{
			Log.i( TAG, "scanner finished for file: " + path );
		}
	}


	// TTS public
	public void initTTS()
	{
		// Creating the engine is the whole of init. Its outcome arrives asynchronously as
		// ttsInitialized "1" or "0" from onInit.
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				tts();
			}
		} );
	}


	/**
	 * Stops speech, releases the engine and drops the reference; a later speak or setter call
	 * creates a new engine through tts().
	 */
	public void teardownTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( _tts != null )
				{
					_tts.stop();
					_tts.shutdown();
					_tts = null;
				}
			}
		} );
	}


	/**
	 * Each call takes a fresh utterance id. An immediate ERROR status sends ttsFailedToSpeak, and
	 * completion later arrives through onUtteranceCompleted with that id.
	 */
	public void speak( final String text, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String,String> map = getTtsUtteranceIdHashMap();
				int status = tts().speak( text, queueMode, map );

				if( status == TextToSpeech.ERROR )
					UnitySendMessage( "ttsFailedToSpeak", "" );
			}
		} );
	}


	public void stop()
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				int status = tts().stop();
				if( status == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to stop" );
			}
		} );
	}


	/**
	 * Queues silence through the same id scheme as speak, so its completion is also reported
	 * through onUtteranceCompleted.
	 */
	public void playSilence( final long durationInMs, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String,String> map = getTtsUtteranceIdHashMap();
				int status = tts().playSilence( durationInMs, queueMode, map );
				if( status == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to play silence" );
			}
		} );
	}


	/**
	 * Applies to later utterances; the engine's normal pitch is 1.0, and 2.0 raises it.
	 */
	public void setPitch( final float pitch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				int status = tts().setPitch( pitch );
				if( status == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set pitch" );
			}
		} );
	}


	/**
	 * The engine's normal rate is 1.0; 0.5 halves it and 2.0 doubles it.
	 */
	public void setSpeechRate( final float rate )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				int status = tts().setSpeechRate( rate );
				if( status == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set speech rate" );
			}
		} );
	}
	

	// TTS overrides
	@Override
	public void onInit( int status )
	{
		// pass back the status from TTS init
		if( status == TextToSpeech.SUCCESS )
			UnitySendMessage( "ttsInitialized", "1" );
		else
			UnitySendMessage( "ttsInitialized", "0" );
	}


	/**
	 * Forwards the utterance id generated by getTtsUtteranceIdHashMap, so the receiver can match
	 * it to a speak or playSilence call.
	 */
	@Override
	public void onUtteranceCompleted( String utteranceId )
	{
		UnitySendMessage( "ttsUtteranceCompleted", utteranceId );
	}


	// ask for review preference keys
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
	/**
	 * These keys live in the "RTA" preferences file; resetAskForReview clears all of them
	 * together.
	 */
	private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
	private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
	private final String LAST_TIME_ASKED = "RTALastTimeAsked";

	/**
	 * Button captions for the review dialog, replaceable through askForReviewSetButtonTitles
	 * before askForReviewNow builds the dialog.
	 */
	private String _askForReviewRemindMeLater = "Remind me later";
	private String _askForReviewDontAskAgain = "Don't ask again";
	private String _askForReviewRateIt = "Yes, rate it!";


	public void askForReviewSetButtonTitles( final String remindMeLaterTitle, final String dontAskAgainTitle, final String rateItTitle )
	{
		_askForReviewRemindMeLater = remindMeLaterTitle;
		_askForReviewDontAskAgain = dontAskAgainTitle;
		_askForReviewRateIt = rateItTitle;
	}


	/**
	 * Counts a launch on each call and returns true only when it showed the prompt. A stored
	 * don't-show-again flag returns false before anything is counted or saved.
	 */
	public boolean askForReview( final int launchesUntilPrompt, final int hoursUntilFirstPrompt, final int hoursBetweenPrompts, final String title, final String message )
	{
		boolean didAskForReview = false;

		// Mode 0 is MODE_PRIVATE, so only this app reads the review state.
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );

		// dont ask the user if they already rated the app or we asked too many times
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return didAskForReview;

		// All changes made through this editor are written by the single commit at the end, so an
		// early return after this point would lose the launch count.
		SharedPreferences.Editor editor = prefs.edit();

		// always increment the launch count
		long launchCount = prefs.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
		editor.putLong( LAUNCH_COUNT_KEY, launchCount );

		// set the first launch date if we dont have one yet
		long firstLaunchDate = prefs.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
		// 0 doubles as the not-yet-set marker; the first call stores the current time.
		if( firstLaunchDate == 0 )
		{
			Log.i( TAG, "first launch date not set in prefs. setting it now" );
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
		}

		// Wait at least hoursUntilFirstPrompt/launchesUntilPrompt (whichever comes last)
		if( launchCount >= launchesUntilPrompt )
		{
			// Every condition must hold. E.g. with launchesUntilPrompt 3, hoursUntilFirstPrompt 48
			// and hoursBetweenPrompts 24, the third call 50 hours after the first launch prompts,
			// and later calls wait another 24 hours.
			Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
			// The 60L literal makes the product long; in int arithmetic, 1000 hours would be
			// 3600000000 ms and overflow.
			if( System.currentTimeMillis() >= firstLaunchDate + ( ( hoursUntilFirstPrompt * 60L * 60 * 1000 ) ) )
			{
				Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );

				long lastPromptDate = prefs.getLong( LAST_TIME_ASKED, 0 );
				// A stored 0 means the app never asked, so the first eligible call prompts
				// regardless of hoursBetweenPrompts.
				if( lastPromptDate == 0 || System.currentTimeMillis() >= lastPromptDate + ( hoursBetweenPrompts * 60L * 60 * 1000 ) )
				{
					Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );

					// update the last time prompted and save changes
					editor.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );

					askForReviewNow( title, message );
					didAskForReview = true;
				}
			}
		}

		// Writes the launch count, the first launch date and, when a prompt was shown, the
		// last-asked time together.
		editor.commit();
		return didAskForReview;
	}


	/**
	 * Checks the don't-show-again flag itself, so it can also be called directly. It then builds a
	 * non-cancelable dialog with rate, remind-later and never buttons.
	 */
	public void askForReviewNow( final String title, final String message )
	{
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );

		// dont ask the user if they already rated the app or we asked too many times
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Neither back nor an outside tap closes the dialog, so one of the three buttons
				// must be pressed.
				final Dialog dialog = new Dialog( getActivity() );
				dialog.setTitle( title );
				dialog.setCancelable( false );
				dialog.setCanceledOnTouchOutside( false );

				LinearLayout ll = new LinearLayout( getActivity() );
				ll.setPadding( 5, 0, 5, 0 );
				ll.setOrientation( LinearLayout.VERTICAL );

				TextView tv = new TextView( getActivity() );
				tv.setIncludeFontPadding( true );
				tv.setText( message );
				tv.setWidth( 500 );
				ll.addView( tv );

				View v = new View( getActivity() );
				v.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
				ll.addView( v );

				Button b1 = new Button( getActivity() );
				b1.setText( _askForReviewRateIt );
				b1.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// Update prefs to record what we did
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();

						// Rating stores the don't-show-again flag before opening the store, so the
						// prompt never returns; no separate message is sent for this button beyond
						// askForReviewWillOpenMarket.
						openReviewPageInPlayStore();
						dialog.dismiss();
					}
				} );
				ll.addView( b1 );

				Button b2 = new Button( getActivity() );
				b2.setText( _askForReviewRemindMeLater );
				b2.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// Remind-later stores nothing, so askForReview's hour and launch checks
						// decide when the next prompt comes.
						UnitySendMessage( "askForReviewRemindMeLater", "" );
						dialog.dismiss();
					}
				} );
				ll.addView( b2 );

				Button b3 = new Button( getActivity() );
				b3.setText( _askForReviewDontAskAgain );
				b3.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						UnitySendMessage( "askForReviewDontAskAgain", "" );

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();

						dialog.dismiss();
					}
				} );
				ll.addView( b3 );

				dialog.setContentView( ll );
				dialog.show();

				// increase the size of the dialog
				int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				// The width is applied after show(), because the window attributes are only in
				// effect once the dialog is showing; e.g. a 1080-pixel screen gives 864.
				float width = screenWidth * 0.8f;

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom( dialog.getWindow().getAttributes() );
				lp.width = (int)width;

				dialog.getWindow().setAttributes( lp );
			}
		} );
	}


	/**
	 * Clears every key in "RTA", including the don't-show-again flag, so counting restarts as if
	 * on a first launch.
	 */
	public void resetAskForReview()
	{
		// get our SharedPreferences working for us on the harddrive
		SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );

		// clear all stats
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}


	/**
	 * Sends askForReviewWillOpenMarket before posting the store launch. The Honeycomb branch only
	 * logs, and both store choices build a VIEW intent from a prefix plus this package name.
	 */
	public void openReviewPageInPlayStore()
	{
		UnitySendMessage( "askForReviewWillOpenMarket", "" );

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				String prefix = "market://details?id=";

				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				{
					Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );
				}

				final String appPackageName = getActivity().getPackageName();

				// isAmazonAppStore swaps in its own scheme prefix, so the intent resolves to that
				// store's app instead.
				if( isAmazonAppStore )
				{
					prefix = "amzn://apps/android?p=";
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
				}
				else
				{
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
				}
			}
		} );
	}


	/**
	 * Contacts.
	 */
	public void loadContacts( final int startingIndex, final int totalToRetrieve )
	{
		// Reads contacts on a new thread and sends the JSON as contactsLoaded. If the JSON fails
		// to build, the exception is printed and no message is sent.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// startingIndex and totalToRetrieve are passed through unchanged to
					// ContactFetcher.readContacts.
					String json = ContactFetcher.readContacts( getActivity(), startingIndex, totalToRetrieve ).toString();
					UnitySendMessage( "contactsLoaded", json );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
		} ).start();
	}


	/**
	 * Camera capture
	 */
	public void startCameraCapture( final boolean useFrontFacingCamera, final int x, final int y, final int width, final int height )
	{
		// Refuses to start while any overlay exists, and that includes an inline web view, since
		// both share _webViewLayout. Otherwise it adds a TextureView at the given frame on the UI
		// thread, and recording begins later in onSurfaceTextureAvailable.
		if( _webViewLayout != null )
		{
			Log.i( TAG, "NOT starting camera capture. There is already one in progress." );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// TextureView requires a hardware accelerated window
				getActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );

				// don't do a density transform since a TextureView uses pixels
				int density = getScreenDensity();
				// The density is forced to 1, so the frame is used as raw pixels and the divisions
				// below change nothing.
				density = 1;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width / density, height / density );
				layoutParams.leftMargin = x / density;
				layoutParams.topMargin = y / density;

				TextureView tv = new TextureView( getActivity() );
				tv.setSurfaceTextureListener( EtceteraPlugin.this );
				tv.setLayoutParams( layoutParams );

				// The view is stored on CameraHelper's static field, which the frame methods and
				// the surface callback read.
				CameraHelper.previewTextureView = tv;
				CameraHelper.instance()._useFrontFacingCamera = useFrontFacingCamera;

				// Create the dummy view that we will use to add this to the view hierarchy
				_webViewLayout = new RelativeLayout( getActivity() );
				_webViewLayout.addView( tv, layoutParams );

				// addContentView layers the overlay on top of the existing content instead of
				// replacing it.
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

				Log.i( TAG, "TextureView is created and in the view hierarchy" );

				// store the frame for cameraCaptureDidStart
				camX = x;
				camY = y;
				camWidth = width;
				camHeight = height;
			}
		} );
	}


	// store these since this is Android and the TextureView may not be set up by the time we call cameraCaptureDidStart
	int camX, camY, camWidth, camHeight;


	/**
	 * Re-applies the stored frame once capture has started, when the video frame size is known.
	 * Errors are logged together with the frame that was tried.
	 */
	public void cameraCaptureDidStart()
	{
		Log.i( TAG, "cameraCaptureDidStart. Updating the camera capture texture view" );

		try
		{
			cameraCaptureUpdateTextureViewSize( camX, camY, camWidth, camHeight );
		}
		catch( Exception e )
		{
			Log.e( TAG, "error updating texture view: " + e.getMessage() );
			Log.i( TAG, String.format( "attempted to use size: %d,%d %d,%d", camX, camY, camWidth, camHeight ) );
		}
	}


	/**
	 * Returns early when no overlay exists. Otherwise it removes the overlay, clears the static
	 * preview reference, and reports the recorded path, or a cancel when stopRecording returns
	 * null.
	 */
	public void stopCameraCapture()
	{
		if( _webViewLayout == null )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// nuke the layout and all it contains
				_webViewLayout.removeAllViews();
				// The parent is cast to FrameLayout because addContentView puts the overlay in the
				// activity's content frame.
				FrameLayout parentView = (FrameLayout)_webViewLayout.getParent();
				if( parentView != null )
					parentView.removeView( _webViewLayout );
				_webViewLayout.removeAllViews();
				_webViewLayout = null;
				CameraHelper.previewTextureView = null;

				// grab the video path to be nice
				final String path = CameraHelper.instance().stopRecording();
				// A null path from stopRecording is reported the same way as a cancelled video
				// prompt.
				if( path == null )
				{
					UnitySendMessage( "videoRecordingCancelled", "" );
					return;
				}

				UnitySendMessage( "videoRecordingSucceeded", path );
			}
		} );
	}


	/**
	 * Updates the existing layout params in place, with the density forced to 1 so values are
	 * pixels. It then calls cameraCaptureUpdateTextureViewSize, which sets fresh params and the
	 * scale transform.
	 */
	public void cameraCaptureSetFrame( final int x, final int y, final int width, final int height )
	{
		// bail out if we dont have a TextureView
		if( CameraHelper.previewTextureView == null )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				int density = getScreenDensity();
				density = 1;
				RelativeLayout.LayoutParams layoutParams = null;

				// The cast holds because startCameraCapture gave the view RelativeLayout params.
				layoutParams = (RelativeLayout.LayoutParams)CameraHelper.previewTextureView.getLayoutParams();
				layoutParams.leftMargin = x * density;
				layoutParams.topMargin = y * density;
				layoutParams.width = width * density;
				layoutParams.height = height * density;

				// The point of the above code is to set the TextureView size. This size doesn't correspond to the actual video so we have to
				// do some magick to make sure the resolution is updated
				cameraCaptureUpdateTextureViewSize( x, y, width, height );
			}
		} );
	}


	/**
	 * Sizes the preview to the requested frame and sets a transform around the view centre so the
	 * camera image fills it. It returns early when there is no preview or no video size yet.
	 */
	private void cameraCaptureUpdateTextureViewSize( int x, int y, int viewWidth, int viewHeight )
	{
		if( CameraHelper.previewTextureView == null )
			return;

		// the size of the video frames coming from the camera
		int videoWidth = CameraHelper.videoFrameWidth;
		int videoHeight = CameraHelper.videoFrameHeight;

		// CameraHelper leaves the video size at 0 until capture knows it, which is why
		// cameraCaptureDidStart runs this again.
		if( videoWidth == 0 || videoHeight == 0 )
		{
			Log.i( TAG, "we have no video size to work with yet so we cant update the texture view size" );
			return;
		}

		int tvWidth = viewWidth;
		int tvHeight = viewHeight;
		float scaleX = 1.0f;
		float scaleY = 1.0f;

		// Video larger on both axes: e.g. 1280x720 video in a 640x360 view gives scaleX 1280/640 =
		// 2 and scaleY 720/360 = 2.
		if( videoWidth > tvWidth && videoHeight > tvHeight )
		{
			scaleX = videoWidth / tvWidth;
			scaleY = videoHeight / tvHeight;
		}
		else if( videoWidth < tvWidth && videoHeight < tvHeight )
		{
			// Video smaller on both axes: the width ratio goes to scaleY and the height ratio to
			// scaleX; e.g. 320x240 video in a 640x480 view gives 2 for each.
			scaleY = tvWidth / videoWidth;
			scaleX = tvHeight / videoHeight;
		}
		else if( tvWidth > videoWidth )
		{
			// Only the view is wider: e.g. 640x480 video in an 800x400 view gives scaleY
			// (800/640)/(400/480) = 1.25/0.833 = 1.5, with scaleX left at 1.
			scaleY = ( (float)tvWidth / (float)videoWidth ) / ( (float)tvHeight / (float)videoHeight );
		}
		else if( tvHeight > videoHeight )
		{
			// Only the view is taller: the height ratio divided by the width ratio goes to scaleX,
			// and scaleY stays 1.
			scaleX = ( (float)tvHeight / (float)videoHeight ) / ( (float)tvWidth / (float)videoWidth );
		}

		// calc the matrix and set it
		float pivotPointX = viewWidth / 2.0f;
		float pivotPointY = viewHeight / 2.0f;
		final Matrix matrix = new Matrix();
		// Scaling about the view centre keeps the preview centred while the edges outside the view
		// are cropped.
		matrix.setScale( scaleX, scaleY, pivotPointX, pivotPointY );

		Log.i( TAG, "using scale: " + scaleX + ", " + scaleY );

		// We are adjusting the size of the TextureView but we know it isn't the correct size. The Matrix transform above fixes that for us
		// and is necessary for the preview to be the correct aspect ratio.
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( viewWidth, viewHeight );
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;

		// The params and matrix are built on the calling thread, but applying them to the view is
		// posted to the UI thread.
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				CameraHelper.previewTextureView.setLayoutParams( layoutParams );

				CameraHelper.previewTextureView.setTransform( matrix );
			}
		} );
	}


	/**
	 * Shows one page in a web view placed over the content at a frame in density-independent
	 * units. Page loads report webViewDidLoadURL, and page script reaches the host through the
	 * UnityBridge object.
	 */
	public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
	{
		// Any existing overlay is closed first, including a camera preview, since both share
		// _webViewLayout.
		if( _webViewLayout != null )
			inlineWebViewClose();

		// do a quick density calc here. flex our thinking margins to pixels
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				float density = getActivity().getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams = null;

				// Frame values are multiplied by the device's density, so 320x200 at density 2
				// becomes 640x400 pixels, and at density 0.75 240x150.
				layoutParams = new RelativeLayout.LayoutParams( (int)( width * density ), (int)( height * density ) );
				layoutParams.leftMargin = (int)( x * density );
				layoutParams.topMargin = (int)( y * density );

				// WebViewActivity.createWebView supplies the configured view, so settings match
				// the full-screen web view activity.
				_webView = WebViewActivity.createWebView( getActivity() );
				_webView.setWebViewClient( new WebViewClient()
				{
					@Override
					public void onPageFinished( WebView view, String url )
					{
						super.onPageFinished( view, url );
						instance().UnitySendMessage( "webViewDidLoadURL", url );
					}
				} );
				// Only methods marked @JavascriptInterface are reachable from page script on API
				// 17 and later; page script calls them as UnityBridge.sendMessage or
				// UnityBridge.call.
				_webView.addJavascriptInterface( new Object()
				{
					@JavascriptInterface
					public void sendMessage( String message )
					{
						Log.i( TAG, "received a message from JS: " + message );
						UnitySendMessage( "inlineWebViewJSCallback", message );
					}

					// same as sendMessage but reachable via the call method name
					@JavascriptInterface
					public void call( String message )
					{
						Log.i( TAG, "received a message from JS to the call method: " + message );
						UnitySendMessage( "inlineWebViewJSCallback", message );
					}

					// Only logs; nothing is forwarded to the host.
					@JavascriptInterface
					public void test()
					{
						Log.i( TAG, "received a message from JS to the test method" );
					}
				}, "UnityBridge" );

				// Create the dummy view that we will use to add this to the view hierarchy
				_webViewLayout = new RelativeLayout( getActivity() );
				_webView.setLayoutParams( layoutParams );
				_webViewLayout.addView( _webView, layoutParams );

				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
				_webView.loadUrl( url );
				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
		} );
	}


	/**
	 * Removes the overlay and clears both fields, so later inlineWebViewSetUrl,
	 * inlineWebViewGetUrl and inlineWebViewSetFrame calls return early.
	 */
	public void inlineWebViewClose()
	{
		if( _webViewLayout == null )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// nuke the webview and all it contains
				_webViewLayout.removeAllViews();
				// The overlay is detached from its content frame so nothing keeps it on screen
				// after the fields are cleared.
				FrameLayout parentView = (FrameLayout)_webViewLayout.getParent();
				if( parentView != null )
					parentView.removeView( _webViewLayout );
				_webViewLayout.removeAllViews();
				_webViewLayout = null;
				_webView = null;
			}
		} );
	}


	/**
	 * The null check runs on the caller thread; the load itself is posted to the UI thread.
	 */
	public void inlineWebViewSetUrl( final String url )
	{
		if( _webView == null )
			return;

		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( TAG, "webview url changing to: " + url );
				_webView.loadUrl( url );
			}
		} );
	}


	/**
	 * Reads the URL on the caller thread and returns null when no web view exists.
	 */
	public String inlineWebViewGetUrl()
	{
		if( _webView == null )
			return null;

		return _webView.getUrl();
	}


	/**
	 * Uses the same density scaling as inlineWebViewShow; e.g. a 100,50 320x200 frame at density
	 * 1.5 becomes margins 150,75 and a size of 480x300 pixels.
	 */
	public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
	{
		if( _webView == null )
			return;

		// do a quick density calc here. flex our thinking margins to pixels
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				float density = getActivity().getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams = null;

				// The cast holds because inlineWebViewShow set RelativeLayout params on the web
				// view.
				layoutParams = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
				layoutParams.leftMargin = (int)( x * density );
				layoutParams.topMargin = (int)( y * density );
				layoutParams.width = (int)( width * density );
				layoutParams.height = (int)( height * density );
				_webView.setLayoutParams( layoutParams );
			}
		} );
	}


	/**
	 * Recording starts only once the TextureView has a surface, which is why startCameraCapture
	 * cannot begin capture itself.
	 */
	@Override
	public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureAvailable. width: " + width + ", height: " + height );
		CameraHelper.instance().startRecording( CameraHelper.previewTextureView, CameraHelper.instance()._useFrontFacingCamera );
	}


	@Override
	public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureSizeChanged" );
	}


	/**
	 * Returning false means the view does not release the SurfaceTexture itself, leaving its
	 * release to the code that holds it.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
	{
		Log.i( TAG, "onSurfaceTextureDestroyed" );
		return false;
	}


	/**
	 * Called for every new preview frame; no per-frame work is needed here.
	 */
	@Override
	public void onSurfaceTextureUpdated( SurfaceTexture surface )
	{

	}
}
