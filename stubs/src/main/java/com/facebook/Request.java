// Stand-in for the Facebook SDK's graph and REST requests: no server is contacted. A request of an
// open session answers, on the looper of the thread that started it, with a JSON object made from
// its path (or REST method), HTTP method and parameters; without an open session, or with neither
// a path nor a REST method, it fails.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted( Response response );
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private String restMethod;
	private Callback callback;

	public Request( Session session, String graphPath, Bundle parameters, HttpMethod method )
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		// A null method stays null here, and the request then throws on method.name(), whereas the
		// SDK treats a null method as GET.
		this.method = method;
	}

	public void setCallback( Callback callback ) { this.callback = callback; }
	public void setRestMethod( String restMethod ) { this.restMethod = restMethod; }

	/** The answer comes on the calling thread's looper: a thread without one cannot start a request. */
	public void executeAsync()
	{
		// Returns nothing in this stub; the SDK returns the RequestAsyncTask it starts.
		final Handler handler = new Handler();
		new Thread( new Runnable()
		{
			public void run()
			{
				final Response response = execute();
				handler.post( new Runnable()
				{
					public void run()
					{
						if( callback != null )
							callback.onCompleted( response );
					}
				} );
			}
		} ).start();
	}

	private Response execute()
	{
		if( session == null || !session.isOpened() )
			return new Response( null, new FacebookRequestError( "An open session is required for this request" ) );
		if( ( graphPath == null || graphPath.length() == 0 ) && restMethod == null )
			return new Response( null, new FacebookRequestError( "Unknown path components: neither a graph path nor a REST method" ) );
		try
		{
			JSONObject json = new JSONObject();
			json.put( graphPath != null ? "path" : "rest_method", graphPath != null ? graphPath : restMethod );
			json.put( "method", method.name() );
			JSONObject params = new JSONObject();
			for( String key : parameters.keySet() )
				params.put( key, String.valueOf( parameters.get( key ) ) );
			json.put( "params", params );
			return new Response( new GraphObject( json ), null );
		}
		catch( JSONException e )
		{
			return new Response( null, new FacebookRequestError( e.getMessage() ) );
		}
	}
}
