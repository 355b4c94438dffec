/*
 * Sends a DELETE to unread_comments/clean that carries only the stored access token and user id.
 * The URL holds no item id, unlike the news deletion.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteUnreadCommentsRequest extends DeleteRequest {
    private Context context_;
    private RequestCompletedListener handler_;
    public DeleteUnreadCommentsRequest(Context context, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        context_ = context;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "unread_comments/clean";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> results = new ArrayList<NameValuePair>();
        // Both values are fetched from LocalStorage when HttpDeleteAsyncTask builds the URL. They
        // use the same field names as the other authenticated requests.
        results.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        results.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        return  results;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
