/*
 * Runs a GetRequest off the UI thread. doInBackground appends the signed arguments to the URL as a
 * query string, sends an HTTP GET and parses the body as JSON. onPostExecute then routes the
 * result on the UI thread: a status equal to WsRequest.STATUS_OK goes to the listener's onSucceed,
 * and anything else goes to onFail. Both steps share the request stored in request_, so each task
 * instance handles a single request.
 */
package com.vellario.dreamtree.app.request;

import android.os.AsyncTask;
import android.util.Log;

import com.vellario.dreamtree.app.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetAsyncTask extends AsyncTask<GetRequest, Void, JSONObject> {
    private static final String TAG = "HttpGetAsyncTask";

    private GetRequest request_;

    @Override
    public JSONObject doInBackground(GetRequest... requests) {
        // Only requests[0] is used. Passing none throws ArrayIndexOutOfBoundsException.
        request_ = requests[0];
        // Kept as the reply when the network step fails, so parsing and the callback still happen.
        String content = GetRequest.defaultResponse();
        try {
            HttpClient client = new DefaultHttpClient();
            // The timeouts are in milliseconds: 3000 to connect and 6000 for socket reads.
            client.getParams().setParameter("http.connection.timeout", 3000);
            client.getParams().setParameter("http.socket.timeout", 6000);
            HttpResponse response = client.execute(new HttpGet(buildUrl()));
            InputStream instream = response.getEntity().getContent();
            if (instream != null) {
                content = Utils.toJsonString(instream);
            }
            client.getConnectionManager().shutdown();

        } catch (IOException ex){
            // Logs the request URL with the error, and it also catches
            // UnsupportedEncodingException thrown by buildUrl.
            Log.e(TAG, ex.getMessage() + "\nUri: " + request_.getUrl());
        }
        try {
            return new JSONObject(content);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage() + "\nUri: " + request_.getUrl());
        }
        // Returned when the body is not valid JSON. Having no status, it reads as -1 in
        // onPostExecute.
        return new JSONObject();
    }

    @Override
    public void onPostExecute(JSONObject js) {
        if (js.optInt("status", -1) == WsRequest.STATUS_OK) {
            request_.getHandler().onSucceed(js);
        } else {
            request_.getHandler().onFail(js);
        }
    }

    // Builds the request URL with the signed arguments as query string.
    private String buildUrl() throws UnsupportedEncodingException {
        List<NameValuePair> args = Utils.appendSignature(request_.getUrl(), request_.getArguments());
        StringBuilder ans = new StringBuilder(request_.getUrl()).append("?");
        int cnt = 0;
        for (NameValuePair pair : args) {
            ++cnt;
            // For example, arguments version_code="12" and x="a&b" give
            // url?version_code=12&x=a%26b. Values are URL-encoded, names are not, and each value
            // must be non-null for URLEncoder.encode.
            if (cnt == 1) {
                ans.append(pair.getName() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8"));
            } else {
                ans.append("&" + pair.getName() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return ans.toString();
    }
}
