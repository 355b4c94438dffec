/*
 * Builds a DELETE for one attendance record, by the id given at construction. The body list is
 * empty, so only the path identifies the record to remove.
 */
package com.vellario.dreamtree.app.request;

import com.vellario.dreamtree.app.Configure;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DeleteAttendanceRequest extends DeleteRequest {

    // Public interface

    public DeleteAttendanceRequest(Context context, int attendanceId, RequestCompletedListener handler) {
        handler_ = handler;
        attendanceId_ = attendanceId;
        context_ = context;
    }

    @Override
    public String getUrl() {
        // An attendanceId of 8 yields "attendance/8/" after the host.
        return Configure.HOST + "attendance/" + attendanceId_ + "/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        // A new empty list is returned on every call.
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        return params;
    }

    // Private member variables

    RequestCompletedListener handler_;
    int attendanceId_;
    Context context_;
}
