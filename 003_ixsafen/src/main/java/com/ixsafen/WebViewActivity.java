/*
 * Full-screen browser activity driven by its launch intent's extras. Its WebView comes from
 * createWebView, which other code can also call to get the same JavaScript-enabled setup.
 */
package com.ixsafen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" extra full screen. "disableTitle" hides the title bar, and
 * "disableBackButton" makes the back button do nothing; otherwise back goes back in the page's
 * history, then closes.
 */
public class WebViewActivity extends Activity
{
	private WebView _webView;
	private boolean _disableBackButton;


	/**
	 * A WebView with JavaScript on.
	 */
	public static WebView createWebView( Activity activity )
	{
		WebView webView = new WebView( activity );
		webView.getSettings().setJavaScriptEnabled( true );
		return webView;
	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Bundle extras = getIntent().getExtras();
		// requestWindowFeature only takes effect before content is added, so it must stay ahead of
		// setContentView.
		if( extras.getBoolean( "disableTitle" ) )
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		_disableBackButton = extras.getBoolean( "disableBackButton" );

		String url = extras.getString( "url" );
		setTitle( url );
		_webView = createWebView( this );
		// With a plain WebViewClient set, links the page follows load inside this WebView instead
		// of being handed to another app.
		_webView.setWebViewClient( new WebViewClient() );
		setContentView( _webView );
		_webView.loadUrl( url );
	}


	@Override
	public void onBackPressed()
	{
		if( _disableBackButton )
			return;
		// Each back press steps one page back while history remains; at the first page it falls
		// through to the default, which finishes the activity.
		if( _webView.canGoBack() )
			_webView.goBack();
		else
			super.onBackPressed();
	}
}
