// Stand-in: replaces the streaming SDK's HTTP response (util.https): the status code and the body.
package com.ksyun.media.streamer.util.https;

public class KsyHttpResponse {
    private final int responseCode;
    private final String data;

    public KsyHttpResponse(int responseCode, String data) {
        this.responseCode = responseCode;
        this.data = data;
    }

    /**
     * The HTTP status, or -1 when no answer came (no connection, timeout).
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getData() {
        return data;
    }
}
