/*
 * Base for GET calls, whose getArguments pairs become the signed query string.
 */
package com.vellario.dreamtree.app.request;

import java.util.List;

import org.apache.http.NameValuePair;

abstract public class GetRequest extends WsRequest {
    public abstract List<NameValuePair> getArguments();
}
