/*
 * Sends a form POST off the main thread and hands its text answer back through a Handler.
 * postRequest starts a new thread for each call and sets the connect and read timeouts from
 * Constants. It then encodes the params as a UTF-8 form and reads the whole response body into a
 * string. Failures inside the request are caught, and the message is still sent with a null obj,
 * so handlers must treat null as failure.
 */
package com.evdatec.heights.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    /**
     * Posts params as a form to Constants.SYS_URL + path on a new thread, then sends the handler
     * message what with the answer as obj (null when the request failed) and data as its data.
     */
    public static void postRequest(final String path, final Handler handler, final int what,
            final Bundle data, final Map<String, String> params) {
        new Thread() {
            @Override
            public void run() {
                // This stays null if anything in the request throws, including a timeout or a null
                // params map.
                String answer = null;
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Both timeouts are in milliseconds; without them, a server that stops
                    // answering could hold the thread for as long as the connection stays open.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.TIMEOUT_CONNECTION);
                    HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET);
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                    }
                    HttpPost httpPost = new HttpPost(Constants.SYS_URL + path);
                    // UTF-8 keeps non-ASCII values intact in the form body.
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    answer = EntityUtils.toString(new DefaultHttpClient(httpParameters)
                            .execute(httpPost).getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // obtainMessage ties the message to this handler, so sendMessage delivers it on
                // the handler's own thread rather than this worker.
                Message msg = handler.obtainMessage(what, answer);
                // data lets the caller attach its own context to tell answers apart; without it,
                // the message's data is an empty bundle.
                if (data != null) {
                    msg.setData(data);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
}
