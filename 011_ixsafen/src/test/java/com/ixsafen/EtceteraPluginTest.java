/*
 * Covers the EtceteraPlugin Unity bridge under Robolectric with native graphics, from dialogs and
 * toasts through web views and sharing intents to system bars. It also covers capture through
 * EtceteraProxyActivity, image utilities, movie playback, local notifications, text to speech, a
 * rating prompt, runtime permissions, camera capture into a view and contact loading. Results are
 * read from messages sent to Unity, from started activities and from Robolectric shadows. Device
 * is a content provider the tests register to serve contacts, an image address and a recorded
 * video. Each test starts with a fresh activity as UnityPlayer.currentActivity, cleared messages
 * and the plugin's resume hook called.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class EtceteraPluginTest
{
	EtceteraPlugin plugin = EtceteraPlugin.instance();
	Activity game;

	/**
	 * Static so the Device provider, which Robolectric creates itself, can read what the current
	 * test set: the file openFile serves and the address image queries return.
	 */
	static File recorded;
	static String remoteImage;

	/** The device's contacts (three people, one with an e-mail and a phone number) and its camera's last video. */
	public static class Device extends ContentProvider
	{
		public boolean onCreate() { return true; }
		/**
		 * Rows are chosen by URI path: image queries return the one remote address and contact
		 * queries return three id/name rows. Any other query answers only when its first selection
		 * argument is 2: with an e-mail when the path mentions email, and otherwise a phone
		 * number.
		 */
		public Cursor query( Uri uri, String[] projection, String selection, String[] args, String sort )
		{
			MatrixCursor cursor = new MatrixCursor( projection );
			if( uri.getPath().startsWith( "/external/images" ) )
				cursor.addRow( new Object[] { remoteImage } );
			else if( uri.getPath().startsWith( "/contacts" ) )
				for( String[] row : new String[][] { { "1", "Ann" }, { "2", "Bob" }, { "3", "Cy" } } )
					cursor.addRow( row );
			else if( args[0].equals( "2" ) )
				cursor.addRow( new Object[] { uri.getPath().contains( "email" ) ? "bob@example.com" : "555-0100" } );
			return cursor;
		}
		public String getType( Uri uri ) { return null; }
		public android.os.ParcelFileDescriptor openFile( Uri uri, String mode ) throws java.io.FileNotFoundException
		{
			// Every file request gets the recorded video, whatever the URI.
			return android.os.ParcelFileDescriptor.open( recorded, android.os.ParcelFileDescriptor.MODE_READ_ONLY );
		}
		public Uri insert( Uri uri, ContentValues values ) { return null; }
		public int delete( Uri uri, String s, String[] a ) { return 0; }
		public int update( Uri uri, ContentValues v, String s, String[] a ) { return 0; }
	}

	@Before
	public void setUp()
	{
		game = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = game;
		UnityPlayer.messages.clear();
		EtceteraPlugin.onResume();
	}

	void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/**
	 * Polls up to 300 times, idling the main looper and sleeping 10 ms each round, which gives
	 * background work about 3 seconds. It returns null if the message never arrives.
	 */
	String await( String method ) throws InterruptedException
	{
		for( int i = 0; i < 300 && UnityPlayer.message( method ) == null; i++ )
		{
			idle();
			Thread.sleep( 10 );
		}
		return UnityPlayer.message( method );
	}

	Intent started()
	{
		// Pops the next intent the game activity started, or null, so each call uses one up.
		return shadowOf( game ).getNextStartedActivity();
	}

	File file( String name, int bytes ) throws Exception
	{
		File file = new File( game.getFilesDir(), name );
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			// The file holds the given number of zero bytes, so its length identifies it in later
			// checks.
			out.write( new byte[bytes] );
		}
		return file;
	}

	@Test
	public void toastAlertPromptsAndProgress()
	{
		plugin.showToast( "hi", true );
		assertEquals( "hi", ShadowToast.getTextOfLatestToast() );

		plugin.setAlertDialogTheme( AlertDialog.THEME_HOLO_DARK );
		plugin.showAlert( "T", "M", "OK", "No" );
		// Button handling is posted, so the test idles before checking that the negative button's
		// title came back.
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		idle();
		assertEquals( "No", UnityPlayer.message( "alertButtonClicked" ) );
		plugin.showAlert( "T", "M", "OK", "No" );
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals( "", UnityPlayer.message( "alertCancelled" ) );

		plugin.showAlertPrompt( "T", "M", "hint", "text", "OK", "" );
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)shadowOf( prompt ).getView() ).setText( "typed" );
		prompt.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		idle();
		assertEquals( "typed", UnityPlayer.message( "promptFinishedWithText" ) );
		// An empty cancel title leaves the prompt with no visible negative button.
		assertFalse( prompt.getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() == View.VISIBLE );
		plugin.showAlertPrompt( "T", "M", "hint", "text", "OK", "Cancel" );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		idle();
		assertEquals( "", UnityPlayer.message( "promptCancelled" ) );

		plugin.showAlertPromptWithTwoFields( "T", "M", "h1", "a", "h2", "b", "OK", "Cancel" );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		idle();
		// The two texts are joined with three bars; untouched fields return their initial texts a
		// and b.
		assertEquals( "a|||b", UnityPlayer.message( "promptFinishedWithText" ) );
		plugin.showAlertPromptWithTwoFields( "T", "M", "h1", "a", "h2", "b", "OK", "Cancel" );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		idle();
		assertEquals( "", UnityPlayer.message( "twoFieldPromptCancelled" ) );

		plugin.showProgressDialog( "Wait", "Loading" );
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue( progress instanceof ProgressDialog && progress.isShowing() );
		plugin.hideProgressDialog();
		assertFalse( progress.isShowing() );
	}

	@Test
	public void fullScreenWebPages()
	{
		plugin.showWebView( "http://example.com/" );
		// showWebView only starts an intent, so the test builds WebViewActivity from it to inspect
		// the page.
		WebViewActivity page = Robolectric.buildActivity( WebViewActivity.class, started() ).setup().get();
		WebView web = (WebView)( (ViewGroup)page.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( "http://example.com/", shadowOf( web ).getLastLoadedUrl() );
		assertTrue( web.getSettings().getJavaScriptEnabled() );
		page.onBackPressed();
		assertTrue( page.isFinishing() );

		plugin.showCustomWebView( "http://example.com/", true, true );
		page = Robolectric.buildActivity( WebViewActivity.class, started() ).setup().get();
		page.onBackPressed();
		// Unlike the plain page, this custom one with both flags true does not finish on back.
		assertFalse( page.isFinishing() );
	}

	@Test
	@Config( qualifiers = "ldpi" )
	public void inlineWebViewWithItsJavaScriptBridge() throws Exception
	{
		assertNull( plugin.inlineWebViewGetUrl() );
		plugin.inlineWebViewShow( "http://example.com/a", 10, 20, 100, 50 );
		ViewGroup content = game.findViewById( android.R.id.content );
		// The inline web view sits inside a wrapper added as the newest child of the content view.
		WebView web = (WebView)( (ViewGroup)content.getChildAt( content.getChildCount() - 1 ) ).getChildAt( 0 );
		assertEquals( "http://example.com/a", plugin.inlineWebViewGetUrl() );
		Object bridge = shadowOf( web ).getJavascriptInterface( "UnityBridge" );
		bridge.getClass().getMethod( "sendMessage", String.class ).invoke( bridge, "from js" );
		assertEquals( "from js", UnityPlayer.message( "inlineWebViewJSCallback" ) );
		shadowOf( web ).getWebViewClient().onPageFinished( web, "http://example.com/a" );
		assertEquals( "http://example.com/a", UnityPlayer.message( "webViewDidLoadURL" ) );
		plugin.inlineWebViewSetUrl( "http://example.com/b" );
		assertEquals( "http://example.com/b", plugin.inlineWebViewGetUrl() );
		// in dp, at density 0.75
		assertEquals( 75, web.getLayoutParams().width );
		// Sizes are scaled by 0.75 and truncated: width 30 gives 22 (22.5), and top 2 gives a
		// margin of 1 (1.5).
		plugin.inlineWebViewSetFrame( 1, 2, 30, 40 );
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams)web.getLayoutParams();
		assertEquals( 1, frame.topMargin );
		assertEquals( 22, frame.width );
		plugin.inlineWebViewClose();
		// Closing detaches the web view, and the URL reads null again.
		assertNull( web.getParent() );
		assertNull( plugin.inlineWebViewGetUrl() );
	}

	@Test
	public void emailSmsAndShare() throws Exception
	{
		File attachment = file( "a.txt", 3 );
		plugin.showEmailComposer( "me@example.com", "Hi", "Body", false, attachment.getPath() );
		// The composer is wrapped in a chooser, so the e-mail intent is read from EXTRA_INTENT;
		// the attachment travels as a file URI.
		Intent mail = started().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "me@example.com", mail.getStringArrayExtra( Intent.EXTRA_EMAIL )[0] );
		assertEquals( "Hi", mail.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertEquals( Uri.fromFile( attachment ), mail.getParcelableExtra( Intent.EXTRA_STREAM ) );

		// Without the telephony feature the SMS composer reports itself unavailable and starts
		// nothing.
		assertFalse( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "smsto:5551234567", "text" );
		assertNull( started() );
		shadowOf( game.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		plugin.showSMSComposer( "smsto:5551234567", "text" );
		Intent sms = started();
		assertEquals( Intent.ACTION_SENDTO, sms.getAction() );
		assertEquals( "smsto:5551234567", sms.getDataString() );
		assertEquals( "text", sms.getStringExtra( Intent.EXTRA_TEXT ) );
		// An empty address falls back to a plain-text intent.
		plugin.showSMSComposer( "", "text" );
		assertEquals( "text/plain", started().getType() );
		// With activity checking on and an activity registered for the SMS view type, the composer
		// starts that intent instead. It passes the address without the smsto: prefix and the text
		// as sms_body.
		shadowOf( game.getApplication() ).checkActivities( true );
		android.content.IntentFilter smsApp = new android.content.IntentFilter( Intent.ACTION_VIEW );
		smsApp.addDataType( "vnd.android-dir/mms-sms" );
		smsApp.addCategory( Intent.CATEGORY_DEFAULT );
		android.content.ComponentName smsActivity = new android.content.ComponentName( game.getPackageName(), "Sms" );
		shadowOf( game.getPackageManager() ).addActivityIfNotPresent( smsActivity );
		shadowOf( game.getPackageManager() ).addIntentFilterForActivity( smsActivity, smsApp );
		plugin.showSMSComposer( "smsto:5551234567", "text" );
		Intent fallback = started();
		assertEquals( "5551234567", fallback.getStringExtra( "address" ) );
		assertEquals( "text", fallback.getStringExtra( "sms_body" ) );
		// Turned off again so later intents that match no registered activity can still start.
		shadowOf( game.getApplication() ).checkActivities( false );

		// A path that is not a file shares nothing.
		plugin.shareImageWithNativeShareIntent( "/no/such.png", "Share" );
		assertNull( started() );
		plugin.shareImageWithNativeShareIntent( attachment.getPath(), "Share" );
		assertEquals( "image/*", ( (Intent)started().getParcelableExtra( Intent.EXTRA_INTENT ) ).getType() );
		// A null last argument still gives a plain-text share inside a chooser.
		plugin.shareWithNativeShareIntent( "look", "subject", "Share", null );
		Intent share = started().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "look", share.getStringExtra( Intent.EXTRA_TEXT ) );
		assertEquals( "text/plain", share.getType() );
	}

	@Test
	public void systemBars()
	{
		View decor = game.getWindow().getDecorView();
		plugin.setSystemUiVisibilityToLowProfile( true );
		// Low profile sets exactly that flag; immersive mode 1 adds the sticky flag and 0 removes
		// it again.
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() );
		plugin.enableImmersiveMode( 1 );
		assertTrue( ( decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ) != 0 );
		plugin.enableImmersiveMode( 0 );
		assertEquals( 0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		// The density is truncated to an int, so 1.5 would give 1.
		assertEquals( (int)game.getResources().getDisplayMetrics().density, plugin.getScreenDensity() );
	}

	/**
	 * Takes the next started intent, checks that its type extra names the request, and creates the
	 * proxy activity from it without resuming it.
	 */
	ActivityController<EtceteraProxyActivity> proxy( String type )
	{
		Intent intent = started();
		assertEquals( type, intent.getStringExtra( "type" ) );
		return Robolectric.buildActivity( EtceteraProxyActivity.class, intent ).create();
	}

	@Test
	public void photoFromTheCamera() throws Exception
	{
		com.unity3d.player.MediaStoreProvider media = com.unity3d.player.MediaStoreProvider.install();
		plugin.promptToTakePhoto( "photo.jpg" );
		EtceteraProxyActivity proxy = proxy( "camera" ).get();
		Intent capture = shadowOf( proxy ).getNextStartedActivityForResult().intent;
		assertFalse( media.files.get( 0 ).getName().startsWith( "19700101" ) );
		// The camera app's part is played by writing three bytes to the output URI from the
		// capture intent. On RESULT_OK the plugin copies them to photo.jpg in the cache dir and
		// finishes the proxy.
		try( java.io.OutputStream out = game.getContentResolver().openOutputStream( (Uri)capture.getParcelableExtra( MediaStore.EXTRA_OUTPUT ) ) )
		{
			out.write( new byte[] { 1, 2, 3 } );
		}
		shadowOf( proxy ).receiveResult( capture, Activity.RESULT_OK, null );
		String path = UnityPlayer.message( "photoChooserSucceeded" );
		assertEquals( new File( game.getCacheDir(), "photo.jpg" ).getPath(), path );
		assertEquals( 3, new File( path ).length() );
		assertTrue( proxy.isFinishing() );

		plugin.promptToTakePhoto( "photo.jpg" );
		proxy = proxy( "camera" ).get();
		// A cancelled capture sends photoChooserCancelled with an empty value.
		shadowOf( proxy ).receiveResult( shadowOf( proxy ).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null );
		assertEquals( "", UnityPlayer.message( "photoChooserCancelled" ) );
	}

	@Test
	public void pictureFromTheAlbum() throws Exception
	{
		File picked = file( "picked.jpg", 5 );
		plugin.promptForPictureFromAlbum( "album.jpg" );
		EtceteraProxyActivity proxy = proxy( "album" ).get();
		Intent chooser = shadowOf( proxy ).getNextStartedActivityForResult().intent;
		// A picked file URI is copied under the requested name into the cache dir.
		shadowOf( proxy ).receiveResult( chooser, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picked ) ) );
		assertEquals( new File( game.getCacheDir(), "album.jpg" ).getPath(), UnityPlayer.message( "albumChooserSucceeded" ) );

		// a picture the gallery only has online
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create( new java.net.InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Serves nine zero bytes, so the copy's length shows the image was fetched from the
		// server.
		server.createContext( "/x.jpg", exchange ->
		{
			exchange.sendResponseHeaders( 200, 9 );
			exchange.getResponseBody().write( new byte[9] );
			exchange.close();
		} );
		server.start();
		remoteImage = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.jpg";
		// Registering Device under the media authority makes the picked content URI resolve to the
		// server address.
		Robolectric.setupContentProvider( Device.class, "media" );
		// Cleared first so await only sees this pick's message, which arrives asynchronously.
		UnityPlayer.messages.clear();
		plugin.promptForPictureFromAlbum( "remote.jpg" );
		proxy = proxy( "album" ).get();
		shadowOf( proxy ).receiveResult( shadowOf( proxy ).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://media/external/images/media/2" ) ) );
		assertEquals( 9, new File( await( "albumChooserSucceeded" ) ).length() );
		server.stop( 0 );

		plugin.promptForPictureFromAlbum( "album.jpg" );
		proxy = proxy( "album" ).get();
		// A file URI that cannot be read ends as albumChooserCancelled.
		shadowOf( proxy ).receiveResult( shadowOf( proxy ).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData( Uri.parse( "file:///no/such.jpg" ) ) );
		assertEquals( "", UnityPlayer.message( "albumChooserCancelled" ) );
	}

	@Test
	public void videoRecording() throws Exception
	{
		recorded = file( "rec.mp4", 7 );
		Robolectric.setupContentProvider( Device.class, "media" );
		plugin.promptToTakeVideo( "clip" );
		EtceteraProxyActivity proxy = proxy( "video" ).get();
		Intent capture = shadowOf( proxy ).getNextStartedActivityForResult().intent;
		// The result URI is read through Device.openFile, which serves the seven-byte recording.
		assertEquals( MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction() );
		shadowOf( proxy ).receiveResult( capture, Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://media/external/video/media/1" ) ) );
		String path = UnityPlayer.message( "videoRecordingSucceeded" );
		// A name without an extension gets .3gp appended.
		assertEquals( new File( game.getCacheDir(), "clip.3gp" ).getPath(), path );
		assertEquals( 7, new File( path ).length() );
		plugin.promptToTakeVideo( "clip.mp4" );
		proxy = proxy( "video" ).get();
		shadowOf( proxy ).receiveResult( shadowOf( proxy ).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null );
		assertEquals( "", UnityPlayer.message( "videoRecordingCancelled" ) );
	}

	@Test
	public void imageUtilities() throws Exception
	{
		// A path that cannot be decoded reports its size as 0,0.
		assertEquals( "0,0", plugin.getImageSizeAtPath( "/no/such.png" ) );
		File image = new File( game.getFilesDir(), "img.png" );
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage( 40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB );
		javax.imageio.ImageIO.write( picture, "png", image );
		assertEquals( "40,20", plugin.getImageSizeAtPath( image.getPath() ) );
		assertTrue( plugin.saveImageToGallery( image.getPath(), "title" ) );
		// Resizing rewrites the file, so its reported size becomes the new width and height.
		assertTrue( plugin.resizeImageAtPath( image.getPath(), 10, 8 ) );
		assertEquals( "10,8", plugin.getImageSizeAtPath( image.getPath() ) );
		assertFalse( plugin.resizeImageAtPath( "/no/such.png", 10, 8 ) );
		// a file that is no image is left as it is
		File text = new File( game.getFilesDir(), "notes.png" );
		java.nio.file.Files.write( text.toPath(), "notes".getBytes() );
		// A file that is not an image is refused and left as it was, still 5 bytes long.
		assertFalse( plugin.resizeImageAtPath( text.getPath(), 10, 8 ) );
		assertEquals( 5, text.length() );
		assertFalse( plugin.saveImageToGallery( "/no/such.png", "title" ) );
		// Scaling a path that does not exist must not create it.
		plugin.scaleImageAtPath( "/no/such.png", 2 );
		assertFalse( new File( "/no/such.png" ).exists() );
	}

	@Test
	public void playsAMovieFullScreen() throws Exception
	{
		plugin.playMovie( "http://example.com/movie.mp4", 0xFF000000, false, 1, true );
		Intent intent = started();
		assertEquals( P31VideoPlayerActivity.class.getName(), intent.getComponent().getClassName() );
		// ShadowMediaPlayer only prepares sources it has media info for, here 1000 ms long.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "http://example.com/movie.mp4" ), new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
		ActivityController<P31VideoPlayerActivity> controller = Robolectric.buildActivity( P31VideoPlayerActivity.class, intent ).setup();
		P31VideoPlayerActivity player = controller.get();
		FrameLayout layout = (FrameLayout)( (ViewGroup)player.findViewById( android.R.id.content ) ).getChildAt( 0 );
		SurfaceView surface = (SurfaceView)layout.getChildAt( 0 );
		// The surface callbacks are fired by hand, since Robolectric never creates a real surface;
		// this is when the player is made.
		for( android.view.SurfaceHolder.Callback callback : shadowOf( surface ).getFakeSurfaceHolder().getCallbacks() )
			callback.surfaceCreated( surface.getHolder() );
		assertFalse( player.isFinishing() );

		// the surface is made again: the player it replaces is released; a later pause that keeps
		// the surface builds it again on resume
		java.lang.reflect.Field field = P31VideoPlayerActivity.class.getDeclaredField( "_mediaPlayer" );
		field.setAccessible( true );
		android.media.MediaPlayer first = (android.media.MediaPlayer)field.get( player );
		player.surfaceDestroyed( surface.getHolder() );
		player.surfaceCreated( surface.getHolder() );
		// The player built for the old surface must be released (state END) once a new surface
		// arrives.
		assertEquals( ShadowMediaPlayer.State.END, shadowOf( first ).getState() );
		// A playback position is set so the pause has progress to keep; after resume a player must
		// exist again.
		shadowOf( (android.media.MediaPlayer)field.get( player ) ).setCurrentPosition( 400 );
		controller.pause().resume();
		assertNotNull( field.get( player ) );
		// A touch down is expected to finish the player activity.
		player.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
		assertTrue( player.isFinishing() );
	}

	/**
	 * Builds the notification JSON with a 60 s delay, the given request code and the id of a
	 * notification it replaces. The colour goes in as its signed int value.
	 */
	String notification( int requestCode, int cancels )
	{
		return "{\"secondsFromNow\":60,\"requestCode\":" + requestCode + ",\"title\":\"Title\",\"subtitle\":\"Sub\",\"tickerText\":\"Tick\",\"extraData\":\"payload\","
				+ "\"isGroupSummary\":true,\"groupKey\":\"g\",\"smallIcon\":\"\",\"largeIcon\":\"\",\"color\":" + 0xFF112233 + ",\"cancelsNotificationId\":" + cancels
				+ ",\"useExactTiming\":false,\"soundUri\":\"content://sounds/1\",\"vibrate\":true,\"sound\":false}";
	}

	@Test
	public void localNotifications() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf( (AlarmManager)game.getSystemService( Context.ALARM_SERVICE ) );
		NotificationManager notifications = (NotificationManager)game.getSystemService( Context.NOTIFICATION_SERVICE );
		// JSON without the needed fields is refused with -1; a complete one returns its request
		// code.
		assertEquals( -1, plugin.scheduleNotification( "{\"title\":\"incomplete\"}" ) );
		assertEquals( 5, plugin.scheduleNotification( notification( 5, 9 ) ) );
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is 60 s ahead; comparing with 59000 ms allows for time passing between
		// scheduling and the check.
		assertTrue( alarm.triggerAtTime >= System.currentTimeMillis() + 59000 );
		Intent fired = shadowOf( alarm.operation ).getSavedIntent();

		// While the game is paused, the receiver posts a notification instead of messaging the
		// game.
		EtceteraPlugin.onPause();
		new AlarmManagerReceiver().onReceive( game, fired );
		Notification notification = shadowOf( notifications ).getNotification( 5 );
		assertEquals( "Title", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "g", notification.getGroup() );
		assertTrue( ( notification.flags & Notification.FLAG_GROUP_SUMMARY ) != 0 );
		assertEquals( 0xFF112233, notification.color );
		assertEquals( Uri.parse( "content://sounds/1" ), notification.sound );
		Intent opens = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( Activity.class.getName(), opens.getComponent().getClassName() );
		// Launching the game from the notification's intent and resuming lets
		// checkForNotifications deliver its extra data.
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class, opens ).setup().get();
		EtceteraPlugin.onResume();
		plugin.checkForNotifications();
		assertEquals( "payload", UnityPlayer.message( "notificationReceived" ) );
		UnityPlayer.messages.clear();
		// While the game is resumed, a firing alarm sends its extra data to Unity directly.
		new AlarmManagerReceiver().onReceive( game, fired );
		assertEquals( "payload", UnityPlayer.message( "notificationReceived" ) );

		// a later notification that replaces notification 5
		EtceteraPlugin.onPause();
		plugin.scheduleNotification( notification( 6, 5 ) );
		new AlarmManagerReceiver().onReceive( game, shadowOf( alarms.getNextScheduledAlarm().operation ).getSavedIntent() );
		// cancelsNotificationId 5 removes notification 5 when notification 6 is posted.
		assertNull( shadowOf( notifications ).getNotification( 5 ) );
		plugin.cancelNotification( 6 );
		assertEquals( 0, shadowOf( notifications ).size() );
		// cancelAllNotifications removes every scheduled alarm, including the one with request
		// code 0.
		plugin.scheduleNotification( notification( 0, 0 ) );
		plugin.scheduleNotification( notification( 7, 0 ) );
		plugin.cancelAllNotifications();
		assertEquals( 0, alarms.getScheduledAlarms().size() );
	}

	@Test
	public void textToSpeech()
	{
		plugin.initTTS();
		ShadowTextToSpeech tts = shadowOf( ShadowTextToSpeech.getLastTextToSpeechInstance() );
		// The init listener is fired by hand, and success is reported as 1.
		tts.getOnInitListener().onInit( TextToSpeech.SUCCESS );
		assertEquals( "1", UnityPlayer.message( "ttsInitialized" ) );
		plugin.setPitch( 1.5f );
		plugin.setSpeechRate( 0.5f );
		plugin.speak( "hello", TextToSpeech.QUEUE_FLUSH );
		assertEquals( "hello", tts.getLastSpokenText() );
		// Each finished utterance id is sent back; the first one spoken is 0.
		tts.getUtteranceProgressListener().onDone( "0" );
		assertEquals( "0", UnityPlayer.message( "ttsUtteranceCompleted" ) );
		plugin.teardownTTS();
		assertTrue( tts.isShutdown() );
	}

	List<View> reviewButtons()
	{
		// The rating dialog's buttons are children 2 to 4 of its layout, in the order rate, later,
		// never.
		LinearLayout buttons = (LinearLayout)( (ViewGroup)ShadowDialog.getLatestDialog().findViewById( android.R.id.content ) ).getChildAt( 0 );
		return java.util.Arrays.asList( buttons.getChildAt( 2 ), buttons.getChildAt( 3 ), buttons.getChildAt( 4 ) );
	}

	@Test
	public void asksForAReviewAfterEnoughLaunches()
	{
		plugin.resetAskForReview();
		Dialog before = ShadowDialog.getLatestDialog();
		// With the same arguments, the first call shows no dialog and returns false, and the
		// second shows it.
		assertFalse( plugin.askForReview( 2, 0, 0, "Rate", "Please" ) );
		assertSame( before, ShadowDialog.getLatestDialog() );
		plugin.askForReviewSetButtonTitles( "Later", "Never", "Rate now" );
		assertTrue( plugin.askForReview( 2, 0, 0, "Rate", "Please" ) );
		assertEquals( "Rate now", ( (Button)reviewButtons().get( 0 ) ).getText() );
		reviewButtons().get( 1 ).performClick();
		assertEquals( "", UnityPlayer.message( "askForReviewRemindMeLater" ) );
		plugin.askForReviewNow( "Rate", "Please" );
		reviewButtons().get( 0 ).performClick();
		// Choosing to rate opens the store page for this package.
		assertEquals( "", UnityPlayer.message( "askForReviewWillOpenMarket" ) );
		assertEquals( "market://details?id=" + game.getPackageName(), started().getDataString() );
		before = ShadowDialog.getLatestDialog();
		// After choosing to rate, the prompt is not shown again until it is reset.
		plugin.askForReviewNow( "Rate", "Please" );
		assertSame( before, ShadowDialog.getLatestDialog() );
		plugin.resetAskForReview();
		plugin.askForReviewNow( "Rate", "Please" );
		reviewButtons().get( 2 ).performClick();
		assertEquals( "", UnityPlayer.message( "askForReviewDontAskAgain" ) );
	}

	@Test
	public void runtimePermissions()
	{
		// Permission checks follow what the Robolectric application has been granted.
		assertFalse( plugin.checkSelfPermission( android.Manifest.permission.CAMERA ) );
		shadowOf( game.getApplication() ).grantPermissions( android.Manifest.permission.CAMERA );
		assertTrue( plugin.checkSelfPermission( android.Manifest.permission.CAMERA ) );
		assertFalse( plugin.shouldShowRequestPermissionRationale( android.Manifest.permission.RECORD_AUDIO ) );
		plugin.requestPermissions( new String[] { android.Manifest.permission.RECORD_AUDIO }, 7 );
		assertEquals( 7, shadowOf( game ).getLastRequestedPermission().requestCode );
		// The result is forwarded as JSON with each grant turned into a boolean.
		EtceteraPlugin.onRequestPermissionsResult( 7, new String[] { android.Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED } );
		assertEquals( "{\"requestCode\":7,\"permissions\":[\"android.permission.RECORD_AUDIO\"],\"grantResults\":[false]}", UnityPlayer.message( "onRequestPermissionsResult" ) );
	}

	@Test
	public void cameraCaptureIntoAViewOverTheGame()
	{
		// Stopping with no capture running sends nothing.
		plugin.stopCameraCapture();
		assertNull( UnityPlayer.message( "videoRecordingCancelled" ) );
		android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
		front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Only a front-facing camera is registered, so the back-facing start below finds no
		// camera.
		org.robolectric.shadows.ShadowCamera.addCameraInfo( 0, front );
		plugin.startCameraCapture( true, 10, 20, 320, 240 );
		android.view.TextureView view = CameraHelper.previewTextureView;
		assertEquals( 20, ( (RelativeLayout.LayoutParams)view.getLayoutParams() ).topMargin );
		// Recording starts only once the preview's surface texture is available, which the test
		// fires itself.
		plugin.onSurfaceTextureAvailable( new android.graphics.SurfaceTexture( 0 ), 320, 240 );
		assertTrue( CameraHelper.videoFrameWidth > 0 );
		plugin.cameraCaptureDidStart();
		plugin.cameraCaptureSetFrame( 0, 0, 160, 120 );
		assertEquals( 160, view.getLayoutParams().width );
		plugin.stopCameraCapture();
		String path = UnityPlayer.message( "videoRecordingSucceeded" );
		assertTrue( path.startsWith( game.getCacheDir().getPath() ) && path.endsWith( ".mp4" ) );
		assertNull( view.getParent() );

		// With no back-facing camera the start fails, and stop reports a cancellation.
		plugin.startCameraCapture( false, 0, 0, 320, 240 );
		plugin.onSurfaceTextureAvailable( new android.graphics.SurfaceTexture( 0 ), 320, 240 );
		plugin.stopCameraCapture();
		assertEquals( "", UnityPlayer.message( "videoRecordingCancelled" ) );
		plugin.startCameraCapture( true, 0, 0, 320, 240 );
		plugin.onSurfaceTextureAvailable( new android.graphics.SurfaceTexture( 0 ), 320, 240 );
		// Pausing releases the recorder, so the later stop also reports a cancellation.
		EtceteraPlugin.onPause();
		UnityPlayer.messages.clear();
		plugin.stopCameraCapture();
		assertEquals( "", UnityPlayer.message( "videoRecordingCancelled" ) );
	}

	@Test
	public void loadsContacts() throws Exception
	{
		Robolectric.setupContentProvider( Device.class, "com.android.contacts" );
		// loadContacts(1, 5) skips the first contact and returns the other two, with an e-mail and
		// a phone number only for id 2; loadContacts(0, 1) returns one.
		plugin.loadContacts( 1, 5 );
		JSONArray contacts = new JSONArray( await( "contactsLoaded" ) );
		assertEquals( 2, contacts.length() );
		assertEquals( "Bob", contacts.getJSONObject( 0 ).getString( "name" ) );
		assertEquals( "bob@example.com", contacts.getJSONObject( 0 ).getJSONArray( "emails" ).getString( 0 ) );
		assertEquals( "555-0100", contacts.getJSONObject( 0 ).getJSONArray( "phoneNumbers" ).getString( 0 ) );
		assertEquals( 0, contacts.getJSONObject( 1 ).getJSONArray( "emails" ).length() );
		UnityPlayer.messages.clear();
		plugin.loadContacts( 0, 1 );
		assertEquals( 1, new JSONArray( await( "contactsLoaded" ) ).length() );
	}
}
