package com.vellario.dreamtree.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateProfileRequest extends PutRequest {
    RequestCompletedListener handler_;
    Profile                  profile_;
    Context                  context_;

    public UpdateProfileRequest(Context context,
                                Profile profile,
                                RequestCompletedListener handler) {
        handler_ = handler;
        profile_ = profile;
        context_= context;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "profile/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        list.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        list.add(new BasicNameValuePair("name", profile_.name()));
        list.add(new BasicNameValuePair("roar", profile_.roar()));

        if (!TextUtils.isEmpty(profile_.avatar())) {
            list.add(new BasicNameValuePair("avatar", profile_.avatar()));
        }

        return list;
    }
}
