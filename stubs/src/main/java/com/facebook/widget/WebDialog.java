// Stand-in for the Facebook SDK's web dialog: no page is loaded. The dialog shows one button named
// after its action; pressing it completes the dialog with values made from the action and its
// parameters. Cancelling it, or an action the SDK doesn't know, completes it with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.Arrays;
import java.util.TreeMap;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete( Bundle values, FacebookException error );
	}

	private static final java.util.List<String> ACTIONS = Arrays.asList( "feed", "apprequests", "send", "oauth", "pay" );
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed;

	public WebDialog( Context context, String action, Bundle parameters, int theme, OnCompleteListener listener )
	{
		super( context, theme );
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
		Button button = new Button( context );
		button.setText( action );
		button.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				complete( values(), null );
			}
		} );
		setContentView( button );
		setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			public void onCancel( DialogInterface dialog )
			{
				complete( null, new FacebookOperationCanceledException( "User canceled the dialog" ) );
			}
		} );
	}

	private Bundle values()
	{
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		for( String key : parameters.keySet() )
			sorted.put( key, parameters.get( key ) );
		// The id is a hex hash of the action and the sorted parameters, so the same request always
		// yields the same id; the SDK returns ids assigned by Facebook's servers.
		String id = Integer.toHexString( ( action + sorted ).hashCode() );
		Bundle values = new Bundle();
		values.putString( action.equals( "feed" ) ? "post_id" : action.equals( "apprequests" ) ? "request" : "id", id );
		if( parameters.containsKey( "to" ) )
			values.putString( "to", parameters.getString( "to" ) );
		return values;
	}

	private void complete( Bundle values, FacebookException error )
	{
		if( completed )
			return;
		completed = true;
		if( listener != null )
			listener.onComplete( values, error );
		dismiss();
	}

	@Override
	public void show()
	{
		super.show();
		if( !ACTIONS.contains( action ) )
			complete( null, new FacebookException( "Unknown dialog action: " + action ) );
	}

	private static class BuilderBase
	{
		final Context context;
		final Bundle parameters;
		OnCompleteListener listener;

		BuilderBase( Context context, Session session, Bundle parameters )
		{
			this.context = context;
			this.parameters = new Bundle( parameters );
			// This stub accepts a missing or closed session, while the SDK's builders throw
			// FacebookException when the session is not open.
			if( session != null )
			{
				this.parameters.putString( "app_id", session.getApplicationId() );
				if( session.getAccessToken() != null )
					this.parameters.putString( "access_token", session.getAccessToken() );
			}
		}
	}

	public static class FeedDialogBuilder extends BuilderBase
	{
		public FeedDialogBuilder( Context context, Session session, Bundle parameters ) { super( context, session, parameters ); }
		public FeedDialogBuilder setOnCompleteListener( OnCompleteListener listener ) { this.listener = listener; return this; }
		public WebDialog build() { return new WebDialog( context, "feed", parameters, android.R.style.Theme_Translucent_NoTitleBar, listener ); }
	}

	public static class RequestsDialogBuilder extends BuilderBase
	{
		public RequestsDialogBuilder( Context context, Session session, Bundle parameters ) { super( context, session, parameters ); }
		public RequestsDialogBuilder setOnCompleteListener( OnCompleteListener listener ) { this.listener = listener; return this; }
		public WebDialog build() { return new WebDialog( context, "apprequests", parameters, android.R.style.Theme_Translucent_NoTitleBar, listener ); }
	}
}
