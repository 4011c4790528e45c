// Stand-in for the Facebook SDK's request response: a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	public Response( GraphObject graphObject, FacebookRequestError error ) { this.graphObject = graphObject; this.error = error; }
	public GraphObject getGraphObject() { return graphObject; }
	public FacebookRequestError getError() { return error; }
}
