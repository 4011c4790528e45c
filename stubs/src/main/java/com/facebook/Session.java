// Stand-in for the Facebook SDK's session: no server is contacted. Opening or asking for new
// permissions starts the login activity for a result; the result given to onActivityResult opens
// the session with a token made from the app id and permissions (the token is cached, so the
// next openActiveSession restores it), or fails it when cancelled; a session opens only once, so
// a closed one must be replaced. Every state change is told to the session's callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String LOGIN_ACTIVITY = "com.facebook.LoginActivity";
	private static final String CACHE = "com.facebook.TokenCache";
	static final List<UiLifecycleHelper> helpers = new ArrayList<UiLifecycleHelper>();
	private static Session active;

	private final Context context;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private List<String> pendingPermissions;
	private boolean pendingIsReauthorization;

	private Session( Context context )
	{
		this.context = context.getApplicationContext();
		applicationId = Utility.getMetadataApplicationId( context );
	}

	public static Session getActiveSession() { return active; }

	public static void setActiveSession( Session session )
	{
		if( active != null )
			for( UiLifecycleHelper helper : helpers )
				active.callbacks.remove( helper.callback );
		active = session;
		if( session != null )
			for( UiLifecycleHelper helper : helpers )
				session.addCallback( helper.callback );
	}

	public static Session openActiveSession( Activity activity, boolean allowLoginUI, StatusCallback callback )
	{
		Session session = new Session( activity );
		SharedPreferences cache = activity.getSharedPreferences( CACHE, Context.MODE_PRIVATE );
		String token = cache.getString( "token", null );
		if( token != null && session.applicationId != null && session.applicationId.equals( cache.getString( "appId", null ) ) )
		{
			session.accessToken = token;
			session.permissions = new ArrayList<String>( Arrays.asList( cache.getString( "permissions", "" ).split( "," ) ) );
			setActiveSession( session );
			session.addCallback( callback );
			session.setState( SessionState.OPENED, null );
			return session;
		}
		if( !allowLoginUI )
			return null;
		setActiveSession( session );
		session.openForRead( new OpenRequest( activity ).setCallback( callback ) );
		return session;
	}

	void addCallback( StatusCallback callback )
	{
		if( callback != null && !callbacks.contains( callback ) )
			callbacks.add( callback );
	}

	private void setState( SessionState state, Exception exception )
	{
		this.state = state;
		for( StatusCallback callback : new ArrayList<StatusCallback>( callbacks ) )
			callback.call( this, state, exception );
	}

	public SessionState getState() { return state; }
	public String getAccessToken() { return accessToken; }
	public List<String> getPermissions() { return Collections.unmodifiableList( permissions ); }
	public String getApplicationId() { return applicationId; }
	public boolean isOpened() { return state.isOpened(); }

	public void openForRead( OpenRequest request ) { open( request, false ); }
	public void openForPublish( OpenRequest request ) { open( request, true ); }

	/**
	 * Only a new session opens: one that is opening, open or closed refuses. A read request may
	 * not ask for a publish permission (publish_..., manage_...).
	 */
	private void open( OpenRequest request, boolean publish )
	{
		if( state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED )
			throw new UnsupportedOperationException( "Cannot open a session in state " + state );
		addCallback( request.callback );
		if( applicationId == null )
		{
			setState( SessionState.CLOSED_LOGIN_FAILED, new FacebookException( "No application id: the manifest lacks " + Utility.APPLICATION_ID_PROPERTY ) );
			return;
		}
		for( String permission : request.permissions )
			if( !publish && ( permission.startsWith( "publish" ) || permission.startsWith( "manage" ) ) )
			{
				// The SDK throws this FacebookException from the open call itself; this stub
				// instead passes it to the callbacks with CLOSED_LOGIN_FAILED.
				setState( SessionState.CLOSED_LOGIN_FAILED, new FacebookException( "Cannot pass a publish or manage permission (" + permission + ") to a request for read authorization" ) );
				return;
			}
		state = SessionState.OPENING;
		startLogin( request.activity, request.permissions, false );
	}

	public void requestNewReadPermissions( NewPermissionsRequest request ) { requestNewPermissions( request ); }
	public void requestNewPublishPermissions( NewPermissionsRequest request ) { requestNewPermissions( request ); }

	private void requestNewPermissions( NewPermissionsRequest request )
	{
		// Unlike open, this stub does not check the permissions asked for here; the SDK throws a
		// FacebookException when new read permissions include a publish or manage permission.
		if( !isOpened() )
			throw new UnsupportedOperationException( "new permissions can only be requested for an open session" );
		startLogin( request.activity, request.permissions, true );
	}

	private void startLogin( Activity activity, List<String> permissions, boolean reauthorization )
	{
		pendingPermissions = permissions;
		pendingIsReauthorization = reauthorization;
		Intent login = new Intent().setClassName( activity, LOGIN_ACTIVITY );
		login.putExtra( "client_id", applicationId );
		login.putExtra( "scope", permissions.toArray( new String[0] ) );
		activity.startActivityForResult( login, DEFAULT_AUTHORIZE_ACTIVITY_CODE );
	}

	public boolean onActivityResult( Activity activity, int requestCode, int resultCode, Intent data )
	{
		if( requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingPermissions == null )
			return false;
		List<String> requested = pendingPermissions;
		pendingPermissions = null;
		if( resultCode != Activity.RESULT_OK )
		{
			String error = data != null && data.getStringExtra( "error" ) != null ? data.getStringExtra( "error" ) : "User canceled log in.";
			FacebookException exception = new FacebookOperationCanceledException( error );
			if( pendingIsReauthorization )
				setState( state, exception );
			else
				setState( SessionState.CLOSED_LOGIN_FAILED, exception );
			return true;
		}
		if( !pendingIsReauthorization )
			permissions.clear();
		for( String permission : requested )
			if( !permissions.contains( permission ) )
				permissions.add( permission );
		accessToken = applicationId + "|" + String.join( ",", permissions );
		context.getSharedPreferences( CACHE, Context.MODE_PRIVATE ).edit().putString( "token", accessToken ).putString( "appId", applicationId )
				.putString( "permissions", String.join( ",", permissions ) ).commit();
		setState( pendingIsReauthorization ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null );
		return true;
	}

	public void closeAndClearTokenInformation()
	{
		context.getSharedPreferences( CACHE, Context.MODE_PRIVATE ).edit().clear().commit();
		accessToken = null;
		permissions.clear();
		setState( SessionState.CLOSED, null );
	}

	public static class Builder
	{
		private final Context context;

		public Builder( Context context ) { this.context = context; }
		public Session build() { return new Session( context ); }
	}

	public static class OpenRequest
	{
		final Activity activity;
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest( Activity activity ) { this.activity = activity; }
		public OpenRequest setPermissions( List<String> permissions ) { this.permissions = permissions; return this; }
		public OpenRequest setCallback( StatusCallback callback ) { this.callback = callback; return this; }
	}

	public static class NewPermissionsRequest
	{
		final Activity activity;
		final List<String> permissions;
		public SessionDefaultAudience defaultAudience = SessionDefaultAudience.FRIENDS;

		public NewPermissionsRequest( Activity activity, List<String> permissions ) { this.activity = activity; this.permissions = permissions; }
		public NewPermissionsRequest setDefaultAudience( SessionDefaultAudience audience ) { defaultAudience = audience; return this; }
	}
}
