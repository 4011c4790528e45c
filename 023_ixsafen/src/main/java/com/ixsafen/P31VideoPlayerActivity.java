/*
 * Full-screen Android activity that plays one video whose source is picked from the "path" extra:
 * an http URL, a file under the app's cache directory, or an asset. Surface creation calls
 * playVideo, which builds and synchronously prepares a MediaPlayer. Playback starts only after
 * both onPrepared and onVideoSizeChanged have run, once adjustVideoSize has sized the SurfaceView
 * by the scaling mode. The position is kept in _savedPositionBeforeRotation, which
 * getCurrentPosition updates, onRetainNonConfigurationInstance carries across rotation, and
 * startVideoPlayback seeks back to. An optional MediaController drives the player through this
 * activity's MediaPlayerControl methods.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Context;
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

import java.io.FileInputStream;

public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnVideoSizeChangedListener,
	SurfaceHolder.Callback,
	MediaController.MediaPlayerControl
{
	/**
	 * Matched by ordinal against the int "scalingMode" extra, so 0 is NONE, 1 ASPECT_FIT and 2
	 * FILL; reordering the constants changes what callers' values mean.
	 */
	private enum ScalingMode
	{
		NONE,
		ASPECT_FIT,
		FILL;
	}
	private static final String TAG = "Prime31";
	private static final String SAVED_POSITION = "SAVED_POSITION";
	
	private int _videoWidth;
	private int _videoHeight;
	private int _bufferedPercent;
	/**
	 * Milliseconds to resume from; zero means no seek. Written by getCurrentPosition and used up
	 * once by startVideoPlayback.
	 */
	private int _savedPositionBeforeRotation = 0;

	private MediaPlayer _mediaPlayer;
	private MediaController _mediaController;
	private SurfaceView _preview;
	private SurfaceHolder _holder;
	private String _path;
	
	/**
	 * Together with _isVideoReadyToBePlayed, gates the start: both must be true, whichever
	 * callback arrives first.
	 */
	private boolean _isVideoSizeKnown = false;
	private boolean _isVideoReadyToBePlayed = false;
	private boolean _isRemoteVideo = false;
	private boolean _showControls;
	private boolean _closeOnTouch = false;
	/**
	 * Tells onResume whether surfaceCreated will fire again and rebuild the player itself.
	 */
	private boolean _surfaceDestroyed = false;
	private int _scalingMode;

	private FrameLayout _layout;


	
	/**
	 * Called when the activity is first created.
	 */
	public void onCreate( Bundle icicle )
	{
		// Set before super.onCreate so the window is created without a title bar and full screen.
		setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
		super.onCreate( icicle );

        Log.i( TAG, "icicle: " + icicle );
        // Holds the Bundle the previous instance returned from onRetainNonConfigurationInstance,
        // so playback resumes after rotation.
        Bundle returnData = (Bundle)getLastNonConfigurationInstance();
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
		// closeOnTouch is only read when controls are hidden; with controls it stays false.
		if( !_showControls )
			_closeOnTouch = extras.getBoolean( "closeOnTouch" );
		
		_path = extras.getString( "path" );
		// Any path starting with "http" goes to the URL branch of playVideo; everything else is
		// opened as a local file or asset.
		_isRemoteVideo = _path.startsWith( "http" );

		_layout.setBackgroundColor( extras.getInt( "color" ) );
		_scalingMode = extras.getInt( "scalingMode" );
		
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i( TAG, "onStop" );

		releaseMediaPlayer();
		doCleanUp();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i( TAG, "onPause" );
		
		// Called for its side effect: it stores the current position before the player is
		// released, so a later start can seek back to it.
		getCurrentPosition();
		pause();
		releaseMediaPlayer();
		doCleanUp();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i( TAG, "onResume" );

		// most likely due to device sleep or memory pressure so restart the movie playback
		if( _mediaPlayer == null && !_surfaceDestroyed && _savedPositionBeforeRotation > 0 )
		{
			Log.i( TAG, "null mediaplayer most likely due to memory pressure. recreating..." );
			playVideo();
		}

		// Does nothing when no player exists yet.
		start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i( TAG, "onDestroy" );
		
		_layout.removeAllViews();
		
		releaseMediaPlayer();
		doCleanUp();
	}


	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Bundle data = new Bundle();
		data.putInt( SAVED_POSITION, _savedPositionBeforeRotation );

		return data;
	}


	@Override
    public void onConfigurationChanged( Configuration newConfig )
	{
        super.onConfigurationChanged( newConfig );
    }


	/**
	 * sets up the media player for the video at _path and prepares it
	 */
	public void playVideo()
	{
		Log.e( TAG, "preparing to play video: " + _path );

		// reset the video, releasing a player that an earlier call built
		releaseMediaPlayer();
		doCleanUp();
		
		try
		{
			_mediaPlayer = new MediaPlayer();
			
			if( _isRemoteVideo )
			{
				_mediaPlayer.setDataSource( _path );
			}
			else if( _path.contains( getCacheDir().getAbsolutePath() ) )
			{
				Log.i( TAG, "playing video from caches through a FileInputStream" );
				FileInputStream fileInputStream = new FileInputStream( _path );
				_mediaPlayer.setDataSource( fileInputStream.getFD() );
				fileInputStream.close();
			}
			else
			{
				Log.i( TAG, "playing video from assets" );
				// Anything else is an asset name; the offset and length pick the file's bytes out
				// of the package.
				AssetFileDescriptor afd = getAssets().openFd( _path );
				_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				afd.close();
			}
			_mediaPlayer.setDisplay( _holder );
			// Blocks until the source is ready; any exception on the way is caught below and
			// finishes the activity.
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
	 * stops and releases the video player, allowing another to take its place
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
	
	
	/**
	 * sets the size of the video we are playing
	 */
	private void adjustVideoSize()
	{
		// FILL keeps the SurfaceView's default FrameLayout params, which match the parent, so the
		// video is stretched to the window.
		if( _scalingMode == ScalingMode.FILL.ordinal() )
			return;
		
		// Only resizes before playback has started, which is when onPrepared and
		// onVideoSizeChanged call it.
		if( _mediaPlayer != null && !_mediaPlayer.isPlaying() )
		{
			// get the height and width of the window
            WindowManager winMan = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
            int winHeight = winMan.getDefaultDisplay().getHeight();
            int winWidth = winMan.getDefaultDisplay().getWidth();

            int width = 0;
            int height = 0;
            if( _scalingMode == ScalingMode.ASPECT_FIT.ordinal() )
            {
	            float videoRatio = (float)_videoWidth / _videoHeight;
	            float windowRatio = (float)winWidth / winHeight;
	            
	            // Example: window 1280x720 (1.78) and video 640x480 (1.33) take the else branch,
	            // giving 960x720; a 720x1280 window (0.56) takes this branch, giving 720x540.
	            if( windowRatio <= videoRatio )
	            {
	            	width = winWidth;
	            	height = (int)(width * ( (float)_videoHeight / _videoWidth ));
	            }
	            else
	            {
	            	height = winHeight;
	            	width = (int)(height * videoRatio);
	            }
            }
            else if( _scalingMode == ScalingMode.NONE.ordinal() )
            {
            	// NONE shows the video at its native pixel size.
            	width = _videoWidth;
            	height = _videoHeight;
            }
            
            Log.i( TAG, "calculated video width: " + width + ", height: " + height );
		
			// setup the LayoutParams and let the system know about our size requirements
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( width, height, Gravity.CENTER );			
			_layout.updateViewLayout( _preview, layoutParams );
		}
	}
	
	
	public void onBufferingUpdate( MediaPlayer mediaPlayer, int percent )
	{
		_bufferedPercent = percent;
	}


	public void onCompletion( MediaPlayer mediaPlayer )
	{
		Log.i( TAG, "onCompletion" );

		// With controls shown the activity stays open at the end so the user can seek or replay.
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
		
		// Zero sizes leave the size unknown, so playback is not started with a zero-sized surface.
		if( width == 0 || height == 0 )
		{
			Log.e( TAG, "invalid video width(" + width + ") or height(" + height + ")" );
			return;
		}

		_isVideoSizeKnown = true;
		_videoWidth = width;
		_videoHeight = height;
		
		// Whichever of this and onPrepared runs second starts playback.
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
		_surfaceDestroyed = true;
	}



	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d( TAG, "surfaceCreated called" );
		_surfaceDestroyed = false;
		playVideo();
	}

	
	@Override
	public boolean onTouchEvent( MotionEvent evt )
	{
		// pass the touch to our MediaController if we have one. If we dont and closeOnTouch is true we finish()
		if( _mediaController != null && _mediaPlayer != null )
			_mediaController.onTouchEvent( evt );
		else if( !_showControls && _mediaPlayer != null && _closeOnTouch )
		{
			Log.i( TAG, "screen touched and closeOnTouch is true. releasing player and finishing" );
			releaseMediaPlayer();
			finish();
		}
		
		return super.onTouchEvent( evt );
	}
	
	
	private void releaseMediaPlayer()
	{
		if( _mediaPlayer != null )
		{
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
	}


	/**
	 * Resets the gate so the next player must again report both its size and readiness before
	 * playback starts.
	 */
	private void doCleanUp()
	{
		_videoWidth = 0;
		_videoHeight = 0;
		_isVideoReadyToBePlayed = false;
		_isVideoSizeKnown = false;
	}


	private void startVideoPlayback()
	{
		// Buffers are sized to the video's resolution, and the view's layout scales them to the
		// size chosen in adjustVideoSize.
		_holder.setFixedSize( _videoWidth, _videoHeight );
		_mediaPlayer.start();
		// The seek is done once and then cleared, so later starts do not jump back to it.
		if( _savedPositionBeforeRotation > 0 )
		{
			_mediaPlayer.seekTo( _savedPositionBeforeRotation );
			_savedPositionBeforeRotation = 0;
		}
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


	public int getAudioSessionId()
	{
		// Always 0, not the player's session id.
		return 0;
	}


	public int getBufferPercentage()
	{
		return _bufferedPercent;
	}


	public int getCurrentPosition()
	{
		if( _mediaPlayer == null )
			return 0;
		
		// Every call overwrites the saved position, including polling by the MediaController.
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
		// Pauses only a playing player; otherwise nothing happens.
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
}
