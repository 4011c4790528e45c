package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;

import java.util.Arrays;
import java.util.List;

/**
 * Short-lived activity that starts login or reauthorization so the SDK's activity result returns
 * here. It forwards that result to the active session and then finishes. It expects the extras set
 * by FacebookPlugin.
 */
public class FacebookProxyActivity extends Activity
{
	protected static final String TAG = "Prime31-Proxy";
	public static final String REAUTH_KEY = "isReauthorization";
	public static final String PERMISSIONS_KEY = "permissions";
	public static final String DEFAULT_AUDIENCE_KEY = "audience";
	public static final String REAUTH_IS_PUBLISH_PERMISSIONS_KEY = "isRequestingPublishPermissions";
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
        Log.i( "Prime31", "launching proxy Activity to intercept SSO login" );
		
		// start the proper login process based on initial launch or reauth
		boolean isReauth = getIntent().getExtras().getBoolean( REAUTH_KEY );
		// A missing REAUTH_KEY reads as false, so opening a session is the default. The extras
		// bundle itself must be present.
		if( isReauth )
		{
			if( getIntent().getExtras().getBoolean( REAUTH_IS_PUBLISH_PERMISSIONS_KEY ) )
				reauthorizeWithNewPublishPermissions( getIntent().getExtras() );
			else
				reauthorizeWithNewReadPermissions( getIntent().getExtras() );
		}
		else
		{
			openSession( getIntent().getExtras() );
		}
	}
	

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		// The session must receive the result before finish() closes this activity.
		Log.i( TAG, "proxy onActivityResult intercepted. resultCode: " + resultCode );
		
		// pass the callback to the Session instance to be handled
		Session.getActiveSession().onActivityResult( this, requestCode, resultCode, data );
		
		// we are done!
		finish();
	}
	
	
	/**
	 * Reuses the active session unless it is closed (a closed session cannot be opened again), or
	 * builds and registers one, so onActivityResult finds a non-null active session. Status
	 * changes go to the plugin instance.
	 */
	private void openSession( Bundle bundle )
	{
		Session.OpenRequest openRequest = new Session.OpenRequest( this );
		openRequest.setPermissions( Arrays.asList( ( String[] )getIntent().getExtras().get( PERMISSIONS_KEY ) ) );
		openRequest.setCallback( FacebookPlugin.instance() );
		
		// create a new Session if one is not yet set, or the last one was closed
		Session session = Session.getActiveSession();
		if( session == null || session.getState().isClosed() )
		{
			session = new Session.Builder( this ).build();
			Session.setActiveSession( session );
		}
		if( bundle.getBoolean( REAUTH_IS_PUBLISH_PERMISSIONS_KEY ) )
			session.openForPublish( openRequest );
		else
			session.openForRead( openRequest );
	}
	
	
	private void reauthorizeWithNewReadPermissions( Bundle bundle )
	{
		String[] permissions = ( String[] )getIntent().getExtras().get( PERMISSIONS_KEY );
		List<String> permissionsList = Arrays.asList( permissions );
		
		Session.NewPermissionsRequest req = new Session.NewPermissionsRequest( this, permissionsList );
		Session.getActiveSession().requestNewReadPermissions( req );
	}
	
	
	private void reauthorizeWithNewPublishPermissions( Bundle bundle )
	{
		String defaultAudience = bundle.getString( DEFAULT_AUDIENCE_KEY );

		String[] permissions = ( String[] )getIntent().getExtras().get( PERMISSIONS_KEY );
		List<String> permissionsList = Arrays.asList( permissions );
		
		Session.NewPermissionsRequest req = new Session.NewPermissionsRequest( this, permissionsList );
		// valueOf throws on a null or unknown audience name.
		req.setDefaultAudience( SessionDefaultAudience.valueOf( defaultAudience ) );
		Session.getActiveSession().requestNewPublishPermissions( req );
	}
	
}
