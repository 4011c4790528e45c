// Stand-in for the Unity game that hosts the plugins: under Robolectric it builds and resumes an
// Activity as the game's, sets UnityPlayer.currentActivity, and runs a script of calls, one a line:
// <Class> <method> [arg ...], Class a simple name in com.ixsafen. A static method is called on the
// class, any other on what the class's instance() returns. Arguments are converted to the
// parameter types: String ("null" for null), int, long, float, double, boolean, String[] as a
// JSON array, Map and Bundle as a JSON object, byte[] as the path of a file whose bytes are passed.
// A line "broadcast <action> [extras as a JSON object]" delivers what the system would, such as a push.
// A line "wait <seconds>" lets that much time pass on the device, firing the alarms that fall due.
// -Dhost.start=<class> starts a stand-in server (its static start()) inside Robolectric first.
// Arguments holding spaces are quoted "like this". After each call the main looper and worker
// threads run until quiet; a non-void call prints "-> <return value>".
package com.unity3d.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

public class UnityHost
{
	public static void main( String[] args )
	{
		Result result = JUnitCore.runClasses( Game.class );
		for( Failure failure : result.getFailures() )
			System.out.println( "host failed: " + failure.getTrace() );
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}


	@RunWith( RobolectricTestRunner.class )
	public static class Game
	{
		@Test
		public void play() throws Exception
		{
			// The device: external storage exists, and the microphone hears silence in real time.
			Environment.getExternalStorageDirectory().mkdirs();
			ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
			{
				public int readInShortArray( short[] data, int offset, int size, boolean blocking )
				{
					try { Thread.sleep( size * 1000L / 44100 ); } catch( InterruptedException e ) { }
					return size;
				}
			} );
			// A stand-in server the part needs, named by -Dhost.start, runs beside the game.
			if( System.getProperty( "host.start" ) != null )
				Class.forName( System.getProperty( "host.start" ) ).getMethod( "start" ).invoke( null );
			UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
			// The game's activity is the app's launcher activity.
			ComponentName launcher = new ComponentName( UnityPlayer.currentActivity, Activity.class );
			IntentFilter filter = new IntentFilter( Intent.ACTION_MAIN );
			filter.addCategory( Intent.CATEGORY_LAUNCHER );
			Shadows.shadowOf( UnityPlayer.currentActivity.getPackageManager() ).addActivityIfNotPresent( launcher );
			Shadows.shadowOf( UnityPlayer.currentActivity.getPackageManager() ).addIntentFilterForActivity( launcher, filter );
			File script = new File( System.getProperty( "script" ) );
			if( !script.isAbsolute() )
				script = new File( System.getProperty( "host.root", "." ), script.getPath() );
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
			}
		}
	}


	static void call( List<String> words ) throws Exception
	{
		if( words.get( 0 ).equals( "wait" ) )
		{
			// Time passes on the device: wait <seconds>, firing the alarms that fall due.
			long millis = (long)( Double.parseDouble( words.get( 1 ) ) * 1000 );
			Thread.sleep( millis );
			ShadowLooper.shadowMainLooper().idleFor( Duration.ofMillis( millis ) );
			AlarmManager alarms = (AlarmManager)UnityPlayer.currentActivity.getSystemService( Context.ALARM_SERVICE );
			for( ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf( alarms ).getScheduledAlarms() )
				if( alarm.triggerAtTime <= System.currentTimeMillis() )
				{
					alarms.cancel( alarm.operation );
					alarm.operation.send();
				}
			settle();
			return;
		}
		if( words.get( 0 ).equals( "broadcast" ) )
		{
			// What the system delivers, such as a push: broadcast <action> [extras as a JSON object]
			Intent intent = new Intent( words.get( 1 ) );
			if( words.size() > 2 )
				intent.putExtras( (Bundle)convert( words.get( 2 ), Bundle.class ) );
			UnityPlayer.currentActivity.sendBroadcast( intent );
			settle();
			return;
		}
		Class<?> type = Class.forName( "com.ixsafen." + words.get( 0 ) );
		List<String> args = words.subList( 2, words.size() );
		Method method = null;
		for( Method m : type.getMethods() )
			if( m.getName().equals( words.get( 1 ) ) && m.getParameterCount() == args.size() )
				method = m;
		if( method == null )
			throw new NoSuchMethodException( words.get( 1 ) + " with " + args.size() + " arguments" );
		Object target = Modifier.isStatic( method.getModifiers() ) ? null : type.getMethod( "instance" ).invoke( null );
		Object[] values = new Object[args.size()];
		for( int i = 0; i < values.length; i++ )
			values[i] = convert( args.get( i ), method.getParameterTypes()[i] );
		Object result = method.invoke( target, values );
		settle();
		if( method.getReturnType() != void.class )
			System.out.println( "-> " + ( result instanceof Object[] ? Arrays.deepToString( (Object[])result ) : result instanceof float[] ? Arrays.toString( (float[])result ) : result ) );
	}


	static Object convert( String arg, Class<?> type ) throws Exception
	{
		if( arg.equals( "null" ) && !type.isPrimitive() )
			return null;
		if( type == int.class ) return Integer.parseInt( arg );
		if( type == long.class ) return Long.parseLong( arg );
		if( type == float.class ) return Float.parseFloat( arg );
		if( type == double.class ) return Double.parseDouble( arg );
		if( type == boolean.class ) return Boolean.parseBoolean( arg );
		if( type == byte[].class ) return Files.readAllBytes( new File( arg ).toPath() );
		if( type == String[].class )
		{
			JSONArray array = new JSONArray( arg );
			String[] strings = new String[array.length()];
			for( int i = 0; i < strings.length; i++ )
				strings[i] = array.getString( i );
			return strings;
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


	/** Lets the main looper and worker threads run until nothing new has happened for a while. */
	static void settle() throws InterruptedException
	{
		int quiet = 0;
		for( int round = 0; round < 200 && quiet < 5; round++ )
		{
			int before = UnityPlayer.messages.size();
			ShadowLooper.shadowMainLooper().idleFor( Duration.ofMillis( 100 ) );
			Thread.sleep( 20 );
			boolean idle = ShadowLooper.shadowMainLooper().isIdle() && Looper.getMainLooper().getQueue().isIdle();
			quiet = idle && before == UnityPlayer.messages.size() ? quiet + 1 : 0;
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
