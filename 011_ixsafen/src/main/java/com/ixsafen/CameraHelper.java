/*
 * Records camera video with sound to an MP4 in the view's cache dir while previewing into a
 * TextureView, and publishes the frame size in static fields. startRecording picks the first
 * camera facing the requested way, starts the preview, unlocks the camera and hands it to a
 * MediaRecorder. stopRecording stops the recorder and returns the file's path, and release frees
 * the recorder and then the camera. Only one recording runs at a time, because a start while a
 * recorder exists is ignored.
 */
package com.ixsafen;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import java.io.File;

/**
 * Records video from the front or back camera into a file in the cache dir, previewing into a
 * TextureView, and publishes the camera's frame size.
 */
@SuppressWarnings( "deprecation" )
public class CameraHelper
{
	private static final String TAG = "Prime31-Camera";
	private static CameraHelper _instance;

	public static TextureView previewTextureView;
	public static int videoFrameWidth;
	public static int videoFrameHeight;
	public boolean _useFrontFacingCamera;

	private Camera _camera;
	private MediaRecorder _recorder;
	private String _outputPath;


	public static CameraHelper instance()
	{
		if( _instance == null )
			_instance = new CameraHelper();
		return _instance;
	}


	/**
	 * Returns the index of the first camera with the requested facing, or -1 if none has it; with
	 * camera 0 facing back and camera 1 facing front, true gives 1.
	 */
	private static int findCamera( boolean frontFacing )
	{
		int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for( int i = 0; i < Camera.getNumberOfCameras(); i++ )
		{
			Camera.getCameraInfo( i, info );
			if( info.facing == facing )
				return i;
		}
		return -1;
	}


	/**
	 * Opens the camera, previews into the view's SurfaceTexture and records to a new file in the
	 * cache dir. A failure is logged and leaves nothing open.
	 */
	public void startRecording( TextureView view, boolean useFrontFacingCamera )
	{
		if( _recorder != null || view == null )
			return;
		try
		{
			int cameraId = findCamera( useFrontFacingCamera );
			if( cameraId < 0 )
				throw new IllegalStateException( "no " + ( useFrontFacingCamera ? "front" : "back" ) + " facing camera" );
			_camera = Camera.open( cameraId );
			Camera.Parameters parameters = _camera.getParameters();
			// The preferred video preview size can be null, in which case the preview size is
			// used. The same size goes to the recorder below so the frames match the preview.
			Camera.Size size = parameters.getPreferredPreviewSizeForVideo() != null ? parameters.getPreferredPreviewSizeForVideo() : parameters.getPreviewSize();
			videoFrameWidth = size.width;
			videoFrameHeight = size.height;
			_camera.setPreviewTexture( view.getSurfaceTexture() );
			_camera.startPreview();
			// The camera must be unlocked before MediaRecorder.setCamera so the recorder process
			// can use it.
			_camera.unlock();

			// A millisecond timestamp gives each take its own file name.
			_outputPath = new File( view.getContext().getCacheDir(), "capture-" + System.currentTimeMillis() + ".mp4" ).getAbsolutePath();
			_recorder = new MediaRecorder();
			_recorder.setCamera( _camera );
			// MediaRecorder needs its sources, then the format, then size and encoders, then the
			// output file, all before prepare. Setting them out of that order throws
			// IllegalStateException.
			_recorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
			_recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
			_recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
			_recorder.setVideoSize( size.width, size.height );
			_recorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );
			_recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
			_recorder.setOutputFile( _outputPath );
			_recorder.prepare();
			_recorder.start();
		}
		catch( Exception e )
		{
			Log.e( TAG, "could not start recording: " + e.getMessage() );
			// release frees whatever had been opened before the failure, and clearing the path
			// makes a later stopRecording return null.
			release();
			_outputPath = null;
		}
	}


	/**
	 * Stops recording and returns the file's path, or null if nothing was recorded.
	 */
	public String stopRecording()
	{
		// The path is read before release and the reset below clear the state; it becomes null
		// when no recorder is running.
		String path = _outputPath;
		if( _recorder == null )
			path = null;
		else
		{
			try
			{
				_recorder.stop();
			}
			catch( RuntimeException e )
			{
				// stop throws when no frame was recorded
				path = null;
			}
		}
		// The state is cleared on both outcomes so the next startRecording is not ignored.
		release();
		_outputPath = null;
		return path;
	}


	/**
	 * Releases the camera and the recorder.
	 */
	public void onPause()
	{
		// _outputPath stays set, but a later stopRecording returns null because the recorder is
		// gone.
		release();
	}


	private void release()
	{
		if( _recorder != null )
		{
			// The recorder is released before the camera it was given through setCamera.
			_recorder.release();
			_recorder = null;
		}
		if( _camera != null )
		{
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}
}
