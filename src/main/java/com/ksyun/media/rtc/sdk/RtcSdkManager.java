/*
 * The first init keeps the application context and starts the network monitor, then the stats
 * reporter, with it; later calls do nothing.
 */
package com.ksyun.media.rtc.sdk;

import android.content.Context;

import com.ksyun.media.rtc.stats.StatsReporter;

/**
 * Entry point of the RTC module: starts the network monitor and the stats reporter once per
 * process, with the application context.
 */
public class RtcSdkManager {
    private static final RtcSdkManager INSTANCE = new RtcSdkManager();
    private Context appContext;

    public static RtcSdkManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        // Falls back to the given context when it returns no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        com.ksyun.media.rtc.network.RtcSdkManager.getInstance().init(appContext);
        StatsReporter.getInstance().init(appContext);
    }
}
