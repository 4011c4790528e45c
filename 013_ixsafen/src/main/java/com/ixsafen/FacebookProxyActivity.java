package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Short-lived Activity that hosts the SSO authorize call, so the result comes back to its
 * onActivityResult.
 */
public class FacebookProxyActivity extends Activity
{

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Log.i( "Prime31", "launching proxy Activity to intercept SSO login" );
		
		// Requires a "permissions" extra; starting this without extras throws here.
		String[] permissions = (String[])getIntent().getExtras().get( "permissions" );
		// Requires FacebookPlugin.init to have run, or _facebook is null.
		FacebookPlugin.instance()._facebook.authorize( this, permissions, FacebookPlugin.instance().new LoginDialogListener() );
	}
	
	
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// we intercepted the SSO login. We need to let the FacebookPlugin take care of the onActivityResult flow
		Log.i( "Prime31", "proxy onActivityResult intercepted. resultCode: " + resultCode );
		// The result is forwarded before finish so the plugin can complete authorization.
		FacebookPlugin.instance().onActivityResult( requestCode, resultCode, data );

		// this proxy is no longer needed
		finish();
	}

	
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back is reported to Unity as a cancelled login.
		FacebookPlugin.instance().SSOLoginCancelled();
	}

}
