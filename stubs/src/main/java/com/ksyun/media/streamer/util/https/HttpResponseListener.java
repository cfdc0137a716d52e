// Stand-in: replaces the streaming SDK's HTTP response callback (util.https).
package com.ksyun.media.streamer.util.https;

public interface HttpResponseListener {
    void onHttpResponse(KsyHttpResponse response);
}
