/*
 * Builds a DELETE on the current user's contacts path. The contact to remove is named by a target
 * value in the body rather than in the URL. The user id for the path is read from LocalStorage
 * each time getUrl runs.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteContactRequest extends DeleteRequest {

    // Api

    public DeleteContactRequest(Context context, int targetUser, RequestCompletedListener handler) {
        handler_ = handler;
        target_ = targetUser;
        context_ = context;
    }

    @Override
    public String getUrl() {
            // A stored user id of 3 gives "users/3/contacts/" after the host. The same path serves
            // every target.
            return Configure.HOST + "users/" + Integer.toString(LocalStorage.userId(context_)) + "/contacts/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    public List<NameValuePair> getEntity() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        // The body holds just this one pair, so a target of 11 becomes target=11.
        params.add(new BasicNameValuePair("target", Integer.toString(target_)));
        return params;
    }

    // Private members

    RequestCompletedListener handler_;
    int target_;
    Context context_;
}
