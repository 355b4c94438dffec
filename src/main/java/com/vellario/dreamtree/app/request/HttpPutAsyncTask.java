/*
 * Runs a PutRequest off the UI thread. doInBackground signs the request's entity pairs, sends them
 * to the URL in an HTTP PUT as UTF-8 multipart text fields, and parses the reply body as JSON.
 * onPostExecute then routes the result on the UI thread: onSucceed when the status equals
 * WsRequest.STATUS_OK, and onFail otherwise. The request stored in request_ links the two steps,
 * so one task instance handles one request. The static getBytes helper is independent of that
 * state.
 */
package com.vellario.dreamtree.app.request;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPutAsyncTask extends AsyncTask<PutRequest, Void, JSONObject> {
    private static final String TAG = "HttpPutAsyncTask";

    private PutRequest request_;
    private Signature signature_;

    /**
     * Gets a bitmap from Utils.createScaledBitmap with argument 640, then encodes it as JPEG at
     * quality 100 into a byte array. It returns null if no bitmap was produced.
     */
    public static byte[] getBytes(String fileName) {
        Bitmap yourBitmap = Utils.createScaledBitmap(fileName, 640);
        if (yourBitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        yourBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public JSONObject doInBackground(PutRequest... requests) {
        // Only the first request is read. An empty argument array throws
        // ArrayIndexOutOfBoundsException.
        request_ = requests[0];
        // Stays as the reply when an IOException interrupts the exchange.
        String content = WsRequest.defaultResponse();
        try {
            HttpClient client = new DefaultHttpClient();
            // Sets a 3000 ms connect timeout, a 6000 ms read timeout and an explicit HTTP/1.1
            // protocol version.
            client.getParams().setParameter("http.connection.timeout", 3000);
            client.getParams().setParameter("http.socket.timeout", 6000);
            client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpPut httpPut = new HttpPut(request_.getUrl());

            // Signing uses the URL and the entity pairs, and the signed list is sent in the body,
            // not the query.
            List<NameValuePair> args = Utils.appendSignature(request_.getUrl(), request_.getEntity());
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            // Each pair is added as a separate text/plain part in UTF-8, keeping the list's order.
            for (int i = 0; i < args.size(); ++i)
                builder.addTextBody(args.get(i).getName(), args.get(i).getValue(), ContentType.create("text/plain", MIME.UTF8_CHARSET));
            httpPut.setEntity(builder.build());

            HttpResponse response = client.execute(httpPut);

            InputStream instream = response.getEntity().getContent();
            if (instream != null) {
                content = Utils.toJsonString(instream);
            }
            client.getConnectionManager().shutdown();
        } catch (IOException ex){
            // The error goes through Utils.error, and content keeps its default value.
            Utils.error(ex);
        }

        try {
            return new JSONObject(content);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }
        // Returned only when content does not parse. Its missing status reads as -1 in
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
}
