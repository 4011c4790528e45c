// Stand-in for the Unity game that hosts the plugins, and for the device it runs on: under
// Robolectric it builds and resumes an Activity as the game's, sets UnityPlayer.currentActivity,
// and runs a script, one line a step. "<Class> <method> [arg ...]" is the game's call, made from
// the game's own thread as Unity makes it; Class is a simple name in com.ixsafen. A static method
// is called on the class, any other on what the class's instance() returns (a stand-in's, its static
// getter of its own type); "<Class> <field> [value]" prints a public field, or sets it to the value,
// where no method of that name takes those arguments. Arguments are converted to the parameter
// types: String ("null" for null), int, long, float, double, boolean, String[] and int[] as JSON
// arrays, Map and Bundle as a JSON object, byte[] as the path of a file whose bytes are passed, and
// the word currentActivity for an Activity or Context, and for an Intent the game's newest intent.
// Arguments holding spaces are quoted.
// The device's lines (the README lists them): broadcast, wait, sensor, microphone, contact, sign;
// the player's: press, type, back, touch, click, tap, answer, install, web, js, start. A call line
// may name a class by its full name (a stand-in's own service); a callback it leaves out is the host's.
// -Dhost.start=<class> starts a stand-in server (its static start()) inside Robolectric first.
// After each line the main looper and worker threads run until quiet, a non-void call prints
// "-> <return value>", and what reached the screen and the system since the line before prints.
package com.unity3d.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class UnityHost
{
	/** The game's thread: Unity calls a plugin from it, not from the main thread. */
	static final ExecutorService gameThread = Executors.newSingleThreadExecutor( r -> new Thread( r, "UnityMain" ) );
	/** The app's activities on screen, the game's at the bottom; startedBy: the request of each started for a result. */
	static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	static final Map<Activity, ShadowActivity.IntentForResult> startedBy = new IdentityHashMap<Activity, ShadowActivity.IntentForResult>();
	/** The microphone's peak amplitude: it hears a 441 Hz tone of this peak. */
	static volatile int amplitude;
	static ContactsProvider contacts;

	public static void main( String[] args )
	{
		Result result = JUnitCore.runClasses( Game.class );
		for( Failure failure : result.getFailures() )
			System.out.println( "host failed: " + failure.getTrace() );
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}


	/** The device's recorder: it makes the file it is given when it starts. */
	@org.robolectric.annotation.Implements( android.media.MediaRecorder.class )
	public static class Recorder extends org.robolectric.shadows.ShadowMediaRecorder
	{
		@Override
		@org.robolectric.annotation.Implementation
		protected void start()
		{
			// Only an empty file is made; a real MediaRecorder fills it with the recording while
			// it runs.
			super.start();
			try
			{
				if( getOutputPath() != null )
					new File( getOutputPath() ).createNewFile();
			}
			catch( java.io.IOException e )
			{
				throw new IllegalStateException( e );
			}
		}
	}


	/** The device's web views: a page loads as on a phone, through the WebViewClient, and goes into the history. */
	@org.robolectric.annotation.Implements( android.webkit.WebView.class )
	public static class Page extends org.robolectric.shadows.ShadowWebView
	{
		public Page()
		{
			// Every load reports success through the client and nothing is fetched from the
			// network, unlike a real WebView.
			performSuccessfulPageLoadClientCallbacks();
		}

		@Override
		@org.robolectric.annotation.Implementation
		protected void loadUrl( String url, Map<String, String> headers )
		{
			pushEntryToHistory( url );
			super.loadUrl( url, headers );
		}
	}


	/** The device's speech engine: silence plays for its duration, then the utterance is done. */
	@org.robolectric.annotation.Implements( TextToSpeech.class )
	public static class Speech extends ShadowTextToSpeech
	{
		@org.robolectric.annotation.Implementation
		protected int playSilence( long durationInMs, int queueMode, HashMap<String, String> params )
		{
			String id = params == null ? null : params.get( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID );
			// Both callbacks run back to back on the main looper once the delay passes; a real
			// engine calls the listener from its own thread, onStart when the silence begins.
			new android.os.Handler( Looper.getMainLooper() ).postDelayed( () ->
			{
				if( getUtteranceProgressListener() != null )
				{
					getUtteranceProgressListener().onStart( id );
					getUtteranceProgressListener().onDone( id );
				}
			}, durationInMs );
			return TextToSpeech.SUCCESS;
		}
	}


	@RunWith( RobolectricTestRunner.class )
	@GraphicsMode( GraphicsMode.Mode.NATIVE )
	@org.robolectric.annotation.Config( shadows = { Recorder.class, Page.class, Speech.class } )
	public static class Game
	{
		@Test
		public void play() throws Exception
		{
			device();
			// A stand-in server the part needs, named by -Dhost.start, runs beside the game.
			if( System.getProperty( "host.start" ) != null )
				Class.forName( System.getProperty( "host.start" ) ).getMethod( "start" ).invoke( null );
			ActivityController<Activity> game = Robolectric.buildActivity( Activity.class ).setup();
			stack.add( game );
			UnityPlayer.currentActivity = game.get();
			// The game's activity is the app's launcher activity.
			ComponentName launcher = new ComponentName( UnityPlayer.currentActivity, Activity.class );
			IntentFilter filter = new IntentFilter( Intent.ACTION_MAIN );
			filter.addCategory( Intent.CATEGORY_LAUNCHER );
			Shadows.shadowOf( UnityPlayer.currentActivity.getPackageManager() ).addActivityIfNotPresent( launcher );
			Shadows.shadowOf( UnityPlayer.currentActivity.getPackageManager() ).addIntentFilterForActivity( launcher, filter );
			File script = new File( System.getProperty( "script" ) );
			if( !script.isAbsolute() )
				script = new File( System.getProperty( "host.root", "." ), script.getPath() );
			known.addAll( Thread.getAllStackTraces().keySet() );
			Screen.look( false );
			for( String line : Files.readAllLines( script.toPath() ) )
			{
				List<String> words = split( line.trim() );
				if( words.isEmpty() || words.get( 0 ).startsWith( "#" ) )
					continue;
				System.out.println( "> " + line.trim() );
				try
				{
					call( words );
				}
				catch( InvocationTargetException e )
				{
					System.out.println( "!! " + e.getCause() );
				}
				catch( Exception e )
				{
					System.out.println( "!! " + e );
				}
				Screen.look( true );
			}
			gameThread.shutdownNow();
		}
	}


	/** What a phone has by itself. */
	static void device()
	{
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// External storage is mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		Environment.getExternalStorageDirectory().mkdirs();
		// The permissions the manifest declares are granted at install: all below target SDK 23, the normal ones from 23.
		List<String> dangerous = Arrays.asList( "CAMERA", "RECORD_AUDIO", "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
				"ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "READ_PHONE_STATE", "CALL_PHONE", "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "READ_CALENDAR", "WRITE_CALENDAR", "BODY_SENSORS" );
		try
		{
			// Only the permissions in the list above count as dangerous; any other declared
			// permission is granted at install, even one a phone from SDK 23 would ask for at run
			// time.
			String[] declared = app.getPackageManager().getPackageInfo( app.getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions;
			for( String permission : declared == null ? new String[0] : declared )
				if( app.getApplicationInfo().targetSdkVersion < 23 || !dangerous.contains( permission.replace( "android.permission.", "" ) ) )
					Shadows.shadowOf( (android.app.Application)app ).grantPermissions( permission );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new IllegalStateException( e );
		}
		// The microphone hears, in real time, a tone of the peak that "microphone" sets.
		ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
		{
			long sample;

			public int readInShortArray( short[] data, int offset, int size, boolean blocking )
			{
				// The samples arrive once they have been heard.
				try { Thread.sleep( size * 1000L / 44100 ); } catch( InterruptedException e ) { }
				for( int i = 0; i < size; i++, sample++ )
					data[offset + i] = (short)Math.round( amplitude * Math.sin( 2 * Math.PI * 441 * sample / 44100 ) );
				return size;
			}
		} );
		// Sensors, telephony, an address book and a gallery.
		SensorManager sensors = (SensorManager)app.getSystemService( Context.SENSOR_SERVICE );
		for( int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ROTATION_VECTOR } )
			Shadows.shadowOf( sensors ).addSensor( ShadowSensor.newInstance( type ) );
		Shadows.shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		// Cameras, back (0) and front (1).
		for( int facing = 0; facing < 2; facing++ )
		{
			android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
			camera.facing = facing;
			org.robolectric.shadows.ShadowCamera.addCameraInfo( facing, camera );
		}
		contacts = ContactsProvider.install();
		MediaStoreProvider.install();
		// The media player plays what exists (a URL, an open file): each lasts ten seconds, at 640x360.
		ShadowMediaPlayer.setMediaInfoProvider( source -> source.toString().startsWith( "/" ) && !new File( source.toString() ).exists() ? null
				: new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
	}


	static void call( List<String> words ) throws Exception
	{
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		switch( words.get( 0 ) )
		{
		case "wait":
			// Time passes on the device: wait <seconds>, firing the alarms that fall due.
			long millis = (long)( Double.parseDouble( words.get( 1 ) ) * 1000 );
			Thread.sleep( millis );
			ShadowLooper.shadowMainLooper().idleFor( Duration.ofMillis( millis ) );
			AlarmManager alarms = (AlarmManager)app.getSystemService( Context.ALARM_SERVICE );
			for( ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf( alarms ).getScheduledAlarms() )
				if( alarm.triggerAtTime <= System.currentTimeMillis() )
				{
					alarms.cancel( alarm.operation );
					alarm.operation.send();
				}
			settle( null );
			return;
		case "broadcast":
			// What the system delivers, such as a push: broadcast <action> [extras as a JSON object].
			// Each receiver the manifest declares for it is made anew, as the system makes one.
			Intent intent = new Intent( words.get( 1 ) ).setPackage( app.getPackageName() );
			if( words.size() > 2 )
				intent.putExtras( (Bundle)convert( words.get( 2 ), Bundle.class ) );
			// Only receivers the manifest declares are reached here; the system also delivers to
			// receivers the app registered at run time.
			for( ResolveInfo info : app.getPackageManager().queryBroadcastReceivers( intent, 0 ) )
				( (BroadcastReceiver)Class.forName( info.activityInfo.name ).getConstructor().newInstance() ).onReceive( app, intent );
			settle( null );
			return;
		case "sensor":
			// sensor <accelerometer|gyroscope|magnetic|light|proximity|rotation> <value> ...
			int type = Arrays.asList( "", "accelerometer", "magnetic", "", "gyroscope", "light", "", "", "proximity", "", "", "rotation" ).indexOf( words.get( 1 ) );
			float[] values = new float[words.size() - 2];
			for( int i = 0; i < values.length; i++ )
				values[i] = Float.parseFloat( words.get( i + 2 ) );
			SensorManager sensors = (SensorManager)app.getSystemService( Context.SENSOR_SERVICE );
			Sensor sensor = sensors.getDefaultSensor( type );
			Shadows.shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( sensor )
					.setValues( values ).setTimestamp( SystemClock.elapsedRealtimeNanos() ).build(), sensor );
			settle( null );
			return;
		case "microphone":
			amplitude = Integer.parseInt( words.get( 1 ) );
			return;
		case "contact":
			contacts.contacts.add( new String[] { words.get( 1 ), words.get( 2 ), words.get( 3 ) } );
			return;
		case "sign":
			// The app is signed with the certificate in that file.
			Shadows.shadowOf( app.getPackageManager() ).getInternalMutablePackageInfo( app.getPackageName() ).signatures =
					new Signature[] { new Signature( Files.readAllBytes( new File( words.get( 1 ) ).toPath() ) ) };
			return;
		}
		if( Player.play( words ) )
		{
			settle( null );
			return;
		}
		Class<?> type = Class.forName( words.get( 0 ).contains( "." ) ? words.get( 0 ) : "com.ixsafen." + words.get( 0 ) );
		List<String> args = words.subList( 2, words.size() );
		Method method = null;
		for( Method m : type.getMethods() )
			if( m.getName().equals( words.get( 1 ) ) && m.getParameterCount() == args.size() )
				method = m;
		// A stand-in's own service may take a callback the script doesn't name: the host listens.
		for( Method m : type.getMethods() )
			if( method == null && m.getName().equals( words.get( 1 ) ) && m.getParameterCount() > args.size()
					&& Arrays.stream( m.getParameterTypes(), args.size(), m.getParameterCount() ).allMatch( Class::isInterface ) )
				method = m;
		// With no such method, a public field is read, or set to the one value given (as AndroidJavaObject.Set does).
		Field field = null;
		if( method == null && args.size() <= 1 )
			field = type.getField( words.get( 1 ) );
		else if( method == null )
			throw new NoSuchMethodException( words.get( 1 ) + " with " + args.size() + " arguments" );
		Member member = method != null ? method : field;
		Object target = Modifier.isStatic( member.getModifiers() ) ? null : instance( type );
		Object[] values = new Object[method == null ? args.size() : method.getParameterCount()];
		for( int i = 0; i < values.length; i++ )
			values[i] = method == null ? convert( args.get( i ), field.getType() )
					: i < args.size() ? convert( args.get( i ), method.getParameterTypes()[i] ) : listener( method.getParameterTypes()[i] );
		final Method invoked = method;
		final Field read = field;
		// The game calls from its own thread while the main looper runs.
		Future<Object> result = gameThread.submit( () ->
		{
			if( invoked != null )
				return invoked.invoke( target, values );
			if( values.length == 1 )
				read.set( target, values[0] );
			return read.get( target );
		} );
		settle( result );
		Object value;
		try
		{
			value = result.get();
		}
		catch( ExecutionException e )
		{
			throw (Exception)e.getCause();
		}
		if( field != null && args.isEmpty() || method != null && method.getReturnType() != void.class )
			System.out.println( "-> " + ( value instanceof Object[] ? Arrays.deepToString( (Object[])value ) : value instanceof float[] ? Arrays.toString( (float[])value )
					: value instanceof int[] ? Arrays.toString( (int[])value ) : value ) );
	}


	/** What the game calls on: the class's instance(), else a stand-in's own static getter of its type (getInstance(), sharedAnalytics(), ...). */
	static Object instance( Class<?> type ) throws Exception
	{
		for( Method m : type.getMethods() )
			if( m.getName().equals( "instance" ) && m.getParameterCount() == 0 )
				return m.invoke( null );
		for( Method m : type.getMethods() )
			if( Modifier.isStatic( m.getModifiers() ) && m.getParameterCount() == 0 && m.getReturnType() == type )
				return m.invoke( null );
		throw new NoSuchMethodException( type.getName() + ".instance()" );
	}


	/** A callback that prints each call it hears: "<Interface> <method> <arguments>". */
	static Object listener( Class<?> type )
	{
		return java.lang.reflect.Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( proxy, m, a ) ->
		{
			if( m.getDeclaringClass() == Object.class )
				return m.getName().equals( "equals" ) ? proxy == a[0] : m.getName().equals( "hashCode" ) ? System.identityHashCode( proxy ) : type.getSimpleName();
			System.out.println( type.getSimpleName() + " " + m.getName() + ( a == null ? "" : " " + Arrays.toString( a ) ) );
			return m.getReturnType() == boolean.class ? false : null;
		} );
	}


	static Object convert( String arg, Class<?> type ) throws Exception
	{
		if( arg.equals( "null" ) && !type.isPrimitive() )
			return null;
		if( type == Activity.class || type == Context.class )
			return UnityPlayer.currentActivity;
		if( type == Intent.class )
			return UnityPlayer.currentActivity.getIntent();
		if( type == int.class ) return Integer.parseInt( arg );
		if( type == long.class ) return Long.parseLong( arg );
		if( type == float.class ) return Float.parseFloat( arg );
		if( type == double.class ) return Double.parseDouble( arg );
		if( type == boolean.class ) return Boolean.parseBoolean( arg );
		if( type == byte[].class ) return Files.readAllBytes( new File( arg ).toPath() );
		if( type == String[].class || type == int[].class )
		{
			JSONArray array = new JSONArray( arg );
			Object values = java.lang.reflect.Array.newInstance( type.getComponentType(), array.length() );
			for( int i = 0; i < array.length(); i++ )
				java.lang.reflect.Array.set( values, i, type == int[].class ? (Object)array.getInt( i ) : array.getString( i ) );
			return values;
		}
		if( type == Map.class || type == Bundle.class )
		{
			JSONObject json = new JSONObject( arg );
			Map<String, String> map = new HashMap<String, String>();
			Bundle bundle = new Bundle();
			for( Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				map.put( key, json.getString( key ) );
				bundle.putString( key, json.getString( key ) );
			}
			return type == Map.class ? map : bundle;
		}
		return arg;
	}


	/**
	 * Lets the main looper, the game's thread and worker threads run until the call has returned
	 * and nothing new has happened for a while; meanwhile the device does its part.
	 */
	static void settle( Future<?> call ) throws InterruptedException
	{
		int quiet = 0;
		for( int round = 0; round < 200 && quiet < 5; round++ )
		{
			int before = UnityPlayer.messages.size();
			ShadowLooper.shadowMainLooper().idleFor( Duration.ofMillis( 100 ) );
			boolean changed = Screen.device();
			Thread.sleep( 20 );
			boolean idle = ShadowLooper.shadowMainLooper().isIdle() && Looper.getMainLooper().getQueue().isIdle();
			// A worker thread started since the last line that is still running keeps the device busy.
			for( Thread thread : Thread.getAllStackTraces().keySet() )
				idle &= known.contains( thread ) || thread.getState() != Thread.State.RUNNABLE;
			quiet = idle && !changed && before == UnityPlayer.messages.size() && ( call == null || call.isDone() ) ? quiet + 1 : 0;
		}
		known.addAll( Thread.getAllStackTraces().keySet() );
	}

	/** The threads that were alive when the last line settled. */
	static final java.util.Set<Thread> known = java.util.Collections.newSetFromMap( new java.util.WeakHashMap<Thread, Boolean>() );


	/** What a person, and the other apps on the phone, do: the player's lines. */
	static class Player
	{
		static boolean play( List<String> words ) throws Exception
		{
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			String arg = words.size() > 1 ? words.get( 1 ) : null;
			switch( words.get( 0 ) )
			{
			case "press":
				// The button or view with that text in the front dialog, else in the front activity.
				View pressed = find( front(), view -> view instanceof TextView && view.isShown() && ( ( (TextView)view ).getText().toString().equals( arg )
						|| view instanceof EditText && ( (TextView)view ).getText().length() == 0 && String.valueOf( ( (TextView)view ).getHint() ).equals( arg ) ) );
				if( pressed == null )
					throw new IllegalStateException( "nothing reads \"" + arg + "\" on the screen" );
				if( pressed.getParent() instanceof android.widget.AdapterView )
				{
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>)pressed.getParent();
					int position = list.getPositionForView( pressed );
					list.performItemClick( pressed, position, list.getItemIdAtPosition( position ) );
				}
				else if( pressed instanceof EditText )
					pressed.requestFocus();
				else
				{
					View clickable = pressed;
					while( !clickable.isClickable() && clickable.getParent() instanceof View )
						clickable = (View)clickable.getParent();
					clickable.performClick();
				}
				return true;
			case "type":
				// Into the focused text field of the front dialog or activity; the first field has focus.
				View focused = front().findFocus();
				if( !( focused instanceof EditText ) )
					focused = find( front(), view -> view instanceof EditText && view.isShown() );
				( (EditText)focused ).getText().append( words.get( 1 ) );
				return true;
			case "back":
				Dialog dialog = dialog();
				if( dialog != null )
				{
					dialog.dispatchKeyEvent( new android.view.KeyEvent( android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK ) );
					dialog.dispatchKeyEvent( new android.view.KeyEvent( android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK ) );
				}
				else if( stack.size() > 1 )
					Screen.top().onBackPressed();
				else
					System.out.println( "back reaches the game (Unity hears it as Escape; the game forwards it, as in ChartboostPlugin onBackPressed)" );
				return true;
			case "touch":
				// The front activity's content, in the middle.
				Activity top = Screen.top();
				View content = top.getWindow().getDecorView();
				long now = SystemClock.uptimeMillis();
				top.dispatchTouchEvent( android.view.MotionEvent.obtain( now, now, android.view.MotionEvent.ACTION_DOWN, content.getWidth() / 2f, content.getHeight() / 2f, 0 ) );
				top.dispatchTouchEvent( android.view.MotionEvent.obtain( now, now + 50, android.view.MotionEvent.ACTION_UP, content.getWidth() / 2f, content.getHeight() / 2f, 0 ) );
				return true;
			case "click":
				// The newest shown view of that simple class name, such as an ad banner.
				View clicked = newest( view -> view.isShown() && view.getClass().getSimpleName().equals( arg ) );
				if( clicked == null )
					throw new IllegalStateException( "no " + arg + " is shown" );
				clicked.performClick();
				return true;
			case "tap":
				// Opens a posted notification: its content intent is sent.
				NotificationManager manager = (NotificationManager)app.getSystemService( Context.NOTIFICATION_SERVICE );
				for( StatusBarNotification posted : manager.getActiveNotifications() )
					if( posted.getId() == Integer.parseInt( arg ) )
					{
						posted.getNotification().contentIntent.send();
						if( ( posted.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL ) != 0 )
							manager.cancel( posted.getTag(), posted.getId() );
						return true;
					}
				throw new IllegalStateException( "no notification " + arg + " is posted" );
			case "answer":
				answer( arg.equals( "ok" ), words.size() > 2 ? words.get( 2 ) : null );
				return true;
			case "install":
				android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
				installed.packageName = arg;
				installed.applicationInfo = new android.content.pm.ApplicationInfo();
				installed.applicationInfo.packageName = arg;
				Shadows.shadowOf( app.getPackageManager() ).installPackage( installed );
				return true;
			case "web":
				// The front web view's page goes to that address, as a redirect or a link does.
				android.webkit.WebView web = (android.webkit.WebView)newest( view -> view instanceof android.webkit.WebView && view.isShown() );
				android.webkit.WebViewClient client = Shadows.shadowOf( web ).getWebViewClient();
				if( client == null || !client.shouldOverrideUrlLoading( web, arg ) )
					web.loadUrl( arg );
				return true;
			case "js":
				// The page's script calls a JavaScript interface the plugin added, from the bridge's thread.
				android.webkit.WebView page = (android.webkit.WebView)newest( view -> view instanceof android.webkit.WebView && view.isShown() );
				Object bridge = Shadows.shadowOf( page ).getJavascriptInterface( arg );
				List<String> args = words.subList( 3, words.size() );
				// Any public method of that name and argument count is called, with String
				// arguments; a real WebView, from API 17, calls only methods marked
				// @JavascriptInterface and converts the page's values.
				for( Method method : bridge.getClass().getMethods() )
					if( method.getName().equals( words.get( 2 ) ) && method.getParameterCount() == args.size() )
					{
						method.setAccessible( true );
						Thread thread = new Thread( () -> { try { method.invoke( bridge, args.toArray() ); } catch( Exception e ) { System.out.println( "!! " + e ); } }, "JavaBridge" );
						thread.start();
						thread.join();
						return true;
					}
				throw new NoSuchMethodException( words.get( 2 ) );
			case "start":
				// The game starts one of the app's activities itself: start <Activity> [extras as JSON].
				Intent intent = new Intent( UnityPlayer.currentActivity, Class.forName( "com.ixsafen." + arg ) );
				if( words.size() > 2 )
				{
					JSONObject extras = new JSONObject( words.get( 2 ) );
					for( Iterator<String> keys = extras.keys(); keys.hasNext(); )
					{
						String key = keys.next();
						Object value = extras.get( key );
						if( value instanceof Boolean ) intent.putExtra( key, (Boolean)value );
						else if( value instanceof Integer ) intent.putExtra( key, (Integer)value );
						else if( value instanceof Number ) intent.putExtra( key, ( (Number)value ).floatValue() );
						else intent.putExtra( key, value.toString() );
					}
				}
				UnityPlayer.currentActivity.startActivity( intent );
				return true;
			}
			return false;
		}

		/** The front dialog, or null. */
		static Dialog dialog()
		{
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for( int i = dialogs.size() - 1; i >= 0; i-- )
				if( dialogs.get( i ).isShowing() )
					return dialogs.get( i );
			return null;
		}

		/** The front window's views: the front dialog's, else the front activity's. */
		static View front()
		{
			return dialog() != null ? dialog().getWindow().getDecorView() : Screen.top().getWindow().getDecorView();
		}

		static View find( View view, java.util.function.Predicate<View> wanted )
		{
			List<View> found = new ArrayList<View>();
			all( view, wanted, found );
			return found.isEmpty() ? null : found.get( 0 );
		}

		/** The newest such view: in the front dialog, else the activities' content from the front, the last added first. */
		static View newest( java.util.function.Predicate<View> wanted )
		{
			List<View> windows = new ArrayList<View>();
			for( ActivityController<? extends Activity> controller : stack )
				windows.add( 0, controller.get().getWindow().getDecorView().findViewById( android.R.id.content ) );
			if( dialog() != null )
				windows.add( 0, dialog().getWindow().getDecorView() );
			for( View window : windows )
			{
				List<View> found = new ArrayList<View>();
				all( window, wanted, found );
				if( !found.isEmpty() )
					return found.get( found.size() - 1 );
			}
			return null;
		}

		static void all( View view, java.util.function.Predicate<View> wanted, List<View> found )
		{
			if( wanted.test( view ) )
				found.add( view );
			if( view instanceof ViewGroup )
				for( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ )
					all( ( (ViewGroup)view ).getChildAt( i ), wanted, found );
		}

		/**
		 * Answers, as the other app would, the newest activity the app started for a result that it
		 * doesn't hold: a camera writes the file to its EXTRA_OUTPUT, a picker returns the file's URI,
		 * a login page signs in; a permission request grants or denies what it asked.
		 */
		static void answer( boolean ok, String file ) throws Exception
		{
			if( Screen.handedOn.isEmpty() )
				throw new IllegalStateException( "no other app is waiting for an answer" );
			Object[] waiting = Screen.handedOn.remove( Screen.handedOn.size() - 1 );
			Activity asked = (Activity)waiting[0];
			if( waiting[1] instanceof ShadowActivity.PermissionsRequest )
			{
				ShadowActivity.PermissionsRequest request = (ShadowActivity.PermissionsRequest)waiting[1];
				int[] results = new int[request.requestedPermissions.length];
				for( int i = 0; i < results.length; i++ )
					results[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				if( ok )
					Shadows.shadowOf( asked.getApplication() ).grantPermissions( request.requestedPermissions );
				else
					Shadows.shadowOf( asked.getApplication() ).denyPermissions( request.requestedPermissions );
				// After a denial the app may show why it asks; the request is over, so another may follow.
				for( String permission : request.requestedPermissions )
					Shadows.shadowOf( asked.getPackageManager() ).setShouldShowRequestPermissionRationale( permission, !ok );
				ReflectionHelpers.setField( asked, "mHasCurrentPermissionsRequest", false );
				asked.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, results );
				return;
			}
			ShadowActivity.IntentForResult request = (ShadowActivity.IntentForResult)waiting[1];
			Intent data = null;
			if( ok && file != null )
			{
				android.net.Uri uri = file.contains( ":" ) ? android.net.Uri.parse( file ) : android.net.Uri.fromFile( new File( file ) );
				android.net.Uri output = request.intent.getParcelableExtra( android.provider.MediaStore.EXTRA_OUTPUT );
				if( output != null )
					try( java.io.InputStream in = asked.getContentResolver().openInputStream( uri ); java.io.OutputStream out = asked.getContentResolver().openOutputStream( output ) )
					{
						in.transferTo( out );
					}
				else
					data = new Intent().setData( uri );
			}
			Shadows.shadowOf( asked ).callOnActivityResult( request.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data );
		}
	}


	/** The phone's screen and system: what the device does by itself, and what the host prints of it. */
	static class Screen
	{
		static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		static final List<MediaPlayer> prepared = new ArrayList<MediaPlayer>();
		static TextToSpeech tts;
		static boolean gameFinished;
		static int toasts;
		static final Map<Dialog, Boolean> dialogs = new IdentityHashMap<Dialog, Boolean>();
		static final Map<Integer, String> notifications = new HashMap<Integer, String>();
		static final Map<View, String> views = new IdentityHashMap<View, String>();

		static
		{
			ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> { synchronized( players ) { players.add( player ); } } );
		}

		static Activity top()
		{
			return stack.get( stack.size() - 1 ).get();
		}

		/** Starts the activities the app asked for, closes finished ones, and answers the engines. Returns whether anything happened. */
		static boolean device()
		{
			boolean changed = false;
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			Intent started;
			while( ( started = Shadows.shadowOf( (android.app.Application)app ).getNextStartedActivity() ) != null )
			{
				changed = true;
				ShadowActivity.IntentForResult forResult = Shadows.shadowOf( top() ).peekNextStartedActivityForResult();
				if( forResult != null && forResult.intent == started )
					Shadows.shadowOf( top() ).getNextStartedActivityForResult();
				else
					forResult = null;
				// A plain startActivity is kept with request code -1: nothing waits for its result.
				if( forResult != null && forResult.requestCode < 0 )
					forResult = null;
				// A permission request is the system's; it is answered as one (see permissions below).
				if( "android.content.pm.action.REQUEST_PERMISSIONS".equals( started.getAction() ) )
					continue;
				ResolveInfo info = app.getPackageManager().resolveActivity( started, 0 );
				if( info != null && info.activityInfo.name.equals( Activity.class.getName() ) )
				{
					// The game's own activity is opened with the new intent.
					UnityPlayer.currentActivity.setIntent( started );
					System.out.println( "activity game opened " + describe( started ) );
				}
				else if( info != null && info.activityInfo.packageName.equals( app.getPackageName() ) )
				{
					// One of the app's own activities: the phone shows it over the one below.
					try
					{
						Class<? extends Activity> type = Class.forName( info.activityInfo.name ).asSubclass( Activity.class );
						// The activity below is only paused; a phone also stops it when an opaque
						// activity covers it, and brings it back through onRestart and onStart.
						stack.get( stack.size() - 1 ).pause();
						ActivityController<? extends Activity> controller = Robolectric.buildActivity( type, started );
						stack.add( controller );
						if( forResult != null )
							startedBy.put( controller.get(), forResult );
						System.out.println( "activity shown " + type.getName() );
						controller.setup();
					}
					catch( ClassNotFoundException e )
					{
						System.out.println( "activity missing " + info.activityInfo.name );
					}
				}
				else
				{
					// Another app's, or one that no app on the phone answers.
					System.out.println( "activity handed on " + describe( started ) + ( forResult != null ? " (for a result)" : "" ) );
					if( forResult != null )
						handedOn.add( new Object[] { top(), forResult } );
				}
			}
			for( ActivityController<? extends Activity> controller : stack )
			{
				ShadowActivity.PermissionsRequest asked = Shadows.shadowOf( controller.get() ).getLastRequestedPermission();
				if( asked != null && !permissions.containsKey( asked ) )
				{
					permissions.put( asked, true );
					System.out.println( "permission request " + asked.requestCode + " " + Arrays.toString( asked.requestedPermissions ) );
					handedOn.add( new Object[] { controller.get(), asked } );
					changed = true;
				}
			}
			if( stack.get( 0 ).get().isFinishing() && !gameFinished )
			{
				gameFinished = changed = true;
				System.out.println( "activity game finished" );
			}
			while( stack.size() > 1 && ( top().isFinishing() || top().isDestroyed() ) )
			{
				// A finished activity closes, its result goes to the one that started it, and the one below comes back.
				changed = true;
				ActivityController<? extends Activity> closing = stack.remove( stack.size() - 1 );
				Activity done = closing.get();
				// The closing activity is stopped and destroyed before the one below gets its
				// result and resumes; on a phone the one below resumes first and the closing one
				// is stopped and destroyed after.
				if( !done.isDestroyed() )
					closing.pause().stop().destroy();
				System.out.println( "activity closed " + done.getClass().getName() );
				ShadowActivity.IntentForResult by = startedBy.remove( done );
				if( by != null )
					Shadows.shadowOf( top() ).callOnActivityResult( by.requestCode, Shadows.shadowOf( done ).getResultCode(), Shadows.shadowOf( done ).getResultIntent() );
				stack.get( stack.size() - 1 ).resume();
			}
			// The surfaces of the views on screen are made: a SurfaceView's holder and a TextureView's listener hear of them.
			for( ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>( stack ) )
				if( controller.get().getWindow() != null )
					changed |= surfaces( controller.get().getWindow().getDecorView() );
			// The speech engine is ready soon after it is made.
			TextToSpeech latest = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if( latest != null && latest != tts )
			{
				tts = latest;
				Shadows.shadowOf( tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
				changed = true;
			}
			// A prepared player tells its video's size, then that it is prepared, after prepare() returns.
			synchronized( players )
			{
				for( MediaPlayer player : players )
					if( !prepared.contains( player ) && Shadows.shadowOf( player ).isPrepared() && Shadows.shadowOf( player ).getOnPreparedListener() != null )
					{
						prepared.add( player );
						MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField( player, "mOnVideoSizeChangedListener" );
						if( sized != null )
							sized.onVideoSizeChanged( player, 640, 360 );
						Shadows.shadowOf( player ).invokePreparedListener();
						changed = true;
					}
			}
			return changed;
		}

		static final Map<View, Boolean> surfaces = new IdentityHashMap<View, Boolean>();
		static final Map<Object, Boolean> permissions = new IdentityHashMap<Object, Boolean>();

		static boolean surfaces( View window )
		{
			List<View> made = new ArrayList<View>();
			Player.all( window, view -> view.isShown() && !surfaces.containsKey( view ) && ( view instanceof android.view.SurfaceView
					|| view instanceof android.view.TextureView && ( (android.view.TextureView)view ).getSurfaceTextureListener() != null ), made );
			for( View view : made )
			{
				surfaces.put( view, true );
				if( view instanceof android.view.SurfaceView )
				{
					org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf( (android.view.SurfaceView)view ).getFakeSurfaceHolder();
					for( android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>( holder.getCallbacks() ) )
					{
						callback.surfaceCreated( holder );
						callback.surfaceChanged( holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight() );
					}
				}
				else
				{
					android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture( 0 );
					( (android.view.TextureView)view ).setSurfaceTexture( texture );
					( (android.view.TextureView)view ).getSurfaceTextureListener().onSurfaceTextureAvailable( texture, view.getWidth(), view.getHeight() );
				}
			}
			return !made.isEmpty();
		}

		/** The newest activity of another app started for a result: { the activity that asked, its request }. */
		static final List<Object[]> handedOn = new ArrayList<Object[]>();

		static String describe( Intent intent )
		{
			StringBuilder text = new StringBuilder();
			if( intent.getAction() != null ) text.append( intent.getAction() );
			if( intent.getComponent() != null ) text.append( " " ).append( intent.getComponent().getClassName() );
			if( intent.getData() != null ) text.append( " " ).append( intent.getData() );
			if( intent.getType() != null ) text.append( " " ).append( intent.getType() );
			if( intent.getExtras() != null )
				for( String key : intent.getExtras().keySet() )
				{
					Object value = intent.getExtras().get( key );
					text.append( " " ).append( key ).append( "=" ).append( value instanceof Intent ? "{" + describe( (Intent)value ) + "}" : value instanceof Object[] ? Arrays.toString( (Object[])value ) : value );
				}
			return text.toString();
		}

		/** The texts a window shows: "text", [button], <field>. */
		static void texts( View view, StringBuilder out )
		{
			if( view.getVisibility() != View.VISIBLE )
				return;
			if( view instanceof EditText )
				out.append( " <" ).append( ( (EditText)view ).getText().length() > 0 ? ( (EditText)view ).getText() : ( (EditText)view ).getHint() ).append( ">" );
			else if( view instanceof Button )
				out.append( " [" ).append( ( (Button)view ).getText() ).append( "]" );
			else if( view instanceof TextView && ( (TextView)view ).getText().length() > 0 )
				out.append( " \"" ).append( ( (TextView)view ).getText() ).append( "\"" );
			if( view instanceof ViewGroup )
				for( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ )
					texts( ( (ViewGroup)view ).getChildAt( i ), out );
		}

		/** Prints what reached the screen and the system since the last look (nothing the first time). */
		static void look( boolean print )
		{
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			List<String> lines = new ArrayList<String>();
			List<Toast> shown = Shadows.shadowOf( (android.app.Application)app ).getShownToasts();
			for( ; toasts < shown.size(); toasts++ )
				lines.add( "toast " + ReflectionHelpers.getField( Shadows.shadowOf( shown.get( toasts ) ), "text" ) );
			for( Dialog dialog : ShadowDialog.getShownDialogs() )
			{
				Boolean was = dialogs.put( dialog, dialog.isShowing() );
				StringBuilder texts = new StringBuilder();
				if( dialog.getWindow() != null )
					texts( dialog.getWindow().getDecorView(), texts );
				if( was == null && dialog.isShowing() )
					lines.add( "dialog " + dialog.getClass().getSimpleName() + texts );
				else if( was != null && was && !dialog.isShowing() )
					lines.add( "dialog closed " + dialog.getClass().getSimpleName() + texts );
			}
			NotificationManager manager = (NotificationManager)app.getSystemService( Context.NOTIFICATION_SERVICE );
			Map<Integer, String> now = new HashMap<Integer, String>();
			for( StatusBarNotification posted : manager.getActiveNotifications() )
				now.put( posted.getId(), "notification " + posted.getId() + " \"" + posted.getNotification().extras.getCharSequence( android.app.Notification.EXTRA_TITLE )
						+ "\" \"" + posted.getNotification().extras.getCharSequence( android.app.Notification.EXTRA_TEXT ) + "\"" );
			for( Map.Entry<Integer, String> entry : now.entrySet() )
				if( !entry.getValue().equals( notifications.get( entry.getKey() ) ) )
					lines.add( entry.getValue() );
			for( Integer id : notifications.keySet() )
				if( !now.containsKey( id ) )
					lines.add( "notification " + id + " removed" );
			notifications.clear();
			notifications.putAll( now );
			Map<View, String> seen = new IdentityHashMap<View, String>();
			for( ActivityController<? extends Activity> controller : stack )
				if( controller.get().getWindow() != null )
					views( controller.get().getWindow().getDecorView(), seen );
			for( Map.Entry<View, String> entry : seen.entrySet() )
				if( !entry.getValue().equals( views.get( entry.getKey() ) ) )
					lines.add( entry.getValue() );
			for( Map.Entry<View, String> entry : views.entrySet() )
				if( !seen.containsKey( entry.getKey() ) )
					lines.add( "view " + entry.getKey().getClass().getName() + " removed" );
			views.clear();
			views.putAll( seen );
			if( print )
				for( String line : lines )
					System.out.println( line );
		}

		/** Views in a window that are not the platform's own layouts: class, size, where, shown or gone. */
		static void views( View view, Map<View, String> seen )
		{
			boolean layout = view instanceof ViewGroup && view.getClass().getName().startsWith( "android." ) && !( view instanceof android.webkit.WebView )
					|| view.getClass().getName().startsWith( "com.android." ) || view instanceof android.view.ViewStub || view.getId() == android.R.id.navigationBarBackground || view.getId() == android.R.id.statusBarBackground;
			if( !layout )
			{
				int[] at = new int[2];
				view.getLocationInWindow( at );
				int width = view.getWidth(), height = view.getHeight();
				if( view instanceof android.webkit.WebView && width == 0 && view.getParent() instanceof View && view.getLayoutParams() != null )
				{
					// Robolectric leaves a web view unmeasured: its frame is what its layout parameters ask of its parent.
					View parent = (View)view.getParent();
					ViewGroup.LayoutParams params = view.getLayoutParams();
					ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams)params : new ViewGroup.MarginLayoutParams( params );
					parent.getLocationInWindow( at );
					at[0] += margins.leftMargin;
					at[1] += margins.topMargin;
					width = params.width >= 0 ? params.width : parent.getWidth() - margins.leftMargin - margins.rightMargin;
					height = params.height >= 0 ? params.height : parent.getHeight() - margins.topMargin - margins.bottomMargin;
				}
				seen.put( view, "view " + view.getClass().getName() + " " + width + "x" + height + " at " + at[0] + "," + at[1] + ( view.isShown() ? " shown" : " gone" ) );
			}
			if( view instanceof ViewGroup && !( view instanceof android.webkit.WebView ) )
				for( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ )
					views( ( (ViewGroup)view ).getChildAt( i ), seen );
		}
	}


	/** Splits a script line at spaces, keeping "quoted text" and JSON [..] / {..} whole. */
	static List<String> split( String line )
	{
		List<String> words = new ArrayList<String>();
		int i = 0;
		while( i < line.length() )
		{
			char c = line.charAt( i );
			if( c == ' ' ) { i++; continue; }
			StringBuilder word = new StringBuilder();
			int depth = 0;
			boolean quoted = false;
			boolean string = c == '"';
			if( string ) i++;
			for( ; i < line.length(); i++ )
			{
				c = line.charAt( i );
				if( string )
				{
					if( c == '"' ) { i++; break; }
					if( c == '\\' && i + 1 < line.length() ) c = line.charAt( ++i );
				}
				else
				{
					if( c == '"' && ( i == 0 || line.charAt( i - 1 ) != '\\' ) ) quoted = !quoted;
					if( !quoted && ( c == '[' || c == '{' ) ) depth++;
					if( !quoted && ( c == ']' || c == '}' ) ) depth--;
					if( c == ' ' && depth == 0 && !quoted ) break;
				}
				word.append( c );
			}
			words.add( word.toString() );
		}
		return words;
	}
}
