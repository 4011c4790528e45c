/*
 * Connects calls from the game side to Android features: toasts, alert and prompt dialogs, a
 * progress dialog, full-screen and inline web views, email, SMS and share intents, camera, video
 * and album pickers, image copying and scaling, local notifications, text-to-speech, a
 * rate-the-app prompt and contact loading. Most public methods wrap their UI work in a Runnable
 * passed to runSafelyOnUiThread and report results back through UnitySendMessage as a method name
 * plus a string payload. The picker flows come in two halves. The prompt methods store the desired
 * file name and start EtceteraProxyActivity, and the callbacks such as cameraPhotoTaken and
 * photoAlbumItemChosen later copy the chosen file into the cache directory under that stored name.
 * Scheduled notifications record their request codes in shared preferences so
 * cancelAllNotifications can find them again, and the static foreground flag decides whether
 * receivedNotification delivers data at once.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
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
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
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
import java.util.List;

import org.json.JSONException;

/**
 * Implements both TextToSpeech listener interfaces so the lazily created engine reports its
 * initialisation and finished utterances straight back to this object, which forwards them through
 * UnitySendMessage.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	public boolean isAmazonAppStore = false;
	
	
	/**
	 * Theme id handed to AlertDialog.Builder on Honeycomb and later; setAlertDialogTheme replaces
	 * it, and older versions build dialogs without it.
	 */
	@SuppressLint("InlinedApi")
	private int _alertTheme = AlertDialog.THEME_TRADITIONAL;
	/**
	 * Holds only the most recent progress dialog: showProgressDialog overwrites it and
	 * hideProgressDialog dismisses and clears it.
	 */
	private ProgressDialog _dialog;
	private TextToSpeech _tts;
	/**
	 * Counter for utterance ids; each speak or playSilence call takes the current value and then
	 * increments it, so callbacks can be matched to requests.
	 */
	private int _utteranceId = 0;
	/**
	 * Target pixel size for resizeImageAtPath; the photo and album prompts set both to 0, which
	 * resizeImageAtPath treats as keeping the decoded image's own size.
	 */
	private int _desiredWidth = 512;
	private int _desiredHeight = 512;
	/**
	 * File name under the cache directory where picker callbacks place their result; each prompt
	 * method sets it before starting the proxy activity, so a callback always uses the name from
	 * the most recent prompt.
	 */
	private String _desiredFileName = "image.jpg";
	/**
	 * Container laid over the activity content for the inline web view; a non-null value means an
	 * inline view is showing, and inlineWebViewClose clears it together with _webView.
	 */
	private RelativeLayout _webViewLayout;
	private WebView _webView;
	
	/**
	 * Default button labels for the review dialog; askForReviewSetButtonTitles replaces them and
	 * askForReviewNow reads them each time it builds the dialog.
	 */
	private String _askForReviewRemindMeLater = "Remind me later";
	private String _askForReviewDontAskAgain = "Don't ask again";
	private String _askForReviewRateIt = "Yes, rate it!";
	
	// last Intent handed to onNewIntent. checked for notification data
	private Intent _lastIntent;

	
	/**
	 * Static so the lifecycle hooks below can set it without an instance; it starts false and only
	 * becomes true once the host activity calls onStart or onResume.
	 */
	private static boolean _isAppInForeground;
	/**
	 * These four hooks must be called from the host activity's matching lifecycle methods;
	 * receivedNotification relies on the flag they keep.
	 */
	public static void onStart()
	{
		_isAppInForeground = true;
	}
	
	
	public static void onResume()
	{
		_isAppInForeground = true;
	}
	
	
	/**
	 * Both onStop and onPause clear the flag, so a notification that arrives while paused is left
	 * in the intent for checkForNotifications rather than sent straight away.
	 */
	public static void onStop()
	{
		_isAppInForeground = false;
	}
	

	public static void onPause()
	{
		_isAppInForeground = false;
	}
	
	
	/**
	 * stores the new Intent so we can use it for notifications too
	 * @param intent
	 */
	public static void onNewIntent( Intent intent )
	{
		Log.i( TAG, "got new intent: " + intent );
		// Stored on the shared instance so that checkForNotifications reads this intent's extras
		// instead of the activity's launch intent.
		EtceteraPlugin.instance()._lastIntent = intent;
	}
	

  	////// Tts init //////
	
	private TextToSpeech tts()
	{
		// The engine is created on first use by any TTS method; onInit later reports whether that
		// creation succeeded through ttsInitialized.
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener(this);
		}
		
		return _tts;
	}
	
	
	/**
	 * Builds the params map with the current id and then advances the counter, so the first call
	 * yields "0", the next "1", and so on; that string is what onUtteranceCompleted later sends
	 * back.
	 */
	private HashMap<String, String> getTtsUtteranceIdHashMap()
	{
		HashMap<String, String> hash = new HashMap<String,String>();
		hash.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString( _utteranceId ) );
		_utteranceId++;
		
		return hash;
	}
	
	
    /**
     * Compares the package of the top activity in the most recent running task with this context's
     * package; a null context gives false, and so does any exception thrown while looking up the
     * task, such as an empty task list.
     */
    private boolean isAppInForeground( final Context context )
    {
        if( context == null )
        	return false;

        try
        {
	        final ActivityManager activityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
	        final List<RunningTaskInfo> tasks = activityManager.getRunningTasks( 1 );
	        final String runningPackage = tasks.get( 0 ).topActivity.getPackageName();
	        final String packageName = context.getPackageName();
	 
	        return packageName.equals( runningPackage );
        }
        catch( Exception e )
        {}
        
        return false;
    }
    
    
    @SuppressLint("NewApi")
	private AlertDialog.Builder getAlertBuilder()
    {
    	// The constructor that takes a theme exists only from Honeycomb on, so older devices fall
    	// back to the default builder and _alertTheme has no effect there.
    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
    		return new AlertDialog.Builder( getActivity() );
    	else
    		return new AlertDialog.Builder( getActivity(), _alertTheme );
    }
	
    
	public int getScreenDensity()
	{
    	// The density is truncated to an int, so a density of 1.5 returns 1 and 0.75 returns 0.
    	DisplayMetrics metrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
    	return (int)metrics.density;
	}
	
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setImmersiveModeFlags( boolean shouldEnable )
	{
		int flags;
		
		// Enabling adds the hide-navigation, fullscreen and sticky immersive flags; disabling
		// keeps only the layout flags, so content stays laid out behind the bars while the bars
		// themselves become visible.
		if( shouldEnable )
		{
	    	Log.i( TAG, "enabling immersive mode" );
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		else
		{
			flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		
		// Called both from enableImmersiveMode's runnable and from the visibility listener it
		// installs, so the flags are reapplied whenever the system shows the bars again.
		getActivity().getWindow().getDecorView().setSystemUiVisibility( flags );
	}

    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibilityToLowProfile( final boolean setLowProfile )
    { 
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint("InlinedApi")
			public void run()
			{
				try 
				{
					// The method is looked up by reflection, so a platform without it ends in the
					// catch below and only logs, without crashing.
					Method m = View.class.getMethod( "setSystemUiVisibility", int.class );
					if( m != null )
					{
						// LOW_PROFILE dims the system bars; SYSTEM_UI_FLAG_VISIBLE (zero) clears
						// every visibility flag, including any set by immersive mode.
						View decorView = getActivity().getWindow().getDecorView();
						
						if( setLowProfile )
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						else
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				} 
				catch( Exception e )
				{
					// should never be here if the OS supports it
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		});
    }
	
    
	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The playback options travel as extras under these keys to
				// P31VideoPlayerActivity.
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );
				bundle.putInt( "color", bgColor );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );
		
				// The intent is built with the application context but started from the activity.
				Intent newIntent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				newIntent.putExtras( bundle );
				getActivity().startActivity( newIntent );
			}
		});
	}
    
    
    ////////// Notifications /////////////
    
    /**
     * called when a notification is handed over. If in the foreground a UnitySend is 
     * made with the data value. If not in the foreground the notification is read from the Intent in checkForNotifications.
     * @param data to send
     * @return true if the app is in the foreground or false if it is not
     */
    public boolean receivedNotification( String data )
    {
		// Data is delivered only when the activity is alive and the foreground flag is set;
		// otherwise false is returned and nothing is sent, leaving the data in the intent for
		// checkForNotifications to read later.
		if( isActivityAlive() && _isAppInForeground )
    	{
    		Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
    		UnitySendMessage( "notificationReceived", data );
    		return true;
    	}
    	
    	return false;
    }
    
    
    /**
     * schedules a notification using AlarmManager
     * 
     * @param secondsFromNow time to wait before posting the notification
     * @param title notification title
     * @param subtitle notification subtitle
     * @param tickerText text displayed briefly in the status bar
     * @param data userdata that is stored in the Intent and can be read at a later time
     * @param smallIcon icon used in the status bar
     * @param largeIcon icon off the right used sometimes in the notification
     * @param requestCode request code of the PendingIntent
     * @return the request code to allow for cancelling of the notification later
     */
    public int scheduleNotification( long secondsFromNow, String title, String subtitle, String tickerText, String data, String smallIcon, String largeIcon, int requestCode )
    {
		// Everything the receiver needs to post the notification travels as intent extras, because
		// the alarm fires later, possibly after this activity is gone.
		Activity context = getActivity();
    	Intent intent = new Intent( context, AlarmManagerReceiver.class );
    	intent.putExtra( "title", title );
    	intent.putExtra( "subtitle", subtitle );
    	intent.putExtra( "tickerText", tickerText );
    	intent.putExtra( "data", data );
    	
    	// only set these if they are non-null and not an empty string.
    	if( smallIcon != null && smallIcon.length() > 0 )
    		intent.putExtra( "smallIcon", smallIcon );
    	
    	if( largeIcon != null && largeIcon.length() > 0 )
    		intent.putExtra( "largeIcon", largeIcon );

    	// The activity class name travels with the alarm, along with the request code and vibrate
    	// and sound both set to 1.
    	intent.putExtra( "contextClassName", getActivity().getClass().getName() );
    	intent.putExtra( "requestCode", requestCode );
    	intent.putExtra( "vibrate", 1 );
    	intent.putExtra( "sound", 1 );
    	
    	// PendingIntents match on component and request code, not extras, so scheduling again with
    	// the same request code updates the extras and the new alarm replaces the earlier one for
    	// that code.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast( context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
    	// Seconds are converted to wall-clock milliseconds, so 90 seconds becomes now plus 90,000
    	// ms. RTC does not wake a sleeping device; the alarm is delivered once the device is next
    	// awake.
    	alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + ( secondsFromNow * 1000 ), pendingIntent );
    	// kept so that cancelAllNotifications finds this alarm by its requestCode
    	context.getSharedPreferences( SCHEDULED_NOTIFICATIONS, 0 ).edit().putInt( String.valueOf( requestCode ), requestCode ).commit();
    	
    	// The request code is returned unchanged, so it also serves as the id for
    	// cancelNotification.
    	return requestCode;
    }
    
    
    /**
     * you must pass in the id returned by a call to scheduleNotification and the notification will be cancelled
     * @param notificationId
     */
    public void cancelNotification( int notificationId )
    {
		// Rebuilds an intent that matches the one from scheduleNotification, with the same
		// receiver and request code, so the scheduled alarm is found without its extras. Each step
		// has its own try so that a failed alarm cancel still lets the posted notification be
		// removed.
		try
		{
	    	Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	    	AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
	    	alarmManager.cancel( pendingIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}
		
		try
		{
			NotificationManager noteManager = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			// The posted notification is cancelled by an id equal to the request code.
			noteManager.cancel( notificationId );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
    }
    
    
    /**
     * Preferences file whose keys are request codes as strings and whose values are the same codes
     * as ints, written by scheduleNotification.
     */
    private static final String SCHEDULED_NOTIFICATIONS = "P31ScheduledNotifications";
    
    /**
     * cancels all notifications in the tray for this app, and the ones still scheduled
     */
    public void cancelAllNotifications()
    {
    	// first clear out notifications that are already posted
		try
		{
			NotificationManager noteManager = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			// Removes every notification this app currently shows in the tray.
			noteManager.cancelAll();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}

		// now clear out notifications that have been scheduled via the AlarmManager
		try
		{
			AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
			Intent updateServiceIntent = new Intent( getActivity(), AlarmManagerReceiver.class );
			// This only matches an alarm that was scheduled with request code 0; the loop below
			// handles every other recorded code.
			PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast( getActivity(), 0, updateServiceIntent, 0 );
			alarmManager.cancel( pendingUpdateIntent );
			// an alarm matches only the PendingIntent of its own requestCode, so each scheduled one is
			// cancelled by its code
			SharedPreferences scheduled = getActivity().getSharedPreferences( SCHEDULED_NOTIFICATIONS, 0 );
			// Keys are written with String.valueOf in scheduleNotification, so each parses back to
			// its code. A parse failure jumps to the catch and skips the clear below.
			for( String requestCode : scheduled.getAll().keySet() )
				cancelNotification( Integer.parseInt( requestCode ) );
			// The record is wiped only after every listed code has been cancelled.
			scheduled.edit().clear().commit();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
    }
    
    
    /**
     * reads notification data from the last Intent and hands it over to receivedNotification
     */
    public void checkForNotifications()
    {
		// grab the Activity's Intent only if we dont have _lastIntent set
    	Bundle extras = ( _lastIntent != null ) ? _lastIntent.getExtras() : getActivity().getIntent().getExtras();
    	// With no extras nothing happens. If extras exist but lack notificationData, getString
    	// yields null and that null is what receivedNotification sends.
    	if( extras != null )
    		receivedNotification( extras.getString( "notificationData" ) );
    }
    
    
    ////////// Unity Bridge methods //////////
    
    
    /**
     * sets the theme used when building alert dialogs
     * @param theme
     */
    public void setAlertDialogTheme( final int theme )
    {
		// Takes effect the next time getAlertBuilder runs; a dialog already on screen keeps its
		// old theme.
		_alertTheme = theme;
    }
    
    
    public void showToast( final String text, final boolean shortDuration )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The flag chooses between the short and long toast durations.
				Toast.makeText( getActivity(), text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
			}
		});
    }
    
    
    public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Each button reports its own label through alertButtonClicked, so the receiver
				// tells the two apart by their text. Dismissing by back or an outside touch sends
				// alertCancelled with an empty string.
				getAlertBuilder().setTitle( title ).setMessage( message ).setCancelable( true ).setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "alertButtonClicked", positiveButton );
					}
				}).setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "alertButtonClicked", negativeButton );
					}
				}).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "alertCancelled", "" );							
					}
				}).show();
			}
		});
    }
    
    
    public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The field is declared final so the positive button's listener can read whatever
				// the user typed when it is clicked.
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
				}).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "promptCancelled", "" );
					}
				});
				
				// An empty label omits the negative button altogether, leaving only the positive
				// one.
				if( negativeButton.length() > 0 )
				{
					builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							UnitySendMessage( "promptCancelled", "" );
						}
					});
				}
				
				// This call replaces the earlier setCancelable(true), so the back key cannot
				// dismiss the prompt; promptCancelled then comes from the negative button when one
				// is shown.
				builder.setCancelable( false ).show();
			}
		});
    }


    public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Both fields are stacked vertically in one layout so they can go into the dialog
				// as a single custom view.
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation( LinearLayout.VERTICAL );
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
				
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
						// The two texts are joined by "|||", so "ann" and "secret" arrive as
						// "ann|||secret" in one message.
						UnitySendMessage( "promptFinishedWithText", text1.getText().toString() + "|||" + text2.getText().toString() );
					}
				})
				.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				})
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				})
				.setCancelable( true )
				.show();
			}
		});
    }
    
    
    public void showProgressDialog( final String title, final String message )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The final true makes the dialog indeterminate; the returned dialog replaces any
				// earlier reference in _dialog.
				_dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		});
    }
    
    
    public void hideProgressDialog()
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The null check makes a second hide call, or a hide without a show, do nothing.
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		});
    }
    
    
    public void showWebView( final String url )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// WebViewActivity receives only the URL here; the custom variant below adds flags
				// for the title and back button.
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				getActivity().startActivity( proxyStarter );
			}
		});
    }
    
    
    public void showCustomWebView( final String url, final boolean disableTitle, final boolean disableBackButton )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				proxyStarter.putExtra( "disableBackButton", disableBackButton );
				proxyStarter.putExtra( "disableTitle", disableTitle );
				getActivity().startActivity( proxyStarter );
			}
		});
    }
    
    
    public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// we need an ACTION_SEND Intent. lets get cracking then, shall we?
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				// For HTML, the markup is turned into styled text with Html.fromHtml before it is
				// attached as the body.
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
				
				// if a toAddress was passed in, was it valid?
				if( toAddress != null && toAddress.length() > 5 )
					emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ toAddress } );
				
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject );

			    // check for an attachment
			    if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
			    {
			    	File file = new File(attachmentFilePath);
					Uri attachmentUri = Uri.fromFile( file );
					emailIntent.putExtra( Intent.EXTRA_STREAM, attachmentUri );
			    	Log.i( TAG, "added attachment to intent" );
			    }
			    
			    Log.i( TAG, "starting Activity with Intent chooser" );
			    // The chooser lets the user pick which mail app handles the send.
			    getActivity().startActivity( Intent.createChooser( emailIntent, "Send mail..." ) );
			}
		});
    }
    
    
    public boolean isSMSComposerAvailable()
    {
    	// SMS is treated as available exactly when the device reports the telephony feature.
    	return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
    }
    
    
    public void showSMSComposer( final String recipientDataUri, final String text )
    {
    	// The check runs on the calling thread, so on devices without telephony no UI work is
    	// queued at all.
    	if( !isSMSComposerAvailable() )
    	{
    		Log.i( TAG, "SMS is not available on this device" );
    		return;
    	}
    	
		runSafelyOnUiThread( new Runnable()
		{
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public void run()
			{
				try
				{
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
	    			{
						// A recipient URI counts as present only when it is longer than 10
						// characters; a bare "smsto:" or anything that short sends a
						// recipient-less ACTION_SEND instead.
						boolean hasRecipients = recipientDataUri != null && recipientDataUri.length() > 10;
						Intent intent = null;
						if( hasRecipients )
						{
							intent = new Intent( Intent.ACTION_SENDTO );
			    			intent.setData( Uri.parse( recipientDataUri ) );
			    			Log.w( TAG, "On KitKat and above there is no explicit way to both fill the message body and set the phone number for an SMS." );
			    			Log.w( TAG, "The plugin will send the data vai the Intent but there is no guarantee that it will be used by the users's SMS app." );
						}
						else
						{
							intent = new Intent( Intent.ACTION_SEND );
						}

	    	    		// setType would clear the smsto: recipient, so only the plain send gets a type.
	    	    		if( !hasRecipients )
	    	    			intent.setType( "text/plain" );
	    	    		intent.putExtra( Intent.EXTRA_TEXT, text );
	    	    		
	    	    		// When a default SMS app is set, the intent is aimed straight at it; a
	    	    		// null result leaves the choice to the system.
	    	    		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage( getActivity() );
	    	    		if( defaultSmsPackageName != null )
	    	    			intent.setPackage( defaultSmsPackageName );
	    	    		
	    	    		getActivity().startActivity( intent );
	    			}
	    			else
	    			{
	    	    		// Before KitKat, the mms-sms view type with an sms_body extra opens the
	    	    		// messaging app, and a recipient URI is added as data when present.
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
    			}
				catch( Exception e )
				{
					Log.e( TAG, "SMS send failure: " + e.getMessage() );
				}
			}
		});
    }
    
    
    public void shareImageWithNativeShareIntent( String pathToImage, final String chooserText )
    {
    	// The file is checked on the calling thread before any UI work is queued, so a missing
    	// image logs and returns without opening a chooser.
    	final File file = new File( pathToImage );
    	if( !file.exists() )
    	{
    		Log.i( TAG, "No file could be found at path: " + pathToImage + ". Bailing out on image share" );
    		return;
    	}
    		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// we need an ACTION_SEND Intent. lets get cracking then, shall we?
			    Log.i( TAG, "preparing ACTION_SEND share Intent" );
				
			    Intent intent = new Intent( Intent.ACTION_SEND );
				Uri uri = Uri.fromFile( file );
				intent.setType( "image/*" );				
			    intent.putExtra( Intent.EXTRA_STREAM, uri );
			    
			    Log.i( TAG, "starting Activity with Intent chooser" );
			    
			    // Clearing on task reset means the share target's activity is removed from this
			    // task when the app is relaunched from the home screen.
			    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
			    getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
			}
		});
    }
    
    
    public void shareWithNativeShareIntent( final String text, final String subject, final String chooserText, final String pathToImage )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// we need an ACTION_SEND Intent. lets get cracking then, shall we?
			    Log.i( TAG, "preparing ACTION_SEND Intent" );
				
			    Intent intent = new Intent( Intent.ACTION_SEND );
			    intent.setType( "plain/text" );
			    intent.putExtra( Intent.EXTRA_TEXT, text );
			    intent.putExtra( Intent.EXTRA_SUBJECT, subject );

			    if( pathToImage != null )
			    {
			    	File file = new File( pathToImage );
			    	if( file.exists() )
			    	{
			    		Uri uri = Uri.fromFile( file );
			    		intent.setType( "image/*" );
				    	intent.putExtra( Intent.EXTRA_STREAM, uri );
			    	}
			    	else
			    	{
			    		Log.i( TAG, "found a path to an image but it wasnt valid. Ensure the path points to an actual file." );
			    	}
			    }

			    Log.i( TAG, "starting Activity with Intent chooser" );
			    getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
			}
		});
    }
    
    
    @SuppressLint("NewApi")
	public void enableImmersiveMode( final int shouldEnable )
    {
		// Immersive mode flags exist only from KitKat on, so older devices return before any UI
		// work is queued.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
	    	Log.i( TAG, "bailing out. immersive mode is only supported on SDK 19 or above (KitKat)" );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint("NewApi")
			public void run()
			{
				final View decorView = getActivity().getWindow().getDecorView();
				// Clearing any earlier listener first keeps repeated calls from stacking
				// listeners, and leaves none installed when disabling.
				decorView.setOnSystemUiVisibilityChangeListener( null );
				
				if( shouldEnable == 1 )
				{
					setImmersiveModeFlags( true );
					// The listener reapplies the flags on every visibility change, which hides the
					// bars again after the system reveals them.
					decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
				    {
						public void onSystemUiVisibilityChange( final int visibility )
						{
							Log.i( TAG, "onSystemUiVisibilityChange. new visibility: " + visibility );
							setImmersiveModeFlags( true );
				        }
				    });
				}
				else
				{
					setImmersiveModeFlags( false );
				}
			}
	    });
    }        

    
    ////////// Camera stuff //////////   
    
    
    public void promptToTakePhoto( String name )
    {
    	// Zero width and height mean no target size, so the image keeps its decoded dimensions.
    	_desiredWidth = 0;
    	_desiredHeight = 0;
    	_desiredFileName = name;
    	
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The type extra tells EtceteraProxyActivity which picker to launch; the result
				// later arrives through cameraPhotoTaken.
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "camera" );
				getActivity().startActivity( proxyStarter );
			}
		});
    }
    
    
    public void promptToTakeVideo( String name )
    {
    	// force the file suffix
    	if( !name.endsWith( "3gp" ) )
    	{
    		if( name.contains( "." ) )
    		{
    			String temp = name.substring( 0, name.length() - 3 );
    			name = temp + "3gp";
    		}
    		else
    		{
    			name += ".3gp";
    		}
    	}

    	_desiredFileName = name;
    	
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "video" );
				
				// figure out where the video is saved to the disk when finished and set it up with the proxy activity
				String cacheDir = getActivity().getCacheDir().getAbsolutePath();
				String destPath = cacheDir + "/" + _desiredFileName;
				proxyStarter.putExtra( "path", destPath );
				
				getActivity().startActivity( proxyStarter );
			}
		});
    }
	
	
	public void promptForPictureFromAlbum( String name )
	{
    	_desiredWidth = 0;
    	_desiredHeight = 0;
		_desiredFileName = name;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				// The album result comes back through photoAlbumItemChosen, or through one of the
				// two photoAlbumChose methods when the image has to be fetched first.
				proxyStarter.putExtra( "type", "album" );
				getActivity().startActivity( proxyStarter );
			}
		});
	}

	
	/**
	 * Creates the destination if it is absent, then transfers the whole source from position 0;
	 * opening a FileOutputStream also truncates an existing destination first. Both channels are
	 * closed in the finally block even when the transfer throws.
	 */
	public static void copyFile( File sourceFile, File destFile ) throws IOException
	{
		if( !destFile.exists() )
		{
			destFile.createNewFile();
		}
	
		FileChannel source = null;
		FileChannel destination = null;
	
		try
		{
			source = new FileInputStream( sourceFile ).getChannel();
			destination = new FileOutputStream( destFile ).getChannel();
			destination.transferFrom( source, 0, source.size() );
		}
		finally
		{
			if( source != null )
			{
				source.close();
			}
	
			if( destination != null )
			{
				destination.close();
			}
		}
	}

	
	/**
	 * Copies only the orientation and the four GPS latitude and longitude tags, as strings, and
	 * skips any tag the source lacks; an IOException from either file is logged, and nothing is
	 * copied.
	 */
	private void copyExifData( String sourcePath, String destPath )
	{
		try
		{
			ExifInterface sourceFile = new ExifInterface( sourcePath );
			ExifInterface destFile = new ExifInterface( destPath );
			
			if( sourceFile != null && destFile != null )
			{
				String value;
				
				value = sourceFile.getAttribute( ExifInterface.TAG_ORIENTATION );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_ORIENTATION, value );
				
				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LATITUDE, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, value );
				
				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, value );
				
				Log.i( TAG, "Exif data copied to new file" );
				// Nothing is written to the destination until saveAttributes runs.
				destFile.saveAttributes();
			}
			else
			{
				Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over" );
			}
		}
		catch( IOException e )
		{
			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Turns any IOException from the copy into a FileNotFoundException, which both picker
	 * callbacks treat as a cancellation.
	 */
	private void copyFileAtPath( String sourcePath, String destPath ) throws FileNotFoundException
	{
		File source = new File( sourcePath );
		File dest = new File( destPath );
		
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
	
	
	private void resizeImageAtPath( String sourcePath, String destPath ) throws FileNotFoundException
	{
		// if the image can't be decoded we just fallback to copying the file to the destination
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		// An image that cannot be decoded is copied byte for byte instead, so the destination
		// still receives the file.
		if( bitmapOrg == null )
		{
			File source = new File( sourcePath );
			File dest = new File( destPath );
			
			try
			{
				copyFile( source, dest );
			}
			catch( IOException e )
			{
				Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
				throw new FileNotFoundException();
			}
			
			return;
		}
		
		Log.i( TAG, "resizing image at path: " + sourcePath );
	
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		Log.i( TAG, "raw image size: " + width + " x " + height );
		
		// if we have no desired width or height this is purely a copy operation with no scaling
		if( _desiredWidth == 0 && _desiredHeight == 0 )
		{
			_desiredWidth = width;
			_desiredHeight = height;
		}
		
		// Each axis is scaled on its own: a 2048 x 1024 source with a 512 x 512 target gives
		// scales 0.25 and 0.5, so the result is 512 x 512 and the aspect ratio is not kept.
		float scaleWidth = (float) _desiredWidth / width;
		float scaleHeight = (float) _desiredHeight / height;
	
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale( scaleWidth, scaleHeight );
	
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap( bitmapOrg, 0, 0, width, height, matrix, true );
	
		FileOutputStream out = new FileOutputStream( destPath );
		// The output is always JPEG at quality 70, whatever the source format was.
		resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );
		
		// copy Exif over
		copyExifData( sourcePath, destPath );
		
		// clean up
		bitmapOrg = null;
		System.gc();
	}
	
	
	public void scaleImageAtPath( String sourcePath, float scale )
	{
		// Overwrites the file at sourcePath with the scaled image; scale 0.5 on an 800 x 600 image
		// writes a 400 x 300 JPEG. A path that cannot be decoded is logged and left untouched.
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		if( bitmapOrg == null )
		{
			Log.e( TAG, "could not find image at path: " + sourcePath );
			return;
		}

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
			out = new FileOutputStream( sourcePath );
			// The rewrite is JPEG at quality 70, so a file named .png afterwards holds JPEG data.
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

	
	public String getImageSizeAtPath( String sourcePath )
	{
		// The whole bitmap is decoded just to read its size; the result is "width,height", such as
		// "640,480", or "0,0" when decoding fails.
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		if( bitmapOrg == null )
		{
			Log.e( TAG, "could not find image at path: " + sourcePath );
			return "0,0";
		}
	
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
	
		// cleanup and return
		bitmapOrg = null;
		System.gc();
		
		return width + "," + height;
	}
	
	
	@SuppressLint("DefaultLocale")
	public boolean saveImageToGallery( String imagePath, String title )
	{
		try
		{
			File f = new File( imagePath );
		
		    File parent = f.getParentFile();
		    parent.toString().toLowerCase();
		    // The lowercased name of the image's parent directory; the gallery entry takes the title.
		    String album = parent.getName().toLowerCase();
		    
		    // The decoded bitmap goes to ImageUtils.insertImageIntoGallery with the given title;
		    // the method returns true only when that call returns a non-null URL, and false on any
		    // exception.
		    Bitmap bitmap = BitmapFactory.decodeFile( imagePath );
		    
		    String url = ImageUtils.insertImageIntoGallery( getActivity().getContentResolver(), bitmap, title, null );
		    if( url != null )
		    	return true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}
		
		return false;
	}
	
	
	////// Callbacks //////
	
	
	public void photoAlbumItemChosen( String path )
	{
		// A null path marks a cancelled or failed pick and is reported as albumChooserCancelled.
		if( path == null )
		{
			UnitySendMessage( "albumChooserCancelled", "" );
			return;
		}
		
		Log.i( TAG, "photoAlbumItemChosen with path: " + path );
		
		// we always need to copy the file to the cache dir for our friends at Unity
		String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		// The copy always lands in the cache directory under the name from the latest prompt,
		// replacing any earlier file of that name.
		String destPath = cacheDir + "/" + _desiredFileName;
		
		try
		{
			// A copy failure is reported as a cancellation rather than as a separate error.
			copyFileAtPath( path, destPath );
			UnitySendMessage( "albumChooserSucceeded", destPath );
		}
		catch( FileNotFoundException e )
		{
			Log.i( TAG, "file could not be found: " + path );
			UnitySendMessage( "albumChooserCancelled", "" );
		}
	}
	
	
	public void photoAlbumChosePicassaImage( final Uri uri, final File f )
	{
		// Runs on a new thread because loading the bitmap through the content resolver may block.
		// The image is re-encoded as JPEG at quality 90 into f, and then f's path goes through
		// photoAlbumItemChosen, which copies it into the cache.
		new Thread( new Runnable()
	    {
			public void run()
			{
				try
				{
		    		File cacheDir;
		    		
	    	        if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
	    	        	cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
	    	        else
	    	            cacheDir = getActivity().getCacheDir();
	    	        if( !cacheDir.exists() )
	    	            cacheDir.mkdirs();

	    	        Bitmap bitmap = MediaStore.Images.Media.getBitmap( getActivity().getContentResolver(), uri );
	    	        FileOutputStream out = new FileOutputStream( f );
	    	        
	    	        bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
	    	        out.close();
			        Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + f.getAbsolutePath() );

			        // cleanup
			        bitmap = null;
			        System.gc();
			        
	        		runSafelyOnUiThread( new Runnable()
			    	{
	        			public void run()
	        			{
	        				// The success callback is queued through runSafelyOnUiThread.
	        				photoAlbumItemChosen( f.getAbsolutePath() );
	        			}
			    	});
				}
				catch( Exception ex )
				{
					Log.i( TAG, "error fetching picassa bitmap: " + ex );
					// On failure photoAlbumItemChosen(null) is called directly from this
					// background thread and reports albumChooserCancelled.
					photoAlbumItemChosen( null );
				}
			}
	    }).start();
	}
	
	
	public void photoAlbumChoseRemoteImage( final String urlString, final File f )
	{
		new Thread( new Runnable()
	    {
			public void run()
			{
				try
				{
		    		File cacheDir;
		    		
	    	        if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
	    	        	cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
	    	        else
	    	            cacheDir = getActivity().getCacheDir();
	    	        if( !cacheDir.exists() )
	    	            cacheDir.mkdirs();
	    	        
					URL url = new URL( urlString );
			        // Downloads the URL into f in 1 KB chunks until read returns -1 at end of
			        // stream; both streams are closed in the finally block whether or not the copy
			        // succeeded.
			        InputStream input = url.openStream();
			        OutputStream output = null;
			        
			        try
			        {
			        	output = new FileOutputStream( f );
			            byte[] buffer = new byte[1024];
			            int bytesRead = 0;
			            while( ( bytesRead = input.read( buffer, 0, buffer.length ) ) >= 0 )
			            {
			                output.write( buffer, 0, bytesRead );
			            }
			            
		        		runSafelyOnUiThread( new Runnable()
				    	{
		        			public void run()
		        			{
		        				photoAlbumItemChosen( f.getAbsolutePath() );
		        			}
				    	});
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
					// Any failure, from URL parsing to writing, reports albumChooserCancelled
					// through photoAlbumItemChosen(null).
					photoAlbumItemChosen( null );
				}
			}
	    }).start();
	}

	
	public void cameraPhotoTaken( String path )
	{
		// A null path means the camera was cancelled or failed and is reported as
		// photoChooserCancelled.
		if( path == null )
		{
			UnitySendMessage( "photoChooserCancelled", "" );
			return;
		}
	
		String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		String destPath = cacheDir + "/" + _desiredFileName;
		
		// copy the file to the cache dir for our friends at Unity
		try
		{
			// The photo is only copied, never resized, into the cache under the latest prompt's
			// file name.
			copyFileAtPath( path, destPath );
			UnitySendMessage( "photoChooserSucceeded", destPath );
		}
		catch( FileNotFoundException e )
		{
			Log.i( TAG, "file could not be found to resize it: " + path );
			UnitySendMessage( "photoChooserCancelled", "" );
		}
   	}
	
	
	public void videoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "videoRecordingCancelled", "" );
			return;
		}

		// The path is sent unchanged, since it is already the cache destination that
		// promptToTakeVideo chose.
		UnitySendMessage( "videoRecordingSucceeded", path );
   	}
	
	
	/**
	 * The scanner reference and the connection callback can arrive in either order, so whichever
	 * comes second starts the scan; each file is scanned with the image/png MIME type.
	 */
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private MediaScannerConnection _scanner;
		private File _file;
		private boolean _scannerConnected;
		
		
		public P31MediaScanner( File f )
		{
			_file = f;
		}
		
		
		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );
			_scanner = scanner;
			
			// If the connection came first, the scan starts here as soon as the scanner is known.
			if( _scannerConnected )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}
		

		@Override
		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			// If the scanner was set first, the scan starts here; the flag is recorded afterwards
			// for the other order.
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



	////// Tts //////
	
	public void initTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Creating the engine ahead of time lets ttsInitialized arrive before the first
				// speak call.
				tts();
			}
		});
	}
	
	
	public void teardownTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _tts != null )
				{
					_tts.stop();
					// Clearing the field after shutdown means the next tts() call builds a fresh
					// engine.
					_tts.shutdown();
					_tts = null;
				}
			}
		});
	}
	
	
	public void speak( final String text, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> map = getTtsUtteranceIdHashMap();
				// The queue mode is passed through unchanged; only an ERROR status is reported, as
				// ttsFailedToSpeak, while other failures surface later or not at all.
				int status = tts().speak( text, queueMode, map );
				if( status == TextToSpeech.ERROR )
				{
					UnitySendMessage( "ttsFailedToSpeak", "" );
				}
			}
		});
	}
	
	
	public void stop()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// If no engine exists yet, stop also creates one.
				int status = tts().stop();
				if( status == TextToSpeech.ERROR )
				{
					Log.i( TAG, "tts failed to stop" );
				}
			}
		});
	}	

	
	public void playSilence( final long durationInMs, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> map = getTtsUtteranceIdHashMap();
				// The silence takes an utterance id too, so its completion is also reported
				// through ttsUtteranceCompleted.
				int status = tts().playSilence( durationInMs, queueMode, map );
				if( status == TextToSpeech.ERROR )
				{
					Log.i( TAG, "tts failed to play silence" );
				}
			}
		});
	}	
	

	public void setPitch( final float pitch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Pitch and rate are passed straight to the engine, where 1.0 is the normal value
				// for each.
				int status = tts().setPitch( pitch );
				if( status == TextToSpeech.ERROR )
				{
					Log.i( TAG, "tts failed to set pitch" );
				}
			}
		});
	}


	public void setSpeechRate( final float rate )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				int status = tts().setSpeechRate( rate );
				if( status == TextToSpeech.ERROR )
				{
					Log.i( TAG, "tts failed to set speech rate" );
				}
			}
		});
	}	

	
    ////// TTS Listeners //////
    
	public void onInit( int status )
	{
        // Reports "1" for a successful init and "0" for any other status.
        if( status == TextToSpeech.SUCCESS )
        	UnitySendMessage( "ttsInitialized", "1" );
        else
        	UnitySendMessage( "ttsInitialized", "0" );
	}


	public void onUtteranceCompleted( String utteranceId )
	{
		// The id is the decimal string built by getTtsUtteranceIdHashMap, such as "3".
		UnitySendMessage( "ttsUtteranceCompleted", utteranceId );
	}

	
	////// Rate the app //////
	
	// Preference Constants
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
	private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
	private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
	private final String LAST_TIME_ASKED = "RTALastTimeAsked";
	
	
	public void askForReviewSetButtonTitles( final String remindMeLaterTitle, final String dontAskAgainTitle, final String rateItTitle )
	{
		_askForReviewRemindMeLater = remindMeLaterTitle;
		_askForReviewDontAskAgain = dontAskAgainTitle;
		_askForReviewRateIt = rateItTitle;
	}
	

	/**
	 * Each call counts as one launch. With launchesUntilPrompt 3, hoursUntilFirstPrompt 24 and
	 * hoursBetweenPrompts 48, the first prompt comes on the third call at the earliest and no
	 * sooner than 24 hours after the first call, with later prompts at least 48 hours apart. Calls
	 * that do not prompt still record the count.
	 */
	public void askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursBetweenPrompts, final String title, final String message )
	{
        // bail out if the user asked to not be asked again or already chose to rate the app
		SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );
		// Once the user has chosen to rate the app or not to be asked again, nothing is counted
		// any more.
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();            
        
		// Increment launch counter
		long launchCount = prefs.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
		editor.putLong( LAUNCH_COUNT_KEY, launchCount );
		
		// Get date of first launch
		long firstLaunchDate = prefs.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
		// The first call's time becomes the reference for hoursUntilFirstPrompt; zero means it is
		// unset.
		if( firstLaunchDate == 0 )
		{
			Log.i( TAG, "first launch date not set in prefs. setting it now" );
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
	    }
		
		// check if we have met the number of launches and hours
		if( launchCount >= launchesUntilPrompt )
		{
			Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
			// 24 hours becomes 24 * 60 * 60 * 1000 = 86,400,000 ms added to the first launch time.
			if( System.currentTimeMillis() >= firstLaunchDate + ( hoursUntilFirstPrompt * 60 * 60 * 1000L ) )
			{
				Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
				
				// now check for the last time we asked.
				long lastPromptDate = prefs.getLong( LAST_TIME_ASKED, 0 );
				if( lastPromptDate == 0 || System.currentTimeMillis() >= lastPromptDate + hoursBetweenPrompts * 60 * 60 * 1000L )
				{
					Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
					// The prompt time is stored before the dialog is shown, so the spacing counts
					// from when the prompt was shown, whichever button is pressed.
					editor.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );
					askForReviewNow( title, message );
				}
			}
		}
		
		// The count, the first launch date and the prompt time are all written together here,
		// after the checks.
		editor.commit();
	}
	
	
	public void askForReviewNow( final String title, final String message )
	{
		// Skips the launch and time counters but still respects the don't-ask-again flag.
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
		{
			return;
		}

		runSafelyOnUiThread( new Runnable()
    	{
    		public void run()
    		{
    		     final Dialog dialog = new Dialog( getActivity() );
    		     dialog.setTitle( title );
    		     // The dialog cannot be cancelled or dismissed from outside, so the user must
    		     // press one of the three buttons.
    		     dialog.setCancelable( false );
    		     dialog.setCanceledOnTouchOutside( false );
    		     
    		     LinearLayout ll = new LinearLayout( getActivity() );
    		     ll.setPadding(5, 0, 5, 0);
    		     ll.setOrientation( LinearLayout.VERTICAL );
    		     
    		     TextView tv = new TextView( getActivity() );
    		     tv.setIncludeFontPadding( true );
    		     tv.setText( message );
    		     // The message width is a fixed 500 pixels, not scaled by density.
    		     tv.setWidth( 500 );
    		     ll.addView( tv );
    		     
    		     View v = new View( getActivity() );
    		     v.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
    		     ll.addView( v );
    		     
    		     Button b1 = new Button( getActivity() );
    		     b1.setText( _askForReviewRateIt );
    		     b1.setOnClickListener(new View.OnClickListener()
    		     {
    		         public void onClick( View v )
    		         {
    		        	// Rating also sets the don't-ask-again flag, so the prompt never appears
    		        	// again after the store page opens.
    		        	SharedPreferences.Editor editor = prefs.edit();
    		             editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
    		             editor.commit();
    		             
    		         	openReviewPageInPlayStore();
    		             dialog.dismiss();
    		         }
    		     });
    		     ll.addView( b1 );
    
    		     Button b2 = new Button( getActivity() );
    		     b2.setText( _askForReviewRemindMeLater );
    		     b2.setOnClickListener(new View.OnClickListener()
    		     {
    		         public void onClick( View v )
    		         {
    		     		// Remind-me-later stores nothing; the next askForReview call waits out
    		     		// hoursBetweenPrompts from the stored prompt time.
    		     		UnitySendMessage( "askForReviewRemindMeLater", "" );
    		             dialog.dismiss();
    		         }
    		     });
    		     ll.addView( b2 );
    
    		     Button b3 = new Button( getActivity() );
    		     b3.setText( _askForReviewDontAskAgain );
    		     b3.setOnClickListener(new View.OnClickListener()
    		     {
    		         public void onClick( View v )
    		         {
    		     		// Declining sets the same flag as rating, but without opening the store.
    		     		UnitySendMessage( "askForReviewDontAskAgain", "" );
    		        	 
    		        	SharedPreferences.Editor editor = prefs.edit();
    		             editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
    		             editor.commit();
    		             dialog.dismiss();
    		         }
    		     });
    		     ll.addView( b3 );
    		     
    		     dialog.setContentView( ll );                  
    		     dialog.show();
    		     
    		    // Set dialog width to 80% of the screen width
    		    int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
    		    // The dialog takes 80 percent of the screen width, so a 1080-pixel-wide screen
    		    // gives 864 pixels.
    		    float width = screenWidth * 0.8f;
    		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    		    lp.copyFrom( dialog.getWindow().getAttributes() );
    		    lp.width = (int)width;
    		    dialog.getWindow().setAttributes( lp );
    		}
    	});		
	}
	

	public void resetAskForReview()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", 0 );
		SharedPreferences.Editor editor = prefs.edit();
		
		// Clearing every key also resets the launch count and the first launch date, so counting
		// starts over from the next call.
		editor.clear();
		editor.commit();
	}
	
	
	public void openReviewPageInPlayStore()
	{
		// The message is sent before the store intent is queued, so the receiver hears of it
		// before the store opens.
		UnitySendMessage( "askForReviewWillOpenMarket", "" );
		
		runSafelyOnUiThread( new Runnable()
    	{
    		public void run()
    		{
				String prefix = "market://details?id=";
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );

				// Start the intent and open the store directly to our page
				String appPackageName = getActivity().getPackageName();
				if( isAmazonAppStore )
				{
					// The amzn prefix is used only when isAmazonAppStore is true.
					prefix = "amzn://apps/android?p=";
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
				}
				else
				{
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
				}
    		}
    	});
	}    

	
	////// Contacts //////
	
	
	public void loadContacts( final int startingIndex, final int totalToRetrieve )
	{
        // Contacts are read on a new thread from startingIndex, up to totalToRetrieve entries, and
        // sent as a JSON string to contactsLoaded; a JSONException is only printed and nothing is
        // sent.
        new Thread(new Runnable()
        {
			public void run()
			{
				try
				{
					String json = ContactFetcher.readContacts( getActivity(), startingIndex, totalToRetrieve ).toString();
					UnitySendMessage( "contactsLoaded", json );					
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
		}).start();
	}    

    
    ////// Inline WebView //////
	
	
	public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
    {
		// cleanup existing webview if there is one
		if( _webViewLayout != null )
			inlineWebViewClose();
		
		// An existing inline view is closed first, so at most one inline web view is tracked at a
		// time.
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// we need to pad the sizes according to the dpi of the device
				float density = getActivity().getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams;
				// Sizes come in as density-independent units and are multiplied by the device's
				// density. At density 2, a 300 x 200 frame at (10, 20) becomes 600 x 400 pixels at
				// (20, 40); at density 0.75 it becomes 225 x 150 at (7, 15).
				layoutParams = new RelativeLayout.LayoutParams( (int)( width * density ), (int)( height * density ) );
				layoutParams.leftMargin = (int)( x * density );
				layoutParams.topMargin = (int)( y * density );
				
				// Setting a plain WebViewClient keeps link navigation inside this view rather than
				// handing it to an external browser.
				_webView = WebViewActivity.createWebView( getActivity() );
				_webView.setWebViewClient( new WebViewClient() );

				// add the JS interface
				_webView.addJavascriptInterface(new Object()
				{
	                // The object is exposed to page scripts as UnityBridge; sendMessage and call
	                // both forward their text to inlineWebViewJSCallback, test only logs, and the
	                // annotation is what makes each method visible to scripts on newer platform
	                // versions.
	                @JavascriptInterface
	                public void sendMessage( String message )
	                {
	                    Log.i( TAG, "received a message from JS: " + message );
	                    UnitySendMessage( "inlineWebViewJSCallback", message );
	                }
	                
	                @JavascriptInterface
	                public void call( String message )
	                {
	                    Log.i( TAG, "received a message from JS to the call method: " + message );
	                    UnitySendMessage( "inlineWebViewJSCallback", message );
	                }
	                
	                @JavascriptInterface
	                public void test()
	                {
	                    Log.i( TAG, "received a message from JS to the test method" );
	                }
	            }, "UnityBridge" );
				
				// A full-screen RelativeLayout is added over the activity content, and the web
				// view sits inside it at the margins computed above.
				_webViewLayout = new RelativeLayout( getActivity() );
				_webView.setLayoutParams( layoutParams );
				
				_webViewLayout.addView( _webView, layoutParams );
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				
				_webView.loadUrl( url );
				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
	    });
    }


    public void inlineWebViewClose()
    {
		// Without an inline view there is nothing to remove, so the call returns before queueing
		// any work.
		if( _webViewLayout == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				_webViewLayout.removeAllViews();
				// addContentView placed the container in a FrameLayout parent; a null parent means
				// it is already detached, and only the references are cleared.
				FrameLayout parentView = (FrameLayout)_webViewLayout.getParent();
				if( parentView != null )
					parentView.removeView( _webViewLayout );

				_webViewLayout.removeAllViews();
				// Clearing both references makes later setUrl, getUrl and setFrame calls return
				// early.
				_webViewLayout = null;
				_webView = null;
			}
	    });
    }
    
    
    public void inlineWebViewSetUrl( final String url )
    {
		// These calls do nothing until inlineWebViewShow has created the view.
		if( _webView == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "webview url changing to: " + url );
				_webView.loadUrl( url );
			}
	    });
    }
    
    
    public String inlineWebViewGetUrl()
    {
		// Reads the URL directly on the calling thread and returns null when no inline view
		// exists.
		if( _webView == null )
			return null;
		
		return _webView.getUrl();
    }
    
    
    public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
    {
		if( _webView == null )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// update the layout with the pixel densities
				float density = getActivity().getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams;

				// The existing layout params are edited in place, using the same density scaling
				// as inlineWebViewShow.
				layoutParams = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
				layoutParams.leftMargin = (int)( x * density );
				layoutParams.topMargin = (int)( y * density );
				layoutParams.width = (int)( width * density );
				layoutParams.height = (int)( height * density );
				// Assigning the edited params back triggers a new layout so the view moves and
				// resizes on screen.
				_webView.setLayoutParams( layoutParams );
			}
	    });
    }
}
