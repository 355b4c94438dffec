/*
 * GET to latest-version/ that sends only the installed app's version code, with no access token or
 * user id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HasNewVersionRequest extends GetRequest {
    RequestCompletedListener handler_;
    Context context_;

    public HasNewVersionRequest(Context context, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        context_ = context;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "latest-version/";
    }

    @Override
    public List<NameValuePair> getArguments() {
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        // The code is read from the context when the URL is built. For example, version code 12
        // produces version_code=12 in the query, followed by any pairs that signing appends.
        args.add(new BasicNameValuePair("version_code", Integer.toString(Utils.versionCode(context_))));
        return args;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
