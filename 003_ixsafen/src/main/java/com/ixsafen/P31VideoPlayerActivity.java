/*
 * Plays one video full screen from an http URL, a file under the app's cache directory, or an app
 * asset, as chosen by the launching intent's extras. Creating the surface triggers playVideo,
 * which builds a MediaPlayer; playback starts only once both the prepared and video-size callbacks
 * have run, at which point the surface is resized for the scaling mode and any saved position is
 * sought. The position is recorded whenever the media controller polls it and carried across a
 * configuration restart in a Bundle. The player is released on pause, stop, destroy, completion
 * without controls, or a close touch.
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

/*
 * This Activity class controls MediaPlayer's state and
 * handles SurfaceHolder callbacks.
 */
public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl
{
	private final static String				TAG = "Prime31";
	private final static String				SAVED_POSITION = "SAVED_POSITION";
	
	/**
	 * Playback position in milliseconds, refreshed by getCurrentPosition, handed to the next
	 * instance through onRetainNonConfigurationInstance and consumed, then reset to 0, by
	 * startVideoPlayback.
	 */
	private int								_savedPositionBeforeRotation = 0;
	private MediaPlayer						_mediaPlayer;
	private MediaController					_mediaController;
	private SurfaceView						_preview;
	private SurfaceHolder					_holder;
	private String							_path;
	/**
	 * These two flags gate playback: whichever of onPrepared and onVideoSizeChanged runs second
	 * starts the video, and doCleanUp clears both.
	 */
	private boolean							_isVideoSizeKnown = false;
    private boolean							_isVideoReadyToBePlayed = false;
    private boolean							_isRemoteVideo = false;
    private boolean							_showControls;
    private boolean							_closeOnTouch = false;
    private int								_videoWidth, _videoHeight;
    private int								_scalingMode;
    private int								_bufferedPercent;
    private FrameLayout						_layout;
    
    
    /**
     * Compared by ordinal against the integer "scalingMode" extra, so NONE is 0, ASPECT_FIT 1 and
     * FILL 2; reordering the constants changes what the callers' integers mean.
     */
    private enum ScalingMode
    {
    	NONE,
    	ASPECT_FIT,
    	FILL
    }

    
  	@Override
    public void onCreate( Bundle icicle )
    {
        setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
        super.onCreate( icicle );

	    // retrieve any saved position if we orientation changed
	    Bundle savedData = (Bundle)getLastNonConfigurationInstance();
	    // Only present when the activity was recreated after a configuration change; a fresh
	    // launch keeps position 0 and plays from the start.
	    if( savedData != null )
	    {
	    	_savedPositionBeforeRotation = savedData.getInt( SAVED_POSITION );
	    	Log.i( TAG, "retrieved saved position: " + _savedPositionBeforeRotation );
	    }
	    
	    // the preview surface lives in a FrameLayout so it can be resized and centered
	    _layout = new FrameLayout( this );
        _preview = new SurfaceView( this );
        _layout.addView( _preview );

        setContentView( _layout );
        
        // associate holder for callback
        _holder = _preview.getHolder();
        _holder.addCallback( this );
        _holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        
        // extract our bundle info
        Bundle extras = getIntent().getExtras();
        _showControls = extras.getBoolean( "showControls" );
        
        // dont read the _closeOnTouch bit if we are showing controls
        if( !_showControls )
        	_closeOnTouch = extras.getBoolean( "closeOnTouch" );
        
        _path = extras.getString( "path" );
        // Any path beginning with "http" is handed to MediaPlayer as a URL; every other path is
        // treated as local in playVideo.
        _isRemoteVideo = _path.startsWith( "http" );
        _layout.setBackgroundColor( extras.getInt( "color" ) );
        _scalingMode = extras.getInt( "scalingMode" );
    }

  	@Override
  	protected void onStop()
    {
        super.onStop();
        Log.i( TAG, "onStop" );
        // onPause has usually released the player already; releaseMediaPlayer nulls the field, so
        // this second call does nothing.
        releaseMediaPlayer();
    }
  	
  	
	@Override
    public Object onRetainNonConfigurationInstance()
    {
	    Bundle bundle = new Bundle();
	    bundle.putInt( SAVED_POSITION, _savedPositionBeforeRotation );
	    return bundle;
    }
	
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}
	
	    
	public void playVideo()
	{
		Log.e( TAG, "preparing to play video: " + _path );
		
	    // Resets the size and ready flags so the new player waits for fresh prepared and size
	    // callbacks before starting.
	    doCleanUp();
	    
	    try
	    {
	        _mediaPlayer = new MediaPlayer();
	    	
	    	// remote videos are just started with the path. there is not need to mess with AssetFileDescriptor/FileInputStream
		    if( _isRemoteVideo )
		    {
		        _mediaPlayer.setDataSource( _path );
		    }
		    else
		    {
		    	// get the cache directory path so we know if this is an asset or not
		    	String fullCachesPath = getCacheDir().getAbsolutePath();
		    	
		    	// A path containing the absolute cache directory is opened as a plain file;
		    	// anything else is looked up as a relative name inside the app's assets.
		    	if( _path.contains( fullCachesPath ) )
		    	{
			    	// we have a file in the caches directory so just use a FileInputStream instead of mucking around with an Asset
			    	Log.i( TAG, "playing video from caches through a FileInputStream" );
			    	FileInputStream fis = new FileInputStream( _path );
			    	_mediaPlayer.setDataSource( fis.getFD() );
		    	fis.close();
		    	}
		    	else
		    	{
		    		// we have an asset. grab it from the asset manager
		    		Log.i( TAG, "playing video from assets" );
		    		AssetFileDescriptor afd = getAssets().openFd( _path );
			        // The start offset and length pick out just this asset's bytes within the file
			        // descriptor that openFd returns.
			        _mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
		        afd.close();
		    	}
		    }
	        
	        _mediaPlayer.setDisplay( _holder );
	        // prepare() blocks until the source is ready, so for a remote URL this call waits on
	        // the network.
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
	        // Any failure opening or preparing the source closes the activity instead of leaving
	        // an empty screen.
	        Log.e( TAG, "error: " + e.getMessage() );
	        finish();
	    }
	}

	
	/**
	 * Stops only a player that is playing, then releases it; does nothing when no player exists.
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

	
	@SuppressWarnings( "deprecation" )
    private void adjustVideoSize()
	{
		// if we are going FILL we dont need to mess with the size
		if( _scalingMode == ScalingMode.FILL.ordinal() )
			return;
		
		// Resizing is skipped once playback is under way, so the surface only changes size before
		// start.
		if( _mediaPlayer == null || _mediaPlayer.isPlaying() )
			return;

		// get the display metrics and then our various dimensions
		WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		int displayHeight = wm.getDefaultDisplay().getHeight();
		int displayWidth = wm.getDefaultDisplay().getWidth();
		
		int surfaceWidth = 0;
		int surfaceHeight = 0;
		
		if( _scalingMode == ScalingMode.ASPECT_FIT.ordinal() )
		{
			float aspectRatio = (float)_videoWidth / _videoHeight;
			
			float displayRatio = displayWidth / (float)displayHeight;
			
			// Example: a 1280x720 video (ratio 1.78) on an 800x1280 portrait display (ratio 0.625)
			// fits by width, giving 800 by 800*720/1280 = 450. A 640x480 video (1.33) on 1280x800
			// (1.6) takes the else branch: height 800, width (int)(800*1.33) = 1066.
			if( displayRatio <= aspectRatio )
			{
				// the display is narrower than the video so we fit by width
				surfaceWidth = displayWidth;

				// calculate the inverse of the aspect ratio
				float invAspectRatio = (float)_videoHeight / _videoWidth;

				// calculate the surface height
				surfaceHeight = (int)(surfaceWidth * invAspectRatio);
			}
			else
			{
				// the display is wider than the video so we fit by height
				surfaceHeight = displayHeight;
				surfaceWidth = (int)(surfaceHeight * aspectRatio);
			}
		}
		else if( _scalingMode == ScalingMode.NONE.ordinal() )
		{
			// NONE shows the video at its native pixel size, centered, even when that exceeds the
			// display.
			surfaceWidth = _videoWidth;
			surfaceHeight = _videoHeight;
		}
	    
	    Log.i( TAG, "calculated video width: " + surfaceWidth + ", height: " + surfaceHeight );
	    // Gravity.CENTER centers the resized surface in the layout, whose background color came
	    // from the "color" extra and shows around it.
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( surfaceWidth, surfaceHeight, Gravity.CENTER );
	    _layout.updateViewLayout( _preview, layoutParams );
	}
	
	
	/*
	 * MediaPlayer.OnBufferingUpdateListener
	 */
	@Override
    public void onBufferingUpdate( MediaPlayer mediaPlayer, int percent )
	{
		// Kept only so getBufferPercentage can report it to the media controller.
		_bufferedPercent = percent;
	}
	
	
	/*
	 * MediaPlayer.OnCompletionListener
	 */
	@Override
    public void onCompletion( MediaPlayer mediaPlayer )
	{
    	Log.i( TAG, "onCompletion" );

    	// With controls shown the player stays open at the end so the user can seek or replay;
    	// without them, completion closes the activity.
    	if( !_showControls )
		{
			Log.i( TAG, "video complete. releasing player and finishing" );
    		releaseMediaPlayer();
    		finish();
		}
	}

	
	/*
	 * MediaPlayer.OnVideoSizeChangedListener
	 */
	@Override
	public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
	{
	    Log.v( TAG, "onVideoSizeChanged called" );
	    // Zero dimensions are ignored so adjustVideoSize never computes a ratio from a zero width
	    // or height.
	    if( width == 0 || height == 0 )
	    {
	        Log.e( TAG, "invalid video width(" + width + ") or height(" + height + ")" );
	        return;
	    }
	    
	    _isVideoSizeKnown = true;
	    _videoWidth = width;
	    _videoHeight = height;
	    // _isVideoSizeKnown was just set, so this only waits on onPrepared having run.
	    if( _isVideoReadyToBePlayed && _isVideoSizeKnown )
	    {
	        adjustVideoSize();
	    	startVideoPlayback();
	    }
	}

	
	/*
	 * MediaPlayer.OnPreparedListener
	 */
	@Override
	public void onPrepared( MediaPlayer mediaplayer )
	{
	    Log.d( TAG, "onPrepared called" );
	    _isVideoReadyToBePlayed = true;
	    // _isVideoReadyToBePlayed was just set, so this only waits on a valid size report.
	    if( _isVideoReadyToBePlayed && _isVideoSizeKnown )
	    {
	    	adjustVideoSize();
	    	startVideoPlayback();
	    }
	}
	
	
	/*
	 * SurfaceHolder.Callback
	 */
	@Override
	public void surfaceChanged( SurfaceHolder surfaceholder, int format, int width, int height )
	{
	    Log.d( TAG, "surfaceChanged called" );
	}

	
	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceholder )
	{
		Log.d( TAG, "surfaceDestroyed called" );
	}

	
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d( TAG, "surfaceCreated called" );
		// setDisplay needs a live holder, so this callback is the only place in the class that
		// starts playVideo.
		playVideo();
	}
	
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    releaseMediaPlayer();
	    doCleanUp();
	}

	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    releaseMediaPlayer();
	    doCleanUp();
	}

	
	@Override
	public boolean onTouchEvent( MotionEvent evt )
	{
		// first, pass on to the media controller
		if( _mediaController != null && _mediaPlayer != null )
		{
			// The controller receives the touch only while a player exists; the event then also
			// goes to the superclass.
			_mediaController.onTouchEvent( evt );
		}
        else
        {
        	// we have no controller but we may need to close out
        	if( !_showControls && _mediaPlayer != null && _closeOnTouch )
			{
				Log.i( TAG, "screen touched and closeOnTouch is true. releasing player and finishing" );
	    		releaseMediaPlayer();
	    		finish();
			}
        }
		
		return super.onTouchEvent( evt );
	}
	 
	    
	private void releaseMediaPlayer()
	{
	    if( _mediaPlayer != null )
	    {
	        _mediaPlayer.release();
	        // Nulling the field is what the control methods test, and it makes repeated calls from
	        // onPause, onStop and onDestroy do nothing.
	        _mediaPlayer = null;
	    }
	}
	
	    
	private void doCleanUp()
	{
	    _videoWidth = 0;
	    _videoHeight = 0;
	    _isVideoReadyToBePlayed = false;
	    _isVideoSizeKnown = false;
	}
	
	    
    private void startVideoPlayback()
    {
    	// Sizes the surface buffer to the video's pixel dimensions; the on-screen view size was
    	// set separately by adjustVideoSize.
    	_holder.setFixedSize( _videoWidth, _videoHeight );

    	// check if we have a saved position
    	if( _savedPositionBeforeRotation > 0 )
    	{
	        // Resumes where the previous instance left off, then clears the value so a later start
	        // does not seek again.
	        _mediaPlayer.seekTo( _savedPositionBeforeRotation );
		    _savedPositionBeforeRotation = 0;
    	}
	    
	    _mediaPlayer.start();
    }
    
    
	/*
	 * MediaController.MediaPlayerControl
	 */
	@Override
    public boolean canPause()
	{
	    return true;
    }

	
	@Override
    public boolean canSeekBackward()
	{
	    return true;
    }

	
	@Override
    public boolean canSeekForward()
	{
	    return true;
    }

	
	@Override
    public int getBufferPercentage()
	{
	    return _bufferedPercent;
    }


	@Override
    public int getCurrentPosition()
	{
		// The controller can still poll after the player was released, so the control methods
		// return neutral values when it is null.
		if( _mediaPlayer == null )
			return 0;
		
		// store off the position on every check so that we always have it when we need it
	    _savedPositionBeforeRotation = _mediaPlayer.getCurrentPosition();
		return _savedPositionBeforeRotation;
    }


	@Override
    public int getDuration()
	{
		if( _mediaPlayer == null )
			return 0;
		
	    return _mediaPlayer.getDuration();
    }


	@Override
    public boolean isPlaying()
	{
		if( _mediaPlayer == null )
			return false;

	    return _mediaPlayer.isPlaying();
    }


	@Override
    public void pause()
	{
		if( _mediaPlayer == null )
			return;

	    _mediaPlayer.pause();
    }


	@Override
    public void seekTo( int pos )
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.seekTo( pos );
    }


	@Override
    public void start()
	{
		if( _mediaPlayer == null )
			return;

	    _mediaPlayer.start();
    }


	@Override
	public int getAudioSessionId()
	{
		// Reports 0 rather than querying the player.
		return 0;
	}
}
