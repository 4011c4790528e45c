package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

// this "proxy" activity launches the album, camera or video intent itself and
// forwards the result to EtceteraPlugin, so the parent app does not have to
// forward onActivityResult. the same strategy is used for both video and photos
public class EtceteraProxyActivity extends Activity
{
	public static final String		PROXY_CAMERA = "camera";
	public static final String		PROXY_VIDEO = "video";
	public static final String		PROXY_ALBUM = "album";
	/**
	 * These request codes tell onActivityResult which launch a result belongs to. The error path
	 * also uses them to choose which plugin callback gets null, so they must stay distinct.
	 */
	private final int				RESULT_CAMERA = 111;
	private final int				RESULT_ALBUM = 222;
	private final int				RESULT_VIDEO = 333;
	private static String			TAG = "Prime31-Proxy";
	/**
	 * Static, so the last value set is seen by every instance. _currentPhotoPath, by contrast,
	 * belongs to one instance.
	 */
	private static String			_type;
	private static String 			_destinationFilePath;
	private String 					_currentPhotoPath;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Requires a "type" extra: a missing extras bundle or type throws here. An unrecognised
		// type launches nothing, so the activity stays open with no result.
		_type = getIntent().getExtras().getString( "type" );
		Log.i( TAG, "proxy received action: " + _type );

		// init the result based on what was passed in
		if( _type.equals( PROXY_ALBUM ) )
		{
			Intent intent = new Intent();
			intent.setType( "image/*" );
			intent.setAction( Intent.ACTION_GET_CONTENT );
			intent.putExtra( "return-data", true );
			startActivityForResult( Intent.createChooser( intent, "Select Picture" ), RESULT_ALBUM );
		}
		else if( _type.equals( PROXY_CAMERA ) )
		{
			// the camera writes into our own photos directory on the external storage
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			
			try
			{
				File photoFile = createImageFile();
				_currentPhotoPath = photoFile.getAbsolutePath();
				// EXTRA_OUTPUT makes the camera write the full image into this file. handleCamera
				// later reports _currentPhotoPath, so the path must be set before launching.
				intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( photoFile ) );
				startActivityForResult( intent, RESULT_CAMERA );				
			}
			catch( IOException e )
			{
				// On failure no camera is launched, so no result arrives: the failure is reported
				// and the proxy closes here.
				_currentPhotoPath = null;
				Log.i( TAG, "error creating or taking photo: " + e.getMessage() );
				EtceteraPlugin.instance().cameraPhotoTaken( null );
				finish();
			}
		}
		else if( _type.equals( PROXY_VIDEO ) )
		{
			// The "path" extra is read only for video. handleVideo copies the recording to this
			// location.
			_destinationFilePath = getIntent().getExtras().getString( "path" );

            Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
            // No EXTRA_OUTPUT is given, so the recorder picks the location and returns its URI in
            // the result data.
            startActivityForResult( intent, RESULT_VIDEO );
		}
	}

	
	/**
	 * The date pattern is used without an explicit locale.
	 */
	@SuppressLint( "SimpleDateFormat" )
	private File createImageFile() throws IOException
	{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date( System.currentTimeMillis() ) );
	    String imageFileName = timeStamp + "_";
	    // createTempFile puts random digits between the 16-character prefix and ".jpg", so
	    // repeated calls never collide. If getAlbumDir returns null, Java uses the default
	    // temporary directory.
	    File image = File.createTempFile( imageFileName, ".jpg", getAlbumDir() );
	    _currentPhotoPath = image.getAbsolutePath();
		Log.i( TAG, "using temp image path: " + _currentPhotoPath );
	    
	    return image;
	}

	
	/**
	 * getExternalStoragePublicDirectory needs API level 8.
	 */
	@TargetApi( Build.VERSION_CODES.FROYO )
	private File getAlbumDir()
	{
		File storageDir = null;
	    // Only mounted read/write storage is used. Otherwise this returns null.
	    if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
	    {
	    	storageDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "photos" );
	    	
			// mkdirs returns false both on failure and when the directory already exists. The
			// exists check tells the two apart.
			if( storageDir != null )
				if( !storageDir.mkdirs() )
					if( !storageDir.exists() )
					{
						Log.d( TAG, "failed to create directory to save image" );
						return null;
					}
	    }
	    else
	    {
	        Log.v( TAG, "External storage is not mounted READ/WRITE." );
	    }
	        
		return storageDir;
	}
	

	/*
	 * gets the path of the file the user just selected from the Album
	 */
	public String getPath( Uri uri )
	{
		if( uri == null )
			return null;
		
		// if the query fails we fall back to a second query through the ContentResolver
		try
		{
			String[] projection = new String[] { MediaStore.Images.Media.DATA };
		    // managedQuery ties the cursor's lifetime to the activity, so it is not closed here.
		    Cursor cursor = managedQuery( uri, projection, null, null, null );
	
		    if( cursor != null )
		    {
		        int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
		        // On an empty cursor getString throws, which lands in the catch below.
		        cursor.moveToFirst();
		        return cursor.getString( column_index );
		    }
		    else
		    {
		    	return uri.getPath();
		    }
		}
		catch( Exception e )
		{
			Log.e( TAG, "failed to retrieve image path from Media database: " + e.getMessage() );
			Log.i( TAG, "trying to get image path using MediaStore database instead..." );
			return getPathAttemptTwo( uri );
		}
	}
	
	
	/**
	 * Exceptions from this second query propagate to onActivityResult, which reports null to the
	 * album callback.
	 */
	private String getPathAttemptTwo( Uri uri )
	{
		if( uri == null )
			return null;
		
		String imageFilePath = null;
		Cursor cursor = getContentResolver().query( uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
		
		cursor.moveToFirst();
		imageFilePath = cursor.getString( 0 );
		// This cursor is not managed, so it must be closed here.
		cursor.close();

		Log.i( TAG, "image path found using alternate query: " + imageFilePath );
		return imageFilePath;
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Every outcome ends in finish(). Any exception from a handler is reported as null to the
		// callback matching the request code.
		super.onActivityResult( requestCode, resultCode, data );
		
		// wrap in try/catch as all of these methods can throw Exceptions
		try
		{
			if( requestCode == RESULT_ALBUM )
			{
				Log.i( TAG, "processing ALBUM result" );
				handleAlbum( resultCode, data );
			}
			else if( requestCode == RESULT_CAMERA )
			{
				Log.i( TAG, "processing CAMERA result" );
				handleCamera( resultCode, data );
			}
			else if( requestCode == RESULT_VIDEO )
			{
				Log.i( TAG, "processing VIDEO result" );
				handleVideo( resultCode, data );
			}
		}
		catch( Exception e )
		{
			Log.e( TAG, "fatal error retrieving image: " + e.getMessage() );
			
			// notify the plugin of the error
			if( requestCode == RESULT_ALBUM )
				EtceteraPlugin.instance().photoAlbumItemChosen( null );
			else if( requestCode == RESULT_CAMERA )
				EtceteraPlugin.instance().cameraPhotoTaken( null );
			else if( requestCode == RESULT_VIDEO )
				EtceteraPlugin.instance().videoTaken( null );
		}
		
		// we are done - close out!
		finish();
	}

	
	private void handleCamera( int resultCode, Intent data )
	{
		Log.i( TAG, "camera completed. going to try to find the image after checking result" );
		
		if( resultCode == Activity.RESULT_OK )
		{
			if( _currentPhotoPath != null )
			{
				Log.i( TAG, "found image. going to insert into the MediaStore" );
				try
				{
					// This adds a gallery entry for the captured file. If it fails, the failure is
					// only logged and the path is still reported.
					String insertImageUri = MediaStore.Images.Media.insertImage( getContentResolver(), _currentPhotoPath, null, null );
					Log.i( TAG, "MediaStore insertImage result: " + insertImageUri );
				}
				catch( FileNotFoundException e )
				{
					Log.i( TAG, "camera failed to write image to disk location: " + _currentPhotoPath );
				}
			}
			
			EtceteraPlugin.instance().cameraPhotoTaken( _currentPhotoPath );
		}
		else
		{
			EtceteraPlugin.instance().cameraPhotoTaken( null );
		}
		
		// Cleared so a later result cannot reuse this path.
		_currentPhotoPath = null;
	}

	
	private void handleAlbum( int resultCode, Intent data )
	{
		// we need to figure out what the full path to our photo is by retrieving the _data column
		if( resultCode == Activity.RESULT_OK )
		{
			// A null result intent or URI throws here and is reported as null by onActivityResult.
			Uri selectedImageUri = data.getData();
			Log.d( TAG, "selectedImageUri = " + selectedImageUri.toString() );		 
			
			// get the image from the platforms respective gallery
			String selectedImagePath = getPath( selectedImageUri );
			Log.i( TAG, "selectedImagePath: " + selectedImagePath );

			// some devices give us what appears to be a url instead of a local path. in that case
			// the image is fetched from the url and saved to a temp file
			boolean isHTTP = selectedImagePath != null && selectedImagePath.startsWith( "http" );
			
			// If the path is null we have a Picasa image. If it starts with http it is a remote image. Otherwise it is a local image
			if( selectedImagePath != null )
			{
				if( isHTTP )
				{
					Log.i( TAG, "selectedImagePath appears to be a url (" + selectedImagePath + "). This is probably a Samsung bug so we will work around it by just fetching the url." );
					
					// try to create the image file on disk. if we cant we quit here
					try
					{
						File file = createImageFile();
						// The plugin gets the URL plus an empty temp file to save it into.
						EtceteraPlugin.instance().photoAlbumChoseRemoteImage( selectedImagePath, file );				
					}
					catch( IOException e )
					{
						Log.i( TAG, "failed to create a temp image file. bailing out." );
						EtceteraPlugin.instance().photoAlbumItemChosen( null );
					}
				}
				else
				{
					Log.i( TAG, "selectedImagePath != null. that means this is a local image" );
					EtceteraPlugin.instance().photoAlbumItemChosen( selectedImagePath );
				} 
			}
			else
			{
				// it is possible that we have a Picassa image. lets check!
				Log.i( TAG, "picasa image" );
				// False covers no cursor, no DISPLAY_NAME column and a failed temp file. Each of
				// these reports null.
				if( !loadPicasaImageFromGallery( selectedImageUri ) )
					EtceteraPlugin.instance().photoAlbumItemChosen( null );
			}
		}
		else
		{
			// user canceled
			EtceteraPlugin.instance().photoAlbumItemChosen( null );
		}
	}


	/*
	 * attempt to fetch a PICASSA image. return true if successful
	 */
	private boolean loadPicasaImageFromGallery( Uri uri )
	{
		// True only once the plugin has been handed the URI and a target file. The plugin does the
		// fetch itself.
		boolean result = false;
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query( uri, projection, null, null, null );
		
		if( cursor != null )
		{
			Log.i( TAG, "live Cursor found for Picassa image" );
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex( MediaStore.Images.Media.DISPLAY_NAME );
			if( columnIndex != -1 )
			{
		        Log.i( TAG, "found our columnIndex: " + columnIndex );
		        
		        // try to create the image file on disk. if we cant we quit here
				try
				{
					File file = createImageFile();
					EtceteraPlugin.instance().photoAlbumChosePicassaImage( uri, file );
					result = true;
				}
				catch( IOException e )
				{
					Log.i( TAG, "exception fetching image file to save Picassa image to: " + e );
				}
			}
			
			cursor.close();
		}
		
		return result;
	}

	
	private void handleVideo( int resultCode, Intent data )
	{
		if( resultCode == Activity.RESULT_OK )
		{
			try
            {
	            AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor( data.getData(), "r" );
	            FileInputStream fis = videoAsset.createInputStream();
	            File tmpFile = new File( _destinationFilePath );
	            FileOutputStream fos = new FileOutputStream( tmpFile );
	            
	            // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the
	            // loop.
	            byte[] buf = new byte[1024];
	            int len;
	            while( ( len = fis.read( buf ) ) > 0 )
                    fos.write( buf, 0, len );

	            // clean up
	            fis.close();
	            fos.close();
	            
	            Log.i( "Prime31", "wrote file to: " + _destinationFilePath );
	            // Reports the destination copy, not the recorder's URI.
	            EtceteraPlugin.instance().videoTaken( _destinationFilePath );
            }
            catch( IOException e )
            {
				Log.i( TAG, "error saving video: " + e.getMessage() );
				EtceteraPlugin.instance().videoTaken( null );
            }
		}
		else
		{
			EtceteraPlugin.instance().videoTaken( null );
		}
	}
}
