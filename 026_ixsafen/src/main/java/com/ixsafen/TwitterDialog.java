/*
 * A full-screen dialog holds one WebView that loads the given authorize URL. Its client watches
 * every navigation and passes on only URLs that start with TwitterPlugin.callbackUrlPrefix,
 * letting all others load as usual.
 */
package com.ixsafen;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorize page in a WebView. When the page navigates to the callback URL the
 * listener gets that URL and the dialog closes; a load error closes it with the error; back
 * cancels it.
 */
public class TwitterDialog extends Dialog
{
	public interface DialogListener
	{
		void onComplete( String url );
		void onError( String message );
	}


	public TwitterDialog( Context context, String url, final DialogListener listener )
	{
		super( context, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		WebView webView = new WebView( context );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Returning false lets the WebView load the page itself; returning true stops that
				// load, so the callback URL is never fetched.
				if( !url.startsWith( TwitterPlugin.callbackUrlPrefix ) )
					return false;
				listener.onComplete( url );
				dismiss();
				return true;
			}


			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				// The listener runs before dismiss(), while the dialog is still showing.
				listener.onError( description );
				dismiss();
			}
		} );
		setContentView( webView );
		webView.loadUrl( url );
	}
}
