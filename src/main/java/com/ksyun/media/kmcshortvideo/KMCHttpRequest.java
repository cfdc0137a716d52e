/*
 * Runs a single GET request on an AsyncTask worker thread, choosing an HTTPS or HTTP connection by
 * URL prefix. It reads the success body, or the error body for other status codes, into a string
 * and passes the code and text to the listener. Any exception becomes code 600 with null data.
 * Timeouts must be set before execute(). release() detaches the listener so late results are
 * dropped. The host-name list is only read by otherHostName, never by the request itself.
 */
package com.ksyun.media.kmcshortvideo;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class KMCHttpRequest extends AsyncTask<String, Void, Void> {

    private static final String TAG = "KMCHttpRequest";
    private static final boolean VERBOSE = false;

    private HttpResponseListener mOnHttpResponse;
    /**
     * 600 is outside the standard HTTP status ranges, so listeners can tell it from a server
     * reply; it is sent for every exception, not only parse failures.
     */
    public static final int RESPONSE_PARSE_ERROR = 600;
    /**
     * Zero keeps the connection's own default, since only positive values are applied.
     */
    private int mTimeout = 0;
    private int mConnectTimeout = 0;
    private List<String> mHostNames;

    public interface HttpResponseListener {
        /**
         * Invoked from doInBackground, so it runs on the worker thread, not the UI thread.
         */
        void onHttpResponse(int httpCode, String data);
    }

    public KMCHttpRequest(HttpResponseListener onHttpResponse) {
        mHostNames = new LinkedList<String>();
        mOnHttpResponse = onHttpResponse;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void addHostName(String hostName) {
        if (!mHostNames.contains(hostName)) {
            mHostNames.add(hostName);
        }
    }

    public void release() {
        mOnHttpResponse = null;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only params[0] is read; an empty array or null URL throws here, outside the request
        // methods' catch, so no callback fires.
        String path = params[0];

        if (path.startsWith("https")) {
            performHttpsRequst(path);
        } else {
            performHttpRequst(path);
        }

        return null;
    }

    private void performHttpRequst(String path) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            if (mConnectTimeout > 0) {
                connection.setConnectTimeout(mConnectTimeout);
            }

            if (mTimeout > 0) {
                connection.setReadTimeout(mTimeout);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                final String str = getStringFromInputStream(connection.getInputStream());

                if (mOnHttpResponse != null) {
                    mOnHttpResponse.onHttpResponse(responseCode, str);
                }
            } else {
                // getErrorStream can return null when there is no error body; reading it then
                // throws, and the catch reports 600 instead of the real status.
                final String str = getStringFromInputStream(connection.getErrorStream());

                if (mOnHttpResponse != null) {
                    mOnHttpResponse.onHttpResponse(responseCode, str);
                }
            }
        } catch (Exception e) {
            // Malformed URLs, connect or read timeouts and stream errors all end here.
            if (mOnHttpResponse != null) {
                mOnHttpResponse.onHttpResponse(RESPONSE_PARSE_ERROR, null);
            }
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Disconnect runs only after the listener returns, because the callback is made
                // inside the try.
                connection.disconnect();
            }
        }
    }

    private void performHttpsRequst(String path) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(path);

            // A non-https URL would fail this cast, and the failure is reported as 600.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            if (mConnectTimeout > 0) {
                connection.setConnectTimeout(mConnectTimeout);
            }

            if (mTimeout > 0) {
                connection.setReadTimeout(mTimeout);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                final String str = getStringFromInputStream(connection.getInputStream());

                if (mOnHttpResponse != null) {
                    mOnHttpResponse.onHttpResponse(responseCode, str);
                }
            } else {
                final String str = getStringFromInputStream(connection.getErrorStream());

                if (mOnHttpResponse != null) {
                    mOnHttpResponse.onHttpResponse(responseCode, str);
                }
            }
        } catch (Exception e) {
            if (mOnHttpResponse != null) {
                mOnHttpResponse.onHttpResponse(RESPONSE_PARSE_ERROR, null);
            }
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public boolean otherHostName(String hostName) {
        if (mHostNames != null && mHostNames.contains(hostName)) {
            return true;
        }

        return false;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes with the platform
     * default charset; a 2500-byte body takes at least three reads, e.g. 1024, 1024, 452. The
     * stream is closed here, and IOException escapes unchecked.
     */
    public String getStringFromInputStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len = 0;
        try {
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            is.close();
            final String strJson = baos.toString();
            baos.close();
            return strJson;
        } catch (IOException e) {
            // 不声明受检异常，原样抛给调用方
            throw KMCHttpRequest.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
