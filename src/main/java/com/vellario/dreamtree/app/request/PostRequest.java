/*
 * Base for POST calls, whose subclasses supply their form pairs through getEntity.
 */
package com.vellario.dreamtree.app.request;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class PostRequest extends WsRequest {
	public abstract List<NameValuePair> getEntity();
}
