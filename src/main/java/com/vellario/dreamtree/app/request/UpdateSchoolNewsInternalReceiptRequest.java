package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateSchoolNewsInternalReceiptRequest extends PutRequest {
    RequestCompletedListener handler_;
    int                      newsId_;
    Context                  context_;

    public UpdateSchoolNewsInternalReceiptRequest(Context context,
                                                  int newsId,
                                                  RequestCompletedListener handler) {
        handler_ = handler;
        newsId_ = newsId;
        context_ = context;
    }

    @Override
    public String getUrl() {
        String base = Configure.HOST + "school_internal_news/";
        return base + Integer.toString(newsId_) + "/read/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        list.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));

        return list;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
