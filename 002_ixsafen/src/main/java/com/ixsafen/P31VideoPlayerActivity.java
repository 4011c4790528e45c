package com.ixsafen;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.File;
import java.io.FileInputStream;

/**
 * Full screen video player that keeps the playback position across configuration changes.
 */
public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl
{

	private static final String TAG = "Prime31-VPA";
	private static final String SAVED_POSITION = "SAVED_POSITION";

	/**
	 * Compared by ordinal with the "scalingMode" int extra: 0 NONE, 1 ASPECT_FIT, 2 FILL.
	 * Reordering the constants changes what callers' values mean.
	 */
	private enum ScalingMode
	{
		NONE,
		ASPECT_FIT,
		FILL
	};

	/**
	 * Milliseconds, where 0 means start from the beginning. getCurrentPosition stores it and
	 * startVideoPlayback consumes it once.
	 */
	private int _savedPositionBeforeRotation = 0;
	private MediaPlayer _mediaPlayer;
	private MediaController _mediaController;
	private SurfaceView _preview;
	private SurfaceHolder _holder;
	private String _path;

	private int _videoWidth;
	private int _videoHeight;
	private boolean _isVideoSizeKnown = false;
	private boolean _isVideoReadyToBePlayed = false;
	private boolean _isRemoteVideo = false;
	private boolean _showControls;
	private boolean _closeOnTouch = false;
	private boolean _surfaceDestroyed = false;
	private int _scalingMode;
	private FrameLayout _layout;
	private int _bufferedPercent;


	public void onCreate( Bundle icicle )
	{
		// The theme must be set before super.onCreate to apply to this window.
		setTheme( android.R.style.Theme_Black_NoTitleBar_Fullscreen );

		super.onCreate( icicle );

		Log.i( TAG, "icicle: " + icicle );

		// restore the playback position retained across a configuration change
		Bundle returnData = (Bundle) getLastNonConfigurationInstance();
		// Non-null only when a configuration change recreated this activity.
		if( returnData != null )
		{
			_savedPositionBeforeRotation = returnData.getInt( SAVED_POSITION );
			Log.i( TAG, "retrieved saved position: " + _savedPositionBeforeRotation );
		}

		_layout = new FrameLayout( this );
		_preview = new SurfaceView( this );
		_layout.addView( _preview );
		setContentView( _layout );

		_holder = _preview.getHolder();
		_holder.addCallback( this );
		_holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );

		Bundle extras = getIntent().getExtras();
		_showControls = extras.getBoolean( "showControls" );
		// closeOnTouch is read only when controls are hidden. With controls shown it stays false.
		if( !_showControls )
			_closeOnTouch = extras.getBoolean( "closeOnTouch" );
		_path = extras.getString( "path" );
		// A "path" extra is required. An "http" prefix is streamed, and anything else is read from
		// local files or assets.
		_isRemoteVideo = _path.startsWith( "http" );
		_layout.setBackgroundColor( extras.getInt( "color" ) );
		_scalingMode = extras.getInt( "scalingMode" );
	}


	protected void onStop()
	{
		super.onStop();
		Log.i( TAG, "onStop" );

		releaseMediaPlayer();
		doCleanUp();
	}


	protected void onPause()
	{
		super.onPause();
		Log.i( TAG, "onPause" );

		// Called for its side effect of storing the position before the player is released.
		getCurrentPosition(); // forces a save playback persistence
		pause(); // save the current state
		releaseMediaPlayer();
		doCleanUp();
	}


	protected void onResume()
	{
		super.onResume();
		Log.i( TAG, "onResume" );

		// the mediaPlayer may have been torn down while we were away. if surfaceDestroyed was called, surfaceCreated
		// will restart the video for us; otherwise it has to be recreated here.
		if( _mediaPlayer == null && !_surfaceDestroyed )
		{
			// Only a saved position above 0 rebuilds the player here.
			if( _savedPositionBeforeRotation > 0 )
			{
				Log.i( TAG, "null mediaplayer most likely due to memory pressure. recreating..." );
				playVideo();
			}
		}

		// Does nothing when no player exists.
		start();
	}


	protected void onDestroy()
	{
		super.onDestroy();
		Log.i( TAG, "onDestroy" );

		_layout.removeAllViews();
		releaseMediaPlayer();
		doCleanUp();
	}


	public Object onRetainNonConfigurationInstance()
	{
		Bundle data = new Bundle();
		// The next instance receives this through getLastNonConfigurationInstance.
		data.putInt( SAVED_POSITION, _savedPositionBeforeRotation );
		return data;
	}


	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}


	public void playVideo()
	{
		Log.e( TAG, "preparing to play video: " + _path );

		// Releases a player that an earlier call built, and resets the size and ready flags, so the
		// new player must report both again before playback starts.
		releaseMediaPlayer();
		doCleanUp();
		try
		{
			_mediaPlayer = new MediaPlayer();
			
			if( _isRemoteVideo )
			{
				_mediaPlayer.setDataSource( _path );
			}
			else
			{
				// see if it is a cached file (we can check the path to see if it contains the cache dir in it)
				String cachesDir = getCacheDir().getAbsolutePath();
				Log.i( TAG, "checing cachesDir: " + cachesDir );
				
				String parentDir = "";
				try
				{
					parentDir = new File( _path ).getParent();
				}
				catch( Exception e )
				{
					Log.i( TAG, "couldnt get parent dir for path :" + _path );
				}
				
				// a path without a parent (e.g. a file at the root of assets/) has no parent dir to check
				if( parentDir == null )
					parentDir = "";
				
				// the file is read from disk if it is located in our cache dir or its parent ends in /cache or /files
				if( _path.contains( cachesDir ) || parentDir.endsWith("/cache") || parentDir.endsWith("/files") )
				{
					Log.i( TAG, "playing video from cache/files through a FileInputStream" );
					FileInputStream fileInputStream = new FileInputStream( _path );
					_mediaPlayer.setDataSource( fileInputStream.getFD() );
					fileInputStream.close();
				}
				else
				{
					// it is a video in assets/
					Log.i( TAG, "playing video from assets" );
					// Assets are packed inside the APK, so the player needs this entry's offset
					// and length within that file.
					AssetFileDescriptor afd = getAssets().openFd( _path );
					_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
					afd.close();
				}
			}
			
			_mediaPlayer.setDisplay( _holder );
			_mediaPlayer.prepare();

			_mediaPlayer.setOnBufferingUpdateListener( this );
			_mediaPlayer.setOnCompletionListener( this );
			_mediaPlayer.setOnPreparedListener( this );
			_mediaPlayer.setOnVideoSizeChangedListener( this );
			_mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			
			if( _showControls )
			{
				_mediaController = new MediaController( this );
				_mediaController.setMediaPlayer( this );
				_mediaController.setAnchorView( _preview );
				_mediaController.setEnabled( true );
				_mediaController.show();
			}
		}
		catch( Exception e )
		{
			Log.e( TAG, "error: " + e.getMessage() );
			finish();
		}

	}


	/**
	 * stops the video player without putting it into a state where it can be resumed. if the player is currently playing it will be stopped 
	 * and released back to its natural home at GC
	 */
	public void stopAndReleaseVideoPlayer()
	{
		if( _mediaPlayer != null )
		{
			if( _mediaPlayer.isPlaying() )
				_mediaPlayer.stop();

			releaseMediaPlayer();
		}
	}


	private void adjustVideoSize()
	{
		// bail out if no need to adjust anything
		if( _scalingMode == ScalingMode.FILL.ordinal() )
			return;

		// Resizes only while the player is not playing.
		if( _mediaPlayer != null && !_mediaPlayer.isPlaying() )
		{
			// get the display size
			WindowManager winMan = (WindowManager) getSystemService( WINDOW_SERVICE );
			int winHeight = winMan.getDefaultDisplay().getHeight();
			int winWidth = winMan.getDefaultDisplay().getWidth();

			// calculate the scaling based on the preference
			int width = 0, height = 0;
			if( _scalingMode == ScalingMode.ASPECT_FIT.ordinal() )
			{
				// based on original dimensions
				float ratio = (float) _videoWidth / _videoHeight;
				float windowRatio = (float) winWidth / winHeight;
				
				if( windowRatio <= ratio ) 
				{
					// - video width == window width, video height < window height
					 
					// calc video height based on window's width and the ratio of the videos original width and height
					width = winWidth;
					height = (int)( width * ( (float)_videoHeight / _videoWidth ) );
				}
				else 
				{
					// - video height == window height, video width < window width

					// calc video width based on window's height and the ratio of the videos original width and height
					height = winHeight;
					// Example: a 640x480 video (1.33) in a 1280x720 window (1.78) gets height 720
					// and width 720*1.333 = 960.
					width = (int)( height * ratio );
				}
			}
			else if( _scalingMode == ScalingMode.NONE.ordinal() )
			{
				// original dimensions
				width = _videoWidth;
				height = _videoHeight;
			}

			Log.i( TAG, "calculated video width: " + width + ", height: " + height );

			// set the size of the SurfaceView and center it with Gravity
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( width, height, Gravity.CENTER );
			_layout.updateViewLayout( _preview, layoutParams );
		}
	}


	public void onBufferingUpdate( MediaPlayer mp, int percent )
	{
		// Returned to the MediaController through getBufferPercentage.
		_bufferedPercent = percent;
	}


	public void onCompletion( MediaPlayer mp )
	{
		Log.i( TAG, "onCompletion" );

		// With controls shown, the activity stays open at the end so the user can seek or replay.
		if( !_showControls )
		{
			Log.i( TAG, "video complete. releasing player and finishing" );
			releaseMediaPlayer();
			finish();
		}
	}


	public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
	{
		Log.v( TAG, "onVideoSizeChanged called" );

		// ignore invalid dimensions
		if( width == 0 || height == 0 )
		{
			Log.e( TAG, "invalid video width(" + width + ") or height(" + height + ")" );
			return;
		}

		_isVideoSizeKnown = true;
		_videoWidth = width;
		_videoHeight = height;
		// Playback starts only once onPrepared and a valid size have both arrived, in either
		// order.
		if( _isVideoReadyToBePlayed && _isVideoSizeKnown )
		{
			adjustVideoSize();
			startVideoPlayback();
		}
	}


	public void onPrepared( MediaPlayer mediaPlayer )
	{
		Log.d( TAG, "onPrepared called" );
		_isVideoReadyToBePlayed = true;

		if( _isVideoReadyToBePlayed && _isVideoSizeKnown )
		{
			adjustVideoSize();
			startVideoPlayback();
		}
	}


	public void surfaceChanged( SurfaceHolder surfaceholder, int format, int width, int height )
	{
		Log.d( TAG, "surfaceChanged called" );
	}


	public void surfaceDestroyed( SurfaceHolder surfaceholder )
	{
		Log.d( TAG, "surfaceDestroyed called" );
		// Stops onResume from rebuilding the player, because surfaceCreated does that.
		_surfaceDestroyed = true;
	}


	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d( TAG, "surfaceCreated called" );
		_surfaceDestroyed = false;
		// Every new surface builds a fresh player, and startVideoPlayback then seeks to any saved
		// position.
		playVideo();
	}


	/**
	 * forwards touches to the media controller, or closes the video on touch when no controls are shown and closeOnTouch is set
	 */
	public boolean onTouchEvent( MotionEvent evt )
	{
		// With controls, touches go to the controller. Without them, a touch may close the
		// activity.
		if( _mediaController != null && _mediaPlayer != null )
		{
			_mediaController.onTouchEvent( evt );
		}
		else
		{
			// check to see if we should close the video completely if the media controller was not shown
			if( !_showControls && _mediaPlayer != null && _closeOnTouch )
			{
				Log.i( TAG, "screen touched and closeOnTouch is true. releasing player and finishing" );
				releaseMediaPlayer();
				finish();
			}
		}

		return super.onTouchEvent( evt );
	}


	public boolean canPause()
	{
		return true;
	}


	public boolean canSeekBackward()
	{
		return true;
	}


	public boolean canSeekForward()
	{
		return true;
	}


	public int getBufferPercentage()
	{
		return _bufferedPercent;
	}


	public int getCurrentPosition()
	{
		// _mediaPlayer can be null in the case that onPause is called after we process the surfaceDestroyed event and tear down the MediaPlayer to conserve resources due to a
		// backgrounding event
		if( _mediaPlayer == null )
			return 0;

		_savedPositionBeforeRotation = _mediaPlayer.getCurrentPosition();
		return _savedPositionBeforeRotation;
	}


	public int getDuration()
	{
		if( _mediaPlayer == null )
			return 0;
		return _mediaPlayer.getDuration();
	}


	public boolean isPlaying()
	{
		if( _mediaPlayer == null )
			return false;

		return _mediaPlayer.isPlaying();
	}


	public void pause()
	{
		if( _mediaPlayer != null && _mediaPlayer.isPlaying() )
			_mediaPlayer.pause();
	}


	public void seekTo( int pos )
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.seekTo( pos );
	}


	public void start()
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.start();
	}


	public int getAudioSessionId()
	{
		return 0;
	}


	private void releaseMediaPlayer()
	{
		if( _mediaPlayer != null )
		{
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
	}


	private void doCleanUp()
	{
		_videoWidth = _videoHeight = 0;
		_isVideoReadyToBePlayed = false;
		_isVideoSizeKnown = false;
	}


	private void startVideoPlayback()
	{
		// Fixes the surface buffer to the video's pixel size.
		_holder.setFixedSize( _videoWidth, _videoHeight );

		// start the movie and seek back to the last playback position if we are coming back from the background
		_mediaPlayer.start();

		// Seeks once and then clears the position, so later starts play from where the video is.
		if( _savedPositionBeforeRotation > 0 )
		{
			_mediaPlayer.seekTo( _savedPositionBeforeRotation );
			_savedPositionBeforeRotation = 0;
		}
	}

}
