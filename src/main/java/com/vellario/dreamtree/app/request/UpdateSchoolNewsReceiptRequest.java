package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateSchoolNewsReceiptRequest extends PostRequest {
    RequestCompletedListener handler_;
    int                      userId_;
    int                      newsId_;
    Context                  context_;

    public UpdateSchoolNewsReceiptRequest(Context context,
                                          int userId,
                                          int newsId,
                                          RequestCompletedListener handler) {
        handler_ = handler;
        userId_ = userId;
        newsId_ = newsId;
        context_ = context;
    }

    @Override
    public String getUrl() {
        String base = Configure.HOST + "schools/";
        return base + Integer.toString(LocalStorage.schoolId(context_)) + "/news/" + Integer.toString(newsId_) + "/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("participant_id", Integer.toString(userId_)));
        list.add(new BasicNameValuePair("news_id", Integer.toString(newsId_)));
        return list;
    }
}
