// Stand-in for the streaming SDK's StringWrapper, which hands out the SDK's hidden keys. The keys
// stay hidden: this stand-in has none and returns null for each.
package com.ksyun.media.streamer.util;

public class StringWrapper {
    public static final int LOG_ACCESS_KEY = 1;
    public static final int LOG_SECRET_KEY = 2;
    private static StringWrapper instance;

    public static synchronized StringWrapper getInstance() {
        if (instance == null) {
            instance = new StringWrapper();
        }
        return instance;
    }

    public static synchronized void unInitInstance() {
        instance = null;
    }

    public String getStringInfo(int key) {
        return null;
    }
}
