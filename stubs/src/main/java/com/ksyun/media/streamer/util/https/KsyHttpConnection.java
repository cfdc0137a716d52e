// Stand-in: replaces the streaming SDK's HTTP client (util.https). A small real client: one GET
// on a background thread with HttpURLConnection, its answer handed to the listener.
package com.ksyun.media.streamer.util.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KsyHttpConnection {
    private volatile HttpResponseListener listener;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private int timeout = 10000;
    private int connectTimeout = 10000;

    public void setListener(HttpResponseListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int ms) {
        timeout = ms;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    /**
     * Sends a GET to url (http or https) and calls the listener from a background thread.
     */
    public void performHttpsRequest(final String url) {
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                KsyHttpResponse response = get(url);
                HttpResponseListener l = listener;
                if (!cancelled && l != null) {
                    l.onHttpResponse(response);
                }
            }
        }, "KsyHttpConnection").start();
    }

    public void cancelHttpRequest() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private KsyHttpResponse get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(timeout);
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = null;
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            c.disconnect();
            return new KsyHttpResponse(code, body);
        } catch (IOException e) {
            return new KsyHttpResponse(-1, null);
        } finally {
            connection = null;
        }
    }
}
