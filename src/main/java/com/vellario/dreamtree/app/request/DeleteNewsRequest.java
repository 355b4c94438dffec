/*
 * Describes a DELETE call that removes one news item: the endpoint is picked from the news type,
 * and the stored access token and user id go along. HttpDeleteAsyncTask reads getUrl and getEntity
 * to build the signed query, then passes the parsed reply to the listener from getHandler.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.Contract;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteNewsRequest extends DeleteRequest {
    private RequestCompletedListener handler_;
    Context context_;

    int classId_;
    int newsType_;
    int newsId_;
    public DeleteNewsRequest(Context context, int newsId, int newsType, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        context_ = context;
        newsId_ = newsId;
        newsType_ = newsType;
    }
    public DeleteNewsRequest(Context context, int newsId, int newsType, int classId, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        context_ = context;
        newsId_ = newsId;
        newsType_ = newsType;
        classId_ = classId;
    }

    @Override
    public String getUrl() {
        String url;
        // Only TYPE_SCHOOL and TYPE_INTERNAL get their own paths. Any other type value falls
        // through to class_notices, so newsId 42 with another type gives HOST +
        // "class_notices/42".
        if (newsType_ == Contract.News.TYPE_SCHOOL) {
            url = Configure.HOST + "school_news/" + newsId_;
        } else if (newsType_  == Contract.News.TYPE_INTERNAL) {
            url = Configure.HOST + "school_internal_news/" + newsId_;
        } else {
            url = Configure.HOST + "class_notices/" + newsId_;
        }
        return url;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> results = new ArrayList<NameValuePair>();

        // The token and user id are read from LocalStorage when the task builds the URL, not when
        // the request is constructed, so the values stored at send time are the ones used.
        results.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        results.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));

        return results;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
