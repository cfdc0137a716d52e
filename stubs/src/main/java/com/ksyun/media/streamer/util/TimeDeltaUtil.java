// Stand-in for the streaming SDK's TimeDeltaUtil, which learns the offset of the device clock
// from a time server. No server can be had, so the delta stays unknown (Long.MAX_VALUE).
package com.ksyun.media.streamer.util;

public class TimeDeltaUtil {
    private static final TimeDeltaUtil instance = new TimeDeltaUtil();

    public static TimeDeltaUtil getInstance() {
        return instance;
    }

    public long getTimeDelta() {
        return Long.MAX_VALUE;
    }
}
