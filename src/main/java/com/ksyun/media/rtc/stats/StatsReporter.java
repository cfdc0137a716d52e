/*
 * Each report method flattens its arguments into alternating keys and values for report. report
 * builds one JSON record holding the event type, the package name and the current time in ms. It
 * then hands the record's text to the LogClient under the log id ksyrtc. Records made before init
 * are dropped.
 */
package com.ksyun.media.rtc.stats;

import android.content.Context;
import android.util.Log;

import com.ksy.statlibrary.log.LogClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the RTC client's register, call and media statistics as JSON records to the
 * log-service client, from the time RtcSdkManager has started it with a context.
 */
public class StatsReporter {
    private static final String TAG = "RtcStatsReporter";
    private static final String LOG_ID = "ksyrtc";
    private static final StatsReporter INSTANCE = new StatsReporter();
    private Context context;
    private String packageName;

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // The package name is read once here and written into every record.
        packageName = context.getPackageName();
    }

    public void reportRegister(String uid, String authString, int mode, int sampleRate, int fps,
                               int width, int height, int initBitrate, int maxBitrate,
                               String version, int result) {
        report("register", "uid", uid, "auth", authString, "mode", mode, "samplerate", sampleRate,
                "fps", fps, "width", width, "height", height, "initbitrate", initBitrate,
                "maxbitrate", maxBitrate, "version", version, "result", result);
    }

    public void reportUnregister(String uid, int result) {
        report("unregister", "uid", uid, "result", result);
    }

    public void reportStartCall(String uid, String callee, int result) {
        report("startcall", "uid", uid, "callee", callee, "result", result);
    }

    public void reportStopCall(String uid, String callee, int result) {
        report("stopcall", "uid", uid, "callee", callee, "result", result);
    }

    public void reportAnswerCall(String uid, String caller, int result) {
        report("answercall", "uid", uid, "caller", caller, "result", result);
    }

    public void reportRejectCall(String uid, String caller, int result) {
        report("rejectcall", "uid", uid, "caller", caller, "result", result);
    }

    public void reportCallError(String uid, String peer, int error) {
        // The error code goes under the same result key that the other call events use.
        report("callerror", "uid", uid, "peer", peer, "result", error);
    }

    public void reportMediaStats(long videoSendBytes, long audioSendBytes, long videoRecvBytes,
                                 long audioRecvBytes, long videoSendLost, long audioSendLost,
                                 long videoRecvLost, long audioRecvLost) {
        report("mediastats", "vsend", videoSendBytes, "asend", audioSendBytes,
                "vrecv", videoRecvBytes, "arecv", audioRecvBytes, "vsendlost", videoSendLost,
                "asendlost", audioSendLost, "vrecvlost", videoRecvLost, "arecvlost", audioRecvLost);
    }

    /**
     * Example: reportUnregister("u1", 0) gives a record with type unregister, the package name,
     * the time in ms, uid u1 and result 0.
     */
    private void report(String type, Object... keyValues) {
        JSONObject record = new JSONObject();
        try {
            record.put("type", type);
            record.put("package", packageName);
            record.put("time", System.currentTimeMillis());
            // Pairs are read two at a time; a key left without a value at the end is skipped.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // Every even-position argument must be a String key, or the cast throws
                // ClassCastException, which is not caught here.
                record.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // A record that org.json rejects is logged and not sent.
            Log.e(TAG, "bad record " + type, e);
            return;
        }
        // Without init there is no context to reach the LogClient, so the record is dropped.
        if (context != null) {
            LogClient.getInstance(context).put(record.toString(), LOG_ID, false);
        }
    }
}
