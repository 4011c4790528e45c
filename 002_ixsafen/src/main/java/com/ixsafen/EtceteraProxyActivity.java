package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Invisible proxy activity: it launches one system picker or capture activity per "type" extra,
 * reports the outcome to EtceteraPlugin and finishes in onActivityResult.
 */
public class EtceteraProxyActivity extends Activity
{
	// constants used to interpret the type of proxy request
	public static final String PROXY_CAMERA = "camera";
	public static final String PROXY_VIDEO = "video";
	public static final String PROXY_ALBUM = "album";
	
	// constants used to interpret the resultCode from particular activities
	private final int RESULT_CAMERA = 111;
	private final int RESULT_ALBUM = 222;
	private final int RESULT_VIDEO = 333;
	
	private static String TAG = "Prime31-Proxy";
	/**
	 * _type and _destinationFilePath are static, so they outlive this instance, while
	 * _currentPhotoPath belongs to each instance.
	 */
	private static String _type;
	private static String _destinationFilePath;
	private String _currentPhotoPath;
	
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// The intent must carry extras with a "type" string. Any value other than the three PROXY_
		// constants launches nothing.
		_type = getIntent().getExtras().getString( "type" );
		Log.i( TAG, "proxy received action: " + _type );
		
		if( _type.equals( PROXY_ALBUM ) )
		{
			// album
			Intent intent = new Intent();
			intent.setType( "image/*" );
			intent.setAction( Intent.ACTION_GET_CONTENT );
			intent.putExtra( "return-data", true );
			startActivityForResult( Intent.createChooser( intent, "Select Picture" ), RESULT_ALBUM );
		}
		else if( _type.equals( PROXY_CAMERA ) )
		{
			// camera
			Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			try
			{
				// everything setup; take the photo
				File f = createImageFile();
				// Kept so handleCamera can report the same path. The camera writes to the file
				// named by EXTRA_OUTPUT instead of returning the image.
				_currentPhotoPath = f.getAbsolutePath();
				takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( f ) );
				startActivityForResult( takePictureIntent, RESULT_CAMERA );
			}	
			catch( IOException e )
			{
				// With no file, nothing is launched, so no result callback follows for this
				// request: the failure is reported and the proxy closes here.
				_currentPhotoPath = null;
				Log.i( TAG, "error creating or taking photo: " + e.getMessage() );
				EtceteraPlugin.instance().cameraPhotoTaken( null );
				finish();
			}
			
		}
		else if( _type.equals( PROXY_VIDEO ) )
		{
			// Destination for the copied video, read later by handleVideo.
			_destinationFilePath = getIntent().getExtras().getString( "path" );
			Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
			startActivityForResult( intent, RESULT_VIDEO );
		}
	}


	/**
	 * create a new file where we will be saving whatever picture we are requesting from the camera or photo album.
	 * the path to the image is handed back to the user.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date( System.currentTimeMillis() ) );
		// createTempFile adds a unique part after this prefix, so calls with the same timestamp
		// still get distinct files.
		String imageFileName = timeStamp + "_";
		// If getAlbumDir returns null, createTempFile falls back to the default temporary-file
		// directory.
		File image = File.createTempFile( imageFileName, ".jpg", getAlbumDir() );
		// Every call overwrites _currentPhotoPath, including the calls made while handling album
		// results.
		_currentPhotoPath = image.getAbsolutePath();

		Log.i( TAG, "using temp image path: " + _currentPhotoPath );
		return image;
	}


	/**
	 * Returns Pictures/photos on external storage, or null when storage is not mounted or the
	 * directory can't be created.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private File getAlbumDir()
	{
		File storageDir = null;
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			storageDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "photos" );
			if( storageDir != null )
			{
				// mkdirs returns false both on failure and when the directory already exists, so
				// exists() tells the two apart.
				if( !storageDir.mkdirs() )
				{
					if( !storageDir.exists() )
					{
						Log.d( TAG, "failed to create directory to save image" );
						return null;
					}
				}
			}
		}
		else
		{
			Log.v( TAG, "External storage is not mounted READ/WRITE." );
		}
		return storageDir;
	}
	
	
	/**
	 * Resolves a content Uri to a file path through the DATA column. It returns null for a null
	 * Uri and the Uri's own path when no cursor comes back.
	 */
	public String getPath( Uri uri )
	{
		if( uri == null )
			return null;
		
		try
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery( uri, projection, null, null, null );
			if( cursor != null )
			{
				int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
				cursor.moveToFirst();
				return cursor.getString( column_index );
			}
			
			return uri.getPath();
		}
		catch( Exception e )
		{
			Log.e( TAG, "failed to retrieve image path from Media database: " + e.getMessage() );
			Log.i( TAG, "trying to get image path using MediaStore database instead..." );
			// Any failure, including a missing DATA column, is retried with a direct
			// ContentResolver query.
			return getPathAttemptTwo( uri );
		}
	}
	
	
	// using a slightly more direct query if the primary method couldn't get the path
	private String getPathAttemptTwo( Uri contentUri )
	{
		if( contentUri == null )
			return null;
		
		String[] proj = { MediaStore.Images.Media.DATA };
		// Unlike managedQuery, this cursor is owned here and closed after reading.
		Cursor cursor = getContentResolver().query( contentUri, proj, null, null, null );
		cursor.moveToFirst();
		String imageFilePath = cursor.getString( 0 );
		cursor.close();
		Log.i( TAG, "image path found using alternate query: " + imageFilePath );
		
		return imageFilePath;
	}
	
	
	/**
	 * Handled requests report their result, success or failure, back to EtceteraPlugin
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		try
		{
			// Any exception from a handler is reported as a null result for the same request.
			// finish() runs in every case, so the proxy never stays on screen.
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
			if( requestCode == RESULT_ALBUM )
				EtceteraPlugin.instance().photoAlbumItemChosen( null );
			else if( requestCode == RESULT_CAMERA )
				EtceteraPlugin.instance().cameraPhotoTaken( null );
			else if( requestCode == RESULT_VIDEO )
				EtceteraPlugin.instance().videoTaken( null );
		}

		finish();
	}
	
	
	private void handleCamera( int resultCode, Intent data )
	{
		Log.i( TAG, "camera completed. going to try to find the image after checking result" );
		if( resultCode == RESULT_OK )
		{
			if( _currentPhotoPath != null )
			{
				Log.i( TAG, "found image. going to insert into the MediaStore" );
				
				// add the photo to the MediaStore
				try
				{
					// insertImage copies the file into the MediaStore. The path reported
					// afterwards is still the original file.
					String insertImageUri = MediaStore.Images.Media.insertImage( getContentResolver(), _currentPhotoPath, null, null );
					Log.i( TAG, "MediaStore insertImage result: " + insertImageUri );
				}
				catch( FileNotFoundException e )
				{
					Log.i( TAG, "camera failed to write image to disk location: " + _currentPhotoPath );
				}
			}
			
			// On RESULT_OK the path is reported even if the MediaStore insert failed. It is null
			// only when no file was created.
			EtceteraPlugin.instance().cameraPhotoTaken( _currentPhotoPath );
		}
		else
		{
			// user cancelled
			EtceteraPlugin.instance().cameraPhotoTaken( null );
		}
		
		// set to null just in case the same activity is called without having any image issues
		_currentPhotoPath = null;
	}
	

	private void handleAlbum( int resultCode, Intent data )
	{
		// SCENARIOS
		//  1) picked photo --> the path may be an url that we fetch
		//  2) picked photo --> stored or cloud-based (Picasa) --> if stored on device we get an on-disk path
		if( resultCode == RESULT_OK )
		{
			// data is read only on RESULT_OK.
			Uri selectedImageUri = data.getData();

			Log.d( TAG, "selectedImageUri = " + selectedImageUri.toString() );

			// attempt to get the path from the Uri. may fail and return null. we do a check a little later to make sure
			// we have something via a scheme
			String selectedImagePath = null;
			try
			{
				selectedImagePath = getPath( selectedImageUri );
				Log.i( TAG, "selectedImagePath: " + selectedImagePath );
			}
			catch( Exception e )
			{
				Log.d( TAG, "failed to get image path. checking to see if this may be a Drive image and attempting to resolve" );

				// check the URI schema; most known ones are http,file,content. if we don't have one of the 
				// "default" ones better check to see if its a Drive image
				if( selectedImageUri.toString().startsWith( "content://com.google.android.apps.docs.storage" ) )
				{
					Log.i( TAG, "Found Drive image. Attempting to load it" );
					if( loadDriveImageFromGallery( selectedImageUri ) )
						return;

				}
			}

			// A path starting with "http" is treated as a remote url, which the plugin fetches
			// into a fresh temp file.
			boolean isHTTP = selectedImagePath != null && selectedImagePath.startsWith( "http" );

			if( selectedImagePath != null )
			{
				// we have a path: either a url or a file on disk
				if( isHTTP )
				{
					Log.i( TAG, "selectedImagePath appears to be a url (" + selectedImagePath + "). This is probably a Samsung bug so we will work around it by just fetching the url." );
					try
					{
						EtceteraPlugin.instance().photoAlbumChoseRemoteImage( selectedImagePath, createImageFile() );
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
				// picassa
				Log.i( TAG, "picasa image" );
				// A null path goes to the Picasa loader. When that loader returns false, null is
				// reported.
				if( !loadPicasaImageFromGallery( selectedImageUri ) )
					EtceteraPlugin.instance().photoAlbumItemChosen( null );
			}

		}
		else
		{
			// user cancelled
			EtceteraPlugin.instance().photoAlbumItemChosen( null );
		}
	}
	
	
	private boolean loadDriveImageFromGallery( Uri selectedImageUri )
	{
		try
		{
			// instantiate the Bitmap via the contentResolver inputStream
			Log.i( TAG, "attempting to load the content schemed image with a content resolver..." );
			InputStream inputStream = getContentResolver().openInputStream( selectedImageUri );
			// Decoding and then re-encoding as JPEG at quality 100 turns any source format into a
			// JPEG file.
			Bitmap b = BitmapFactory.decodeStream( inputStream );

			// convert to JPG
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			b.compress( Bitmap.CompressFormat.JPEG, 100, stream );
			byte[] byteArray = stream.toByteArray();
			Log.i( TAG, "loaded image into Bitmap and converted to JPG. Size: " + String.valueOf( byteArray.length ) );

			// write the image to disk
			Log.i( TAG, "preparing to write to disk" );
			// Any exception in this chain returns false, so handleAlbum continues with its path
			// checks.
			File file = createImageFile();
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) );
			bos.write( byteArray );
			bos.flush();
			bos.close();
			Log.i( TAG, "wrote image to file: " + file.getAbsolutePath() );

			// hand back the path of the written image
			EtceteraPlugin.instance().photoAlbumItemChosen( file.getAbsolutePath() );
			return true;
		}
		catch( Exception e )
		{
			Log.d( TAG, "Failed to get image from Drive: " + e );
			return false;
		}
	}
	
	
	/**
	 * Returns true only when the DISPLAY_NAME column exists and a temp file was created. The
	 * plugin then fetches the image into that file.
	 */
	private boolean loadPicasaImageFromGallery( final Uri uri )
	{
		boolean result = false;
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query( uri, projection, null, null, null );
		if( cursor != null )
		{
			Log.i( TAG, "live Cursor found for Picassa image" );

			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME );
			if( columnIndex != -1 )
			{
				Log.i( TAG, "found our columnIndex: " + columnIndex );
				try
				{
					EtceteraPlugin.instance().photoAlbumChosePicassaImage( uri, createImageFile() );
					result = true;
				}
				catch( IOException e )
				{
					Log.i( TAG, "exception fetching image file to save Picassa image to: " + e );
				}
			}
		}

		cursor.close();
		return result;
	}
	
	
	// copies the recorded video to the requested destination path
	private void handleVideo( int resultCode, Intent data )
	{
		if( resultCode == RESULT_OK )
		{
			try
			{
				// Streams the recorded video from the returned content Uri into
				// _destinationFilePath in 1 KB chunks, replacing any existing file.
				AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor( data.getData(), "r" );
				FileInputStream fis = videoAsset.createInputStream();
				
				File tmpFile = new File( _destinationFilePath );
				FileOutputStream fos = new FileOutputStream( tmpFile );
				
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while( ( len = fis.read( buf ) ) > 0 )
					fos.write( buf, 0, len );
				fis.close();
				fos.close();
				
				Log.i( "Prime31", "wrote file to: " + _destinationFilePath );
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
			// user cancelled
			EtceteraPlugin.instance().videoTaken( null );
		}
	}

}
