// Stand-in for Twitter's API server, which can't be had here: an HTTPS server on this machine
// (127.0.0.1:443) that answers what the plugin and scribe send to https://api.twitter.com. A run
// points api.twitter.com at it by settings: -Djdk.net.hosts.file naming 127.0.0.1, and
// -Djavax.net.ssl.trustStore with the server's certificate (the same PKCS12 file holds its key).
//   POST /oauth/request_token   a request token made from the consumer key
//   POST /oauth/access_token    an access token made from the request token and verifier
//   GET  /1.1/account/verify_credentials.json   a user whose handle comes from the token
//   POST /1.1/statuses/update_with_media.json   a tweet of the form-data parts media[] and status
//   any other /1.1/...          a JSON object made from the method, path and parameters
// A /1.1 call without an access token answers 401; any other path 404.
// A run starts it through UnityHost's -Dhost.start setting, inside Robolectric like the game.
package com.twitter.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ApiServer
{
	private static HttpsServer server;

	public static synchronized void start() throws Exception
	{
		if( server != null )
			return;
		char[] password = System.getProperty( "javax.net.ssl.trustStorePassword", "changeit" ).toCharArray();
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try( InputStream in = new FileInputStream( System.getProperty( "javax.net.ssl.trustStore" ) ) )
		{
			keys.load( in, password );
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, password );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( keyManagers.getKeyManagers(), null, null );
		server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 443 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		server.createContext( "/", ApiServer::handle );
		server.start();
	}

	public static synchronized void stop()
	{
		if( server != null )
			server.stop( 0 );
		server = null;
	}

	/** The OAuth parameters of the Authorization header, decoded. */
	static Map<String, String> oauth( HttpExchange exchange )
	{
		Map<String, String> params = new TreeMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst( "Authorization" );
		if( header == null )
			return params;
		Matcher m = Pattern.compile( "(\\w+)=\"([^\"]*)\"" ).matcher( header );
		while( m.find() )
			params.put( m.group( 1 ), URLDecoder.decode( m.group( 2 ), StandardCharsets.UTF_8 ) );
		return params;
	}

	static Map<String, String> query( String query )
	{
		Map<String, String> params = new TreeMap<String, String>();
		if( query != null && query.length() > 0 )
			for( String pair : query.split( "&" ) )
			{
				String[] kv = pair.split( "=", 2 );
				params.put( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ), kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
			}
		return params;
	}

	static String id( String from )
	{
		return Integer.toHexString( from.hashCode() );
	}

	static void handle( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> oauth = oauth( exchange );
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo( body );
		int status = 200;
		String answer;
		try
		{
			// The request token is made from the consumer key and nonce alone, and no OAuth
			// signature is checked, unlike Twitter, which rejects a request whose signature
			// doesn't verify.
			if( path.equals( "/oauth/request_token" ) && oauth.containsKey( "oauth_consumer_key" ) )
			{
				String token = "rt" + id( oauth.get( "oauth_consumer_key" ) + oauth.get( "oauth_nonce" ) );
				answer = "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true";
			}
			else if( path.equals( "/oauth/access_token" ) && oauth.containsKey( "oauth_token" ) && oauth.containsKey( "oauth_verifier" ) )
			{
				// The verifier is taken as the user's handle and is never matched against the
				// request token, as Twitter would match it; the handle rides in the access token
				// after its '-', which verify_credentials reads back.
				String user = oauth.get( "oauth_verifier" );
				String token = id( oauth.get( "oauth_token" ) ) + "-" + user;
				answer = "oauth_token=" + token + "&oauth_token_secret=s" + token + "&screen_name=" + user;
			}
			else if( path.startsWith( "/1.1/" ) && !oauth.containsKey( "oauth_token" ) )
			{
				status = 401;
				answer = "{\"errors\":[{\"message\":\"Could not authenticate you\"}]}";
			}
			else if( path.equals( "/1.1/account/verify_credentials.json" ) )
			{
				// Any access token gets a user here, even one this server never issued; Twitter
				// answers 401 to a token it cannot verify.
				String token = oauth.get( "oauth_token" );
				String user = token.substring( token.indexOf( '-' ) + 1 );
				// the display name is the handle capitalised, as a person writes it
				answer = new JSONObject().put( "name", user.substring( 0, 1 ).toUpperCase() + user.substring( 1 ) ).put( "screen_name", user ).toString();
			}
			else if( path.equals( "/1.1/statuses/update_with_media.json" ) )
			{
				String multipart = body.toString( StandardCharsets.ISO_8859_1 );
				Matcher tweet = Pattern.compile( "name=\"status\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL ).matcher( multipart );
				if( !tweet.find() || !multipart.contains( "form-data; name=\"media[]\"" ) )
					throw new IllegalArgumentException( "a status and media are required" );
				String text = new String( tweet.group( 1 ).getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 );
				// Twitter answers with a whole tweet object; this one holds only an id hashed from
				// the body, the status text and the body's size in bytes.
				answer = new JSONObject().put( "id_str", id( multipart ) ).put( "text", text ).put( "bytes", body.size() ).toString();
			}
			else if( path.startsWith( "/1.1/" ) )
			{
				Map<String, String> params = query( exchange.getRequestURI().getRawQuery() );
				params.putAll( query( body.toString( StandardCharsets.UTF_8 ) ) );
				answer = new JSONObject().put( "method", method ).put( "path", path ).put( "params", new JSONObject( params ) ).toString();
			}
			else
			{
				status = 404;
				answer = "{\"errors\":[{\"message\":\"Sorry, that page does not exist\"}]}";
			}
		}
		catch( Exception e )
		{
			status = 400;
			answer = "{\"errors\":[{\"message\":\"" + e.getMessage() + "\"}]}";
		}
		byte[] bytes = answer.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, bytes.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}
}
