/*
 * Robolectric tests start P31VideoPlayerActivity from an Intent carrying the extras the plugin
 * sends, then check when it finishes itself and how it rebuilds its MediaPlayer. play() registers
 * media info for MOVIE and builds the activity through setup(). It then checks the background
 * color taken from the color extra and calls surfaceCreated on every callback of the SurfaceView's
 * fake holder, because Robolectric never makes a real surface. The surface test reads the private
 * _mediaPlayer field by reflection.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class P31VideoPlayerActivityTest
{
	static final String MOVIE = "http://example.com/movie.mp4";

	/** Starts the player as the plugin does, and gives it its surface. */
	P31VideoPlayerActivity play( String path, boolean showControls, boolean closeOnTouch )
	{
		// MediaInfo(1000, 0) gives MOVIE a 1000 ms duration and no preparation delay; the
		// missing-file path gets no entry.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( MOVIE ), new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), P31VideoPlayerActivity.class );
		intent.putExtra( "path", path ).putExtra( "showControls", showControls ).putExtra( "color", 0xFF336699 ).putExtra( "scalingMode", 1 ).putExtra( "closeOnTouch", closeOnTouch );
		P31VideoPlayerActivity player = Robolectric.buildActivity( P31VideoPlayerActivity.class, intent ).setup().get();
		FrameLayout layout = (FrameLayout)( (ViewGroup)player.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( 0xFF336699, ( (ColorDrawable)layout.getBackground() ).getColor() );
		SurfaceView surface = (SurfaceView)layout.getChildAt( 0 );
		for( SurfaceHolder.Callback callback : shadowOf( surface ).getFakeSurfaceHolder().getCallbacks() )
			callback.surfaceCreated( surface.getHolder() );
		return player;
	}

	@Test
	public void playsAndClosesOnTouchOrWhenDone()
	{
		P31VideoPlayerActivity player = play( MOVIE, false, true );
		assertFalse( player.isFinishing() );
		// A single ACTION_DOWN at (1, 1), with down time and event time both 0.
		player.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
		assertTrue( player.isFinishing() );
		player = play( MOVIE, false, false );
		// With closeOnTouch false the touch is ignored, and only onCompletion finishes the
		// activity.
		player.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
		assertFalse( player.isFinishing() );
		player.onCompletion( null );
		assertTrue( player.isFinishing() );
	}

	@Test
	public void withControlsItStaysOpenAfterTheMovie()
	{
		P31VideoPlayerActivity player = play( MOVIE, true, true );
		assertTrue( player.canPause() );
		// With controls shown, canPause() is true and onCompletion leaves the activity running.
		player.onCompletion( null );
		assertFalse( player.isFinishing() );
	}

	@Test
	public void aNewSurfaceReplacesThePlayerAndAPauseRebuildsIt() throws Exception
	{
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( MOVIE ), new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), P31VideoPlayerActivity.class ).putExtra( "path", MOVIE );
		ActivityController<P31VideoPlayerActivity> controller = Robolectric.buildActivity( P31VideoPlayerActivity.class, intent ).setup();
		P31VideoPlayerActivity player = controller.get();
		java.lang.reflect.Field field = P31VideoPlayerActivity.class.getDeclaredField( "_mediaPlayer" );
		field.setAccessible( true );
		// Walks from content to its FrameLayout to the SurfaceView at index 0; surfaceCreated is
		// then called on the activity itself rather than through the holder's callbacks.
		SurfaceHolder holder = ( (SurfaceView)( (ViewGroup)( (ViewGroup)player.findViewById( android.R.id.content ) ).getChildAt( 0 ) ).getChildAt( 0 ) ).getHolder();
		player.surfaceCreated( holder );
		// The first player is kept so its shadow state can be read after the surface comes back.
		MediaPlayer first = (MediaPlayer)field.get( player );
		// the surface is made again: the player it replaces is released
		player.surfaceDestroyed( holder );
		player.surfaceCreated( holder );
		assertEquals( ShadowMediaPlayer.State.END, shadowOf( first ).getState() );
		// later a pause that keeps the surface: resuming builds the player again
		shadowOf( (MediaPlayer)field.get( player ) ).setCurrentPosition( 400 );
		controller.pause().resume();
		assertNotNull( field.get( player ) );
	}

	@Test
	public void aMovieThatCantBeOpenedClosesThePlayer()
	{
		// No file exists at this cache path and no media info is registered for it, so opening
		// fails and the activity is already finishing when play() returns.
		P31VideoPlayerActivity player = play( RuntimeEnvironment.getApplication().getCacheDir() + "/missing.mp4", false, false );
		assertTrue( player.isFinishing() );
	}
}
