// Stand-in for the Chartboost SDK's error kinds.
package com.chartboost.sdk.Model;

public class CBError
{
	public enum CBImpressionError { INTERNAL, NO_AD_FOUND, SESSION_NOT_STARTED, TOO_MANY_CONNECTIONS }
	public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED, NO_HOST_ACTIVITY, INTERNAL }
}
