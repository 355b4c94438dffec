/*
 * Posts a request linking an attendance card number to a student, combining the card and student
 * passed in with the token, self id and school id held in local storage.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddCardRequest extends PostRequest {
    private RequestCompletedListener handler_ = null;
    Context context_ = null;
    int studentId_;
    /**
     * Sent as given in card_no, with no trimming or format check here.
     */
    String cardNo_;

    public AddCardRequest(Context context, int studentId, String cardNo, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        studentId_ = studentId;
        cardNo_ = cardNo;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "attendance_cards/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();

        values.add(new BasicNameValuePair("access_token",
                LocalStorage.accessToken(context_)));

        values.add(new BasicNameValuePair("user_id", LocalStorage
                .selfId(context_)));

        values.add(new BasicNameValuePair("card_no", cardNo_));
        values.add(new BasicNameValuePair("student_id", Integer.toString(studentId_)));
        // The school is not a constructor argument; it is read from LocalStorage each time the
        // body is built, so it follows whatever school is stored at that moment.
        values.add(new BasicNameValuePair("school_id", Integer.toString(LocalStorage.schoolId(context_))));

        return values;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
