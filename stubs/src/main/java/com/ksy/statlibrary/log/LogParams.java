// Stand-in for the log-service client's LogParams: the header and keys a log id is sent with.
package com.ksy.statlibrary.log;

import org.json.JSONObject;

public class LogParams {
    final JSONObject header;
    final String accessKey;
    final String secretKey;
    final String id;

    public LogParams(JSONObject header, String accessKey, String secretKey, String id) {
        this.header = header;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.id = id;
    }
}
