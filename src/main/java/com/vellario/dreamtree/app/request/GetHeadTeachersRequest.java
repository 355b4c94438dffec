/*
 * POSTs a set of class ids to head_teachers/ by repeating the class_ids field once per id. It
 * carries no access token or user id.
 */
package com.vellario.dreamtree.app.request;

import com.vellario.dreamtree.app.Configure;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetHeadTeachersRequest extends PostRequest {
    RequestCompletedListener handler_;
    /**
     * The ids are copied out of the caller's array in the constructor, so later changes to that
     * array do not reach the request.
     */
    List<Integer> classIds_ = new ArrayList<Integer>();

    public GetHeadTeachersRequest(int[] classIds, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        for (int i = 0; i < classIds.length; ++i) {
            classIds_.add(classIds[i]);
        }
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "head_teachers/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> results = new ArrayList<NameValuePair>();
        for (int i = 0, l = classIds_.size(); i < l; ++i) {
            // Each id becomes its own pair with the same name. For {3, 8} the body holds
            // class_ids=3 then class_ids=8, plus whatever signing adds. An empty array sends no
            // class_ids at all.
            results.add(new BasicNameValuePair("class_ids", Integer.toString(classIds_.get(i))));
        }

        return results;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
