// Stand-in for the Kontagent SDK's session interface.
package com.kontagent.session;

public interface ISession
{
	String getApiKey();
	String getSenderId();
}
