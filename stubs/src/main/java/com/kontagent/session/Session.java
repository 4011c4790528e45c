// Stand-in for the Kontagent SDK's session: keeps its settings, its queued events and its listener.
package com.kontagent.session;

import com.kontagent.unity.IUnitTestsDriver;

import java.util.ArrayList;
import java.util.List;

public class Session implements ISession
{
	private final String apiKey, senderId;
	public final String mode, fbAppId;
	public final List<String> events = new ArrayList<String>();
	public IUnitTestsDriver listener;

	public Session( String apiKey, String senderId, String mode, String fbAppId )
	{
		this.apiKey = apiKey;
		this.senderId = senderId;
		this.mode = mode;
		this.fbAppId = fbAppId;
	}

	public String getApiKey() { return apiKey; }
	public String getSenderId() { return senderId; }
	public void setSessionListener( IUnitTestsDriver listener ) { this.listener = listener; }
}
