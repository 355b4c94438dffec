/*
 * Builds a DELETE for one menu, by the id passed at construction. The id goes into the path, and
 * the body carries the stored access token and user id, read through the kept Context each time
 * getEntity runs.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteMenuRequest extends DeleteRequest {

    // API

    public DeleteMenuRequest(Context context, int menuId, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        menuId_ = menuId;
    }

    @Override
    public String getUrl() {
        // A menuId of 6 gives "menus/6/" after the host.
        return Configure.HOST + "menus/" + Integer.toString(menuId_) + "/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        // Each call returns a fresh list, so the two pairs always reflect what LocalStorage holds
        // at that moment.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        params.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private members

    private RequestCompletedListener handler_;
    Context context_;
    int menuId_;
}
