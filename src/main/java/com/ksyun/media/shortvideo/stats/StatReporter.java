/*
 * A lazily created singleton that turns outcomes of recordings, part recordings and compositions
 * into JSON reports and hands them to LogClient. Creating the instance starts one background
 * thread, provided a context is known; otherwise setContext starts it later. That thread builds
 * the header, registers it with LogClient along with keys read from StringWrapper, echoes the
 * header to the listener and starts the client. Each report method builds its body through
 * ReportBuilder with a clock adjusted by TimeDeltaUtil, logs it, puts it into LogClient and echoes
 * its text to the optional OutputListener. The name helpers turn integer encoder settings into the
 * strings that callers store in EncodeInfo.
 */
package com.ksyun.media.shortvideo.stats;

import android.content.Context;
import android.util.Log;

import com.ksy.statlibrary.log.LogClient;
import com.ksy.statlibrary.log.LogParams;
import com.ksy.statlibrary.util.ContextUtil;
import com.ksyun.media.streamer.util.StringWrapper;
import com.ksyun.media.streamer.util.TimeDeltaUtil;

import org.json.JSONObject;

/**
 * 统计日志上报
 */

public class StatReporter {
    public static final String LOG_TAG = "SVStatLogReport";
    /**
     * Gates the Log.i output of the header and of every report. No method here changes it.
     */
    private boolean logEnabled = true;
    private Context context;
    private OutputListener listener;
    /**
     * Scratch buffer for listener output. publishLog and notifyListener, its only writers, are
     * synchronized on this instance, so their writes do not interleave.
     */
    private StringBuffer logBuffer = new StringBuffer();
    private StringWrapper stringWrapper;
    /**
     * Assigned once and never cleared. Its being non-null stops the init task from being started a
     * second time.
     */
    private Thread reportThread;
    private String clientAk;

    /**
     * The volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a half-built instance.
     */
    private static volatile StatReporter instance;
    public static StatReporter getInstance() {
        if (instance == null) {
            synchronized (StatReporter.class) {
                if (instance == null) {
                    instance = new StatReporter();
                }
            }
        }
        return instance;
    }

    private StatReporter() {
        // This can be null if ContextUtil has no context yet. In that case no init thread starts
        // until setContext supplies one.
        context = ContextUtil.getContext();
        if (stringWrapper != null) {
            stringWrapper = null;
        }
        stringWrapper = StringWrapper.getInstance();
        startInitThread();
    }

    /**
     * Only the first non-null context is taken. Later calls, and calls after the constructor
     * already found a context, are ignored.
     */
    public synchronized void setContext(Context context) {
        if (context != null && this.context == null) {
            this.context = context;
            startInitThread();
        }
    }

    public void setListener(OutputListener listener) {
        this.listener = listener;
    }

    private void release() {
        listener = null;
        StringWrapper.unInitInstance();
    }

    public interface OutputListener {
        void onOutput(StringBuilder sb);
    }

    /**
     * failed is inverted into the success flag that ReportBuilder expects. encodeInfo must not be
     * null.
     */
    public void reportRecord(boolean failed, int failCode,
                             long recordingLen,
                             ReportBuilder.EncodeInfo encodeInfo) {
        JSONObject object = ReportBuilder.buildRecordReport(recordingLen, !failed, failCode, encodeInfo, currentTimeWithDelta());
        if (object != null) {
            if (logEnabled) {
                Log.i(LOG_TAG, "***reportRecord: " + object.toString());
            }
            // Every report in this class is sent with isImportant set to false.
            report(object, false);
        }
    }

    public void reportPartRecord(int recordFileCount, boolean failed, int failCode) {
        JSONObject object = ReportBuilder.buildPartRecordReport(recordFileCount, !failed, failCode, currentTimeWithDelta());
        if (object != null) {
            if (logEnabled) {
                Log.i(LOG_TAG, "***reportPartRecord: " + object.toString());
            }
            report(object, false);
        }
    }

    public void reportCompose(boolean failed, int failCode,
                              long composeFileLength, long composeUsingTime,
                              ReportBuilder.EncodeInfo encodeInfo) {
        // This method takes the length and then the time, but the builder takes the time and then
        // the length, so the two are swapped here.
        JSONObject object = ReportBuilder.buildComposeReport(
                !failed, failCode, composeUsingTime, composeFileLength, clientAk, encodeInfo, currentTimeWithDelta());
        if (object != null) {
            if (logEnabled) {
                Log.i(LOG_TAG, "***reportCompose: " + object.toString());
            }
            report(object, false);
        }
    }

    public void setClientAk(String clientAk) {
        this.clientAk = clientAk;
    }

    /**
     * Integer division truncates toward zero: 1999 gives 1, and -1500 gives -1.
     */
    public int toSeconds(int length) {
        return length / 1000;
    }

    /**
     * For example, 1280 and 720 give "1280x720".
     */
    public String resolutionToString(int width, int height) {
        return String.valueOf(width) + "x" + String.valueOf(height);
    }

    /**
     * Method 1 or 3 gives a soft name and method 2 a hard name. Codec 2 selects the 265 variant,
     * and any other codec keeps 264. For example, (2, 2) gives hard265, (3, 7) gives soft264, and
     * (5, 1) gives VALUE_UNKNOWN.
     */
    public String videoEncodeTypeName(int videoEncodeMethod, int videoCodecId) {
        String videoEncodeType = ReportKeys.VALUE_UNKNOWN;
        switch (videoEncodeMethod) {
            case 1:
            case 3:
                videoEncodeType = ReportKeys.VALUE_SOFT_264;
                if (videoCodecId == 1) {
                    videoEncodeType = ReportKeys.VALUE_SOFT_264;
                } else if (videoCodecId == 2) {
                    videoEncodeType = ReportKeys.VALUE_SOFT_265;
                }
                break;
            case 2:
                videoEncodeType = ReportKeys.VALUE_HARD_264;
                if (videoCodecId == 1) {
                    videoEncodeType = ReportKeys.VALUE_HARD_264;
                } else if (videoCodecId == 2) {
                    videoEncodeType = ReportKeys.VALUE_HARD_265;
                }
                break;
            default:
                break;
        }
        return videoEncodeType;
    }

    /**
     * Unlike the video helper, an unmatched profile gives VALUE_UNKNOWN even for a known method.
     * For example, (2, 4) gives at_aac_he and (1, 5) gives UNKNOWN.
     */
    public String audioEncodeTypeName(int audioEncodeMethod, int audioProfile) {
        String audioEncodeType = ReportKeys.VALUE_UNKNOWN;
        switch (audioEncodeMethod) {
            case 1:
            case 3:
                if (audioProfile == 4) {
                    audioEncodeType = ReportKeys.VALUE_SOFT_AAC_HE;
                } else if (audioProfile == 28) {
                    audioEncodeType = ReportKeys.VALUE_SOFT_AAC_HEV2;
                } else if (audioProfile == 1) {
                    audioEncodeType = ReportKeys.VALUE_SOFT_AAC_LC;
                }
                break;
            case 2:
                if (audioProfile == 4) {
                    audioEncodeType = ReportKeys.VALUE_AT_AAC_HE;
                } else if (audioProfile == 28) {
                    audioEncodeType = ReportKeys.VALUE_AT_AAC_HEV2;
                } else if (audioProfile == 1) {
                    audioEncodeType = ReportKeys.VALUE_AT_AAC_LC;
                }
                break;
            default:
                break;
        }
        return audioEncodeType;
    }

    /**
     * Method 2 gives VALUE_UNKNOWN whatever the perf value. Otherwise 0 to 3 map to Default,
     * HighPerformance, Balance and LowPower; for example, (1, 2) gives Balance.
     */
    public String performanceModeName(int encodeMethod, int videoEncodePerf) {
        String performanceMode = ReportKeys.VALUE_UNKNOWN;
        if (encodeMethod != 2) {
            if (videoEncodePerf == 3) {
                performanceMode = ReportKeys.PERF_LOW_POWER;
            } else if (videoEncodePerf == 2) {
                performanceMode = ReportKeys.PERF_BALANCE;
            } else if (videoEncodePerf == 1) {
                performanceMode = ReportKeys.PERF_HIGH_PERFORMANCE;
            } else if (videoEncodePerf == 0) {
                performanceMode = ReportKeys.PERF_DEFAULT;
            }
        }
        return performanceMode;
    }

    /**
     * Follows the same method 2 rule as performanceModeName. For example, (3, 2) gives Game and
     * (2, 0) gives UNKNOWN.
     */
    public String sceneName(int encodeMethod, int liveScene) {
        String scene = ReportKeys.VALUE_UNKNOWN;
        if (encodeMethod != 2) {
            if (liveScene == 0) {
                scene = ReportKeys.SCENE_DEFAULT;
            } else if (liveScene == 2) {
                scene = ReportKeys.SCENE_GAME;
            } else if (liveScene == 1) {
                scene = ReportKeys.SCENE_SHOWSELF;
            }
        }
        return scene;
    }

    /**
     * Runs on reportThread and does not block the report methods. A report made right after
     * getInstance can therefore reach LogClient.put before the header is added or the client is
     * started.
     */
    Runnable initLogTask = new Runnable() {
        @Override
        public void run() {
            if (context == null) {
                Log.i(LOG_TAG, "init log client failed because the context is null");
                return;
            }
            Log.i(LOG_TAG, "init log client begin");

            //header
            JSONObject headInfo = ReportBuilder.buildHeader(context);
            if (logEnabled) {
                Log.i(LOG_TAG, "***initLog header : " + headInfo.toString());
            }

            // Registers the header and keys before start() is called.
            LogClient.getInstance(context).addReportParam(
                    new LogParams(headInfo,
                            stringWrapper.getStringInfo(StringWrapper.LOG_ACCESS_KEY),
                            stringWrapper.getStringInfo(StringWrapper.LOG_SECRET_KEY),
                            ReportKeys.LOG_CLIENT_ID));
            publishLog(headInfo.toString());
            LogClient.getInstance(context).start();
            Log.i(LOG_TAG, "init log client end");
        }
    };

    /**
     * Called from the constructor and from setContext. It does nothing without a context or once a
     * thread exists.
     */
    private void startInitThread() {
        if (context != null && reportThread == null) {
            reportThread = new Thread(initLogTask);
            reportThread.start();
        }
    }

    /**
     * Hands the listener a new StringBuilder, so the listener can keep or change it without
     * touching logBuffer.
     */
    private synchronized void publishLog(String log) {
        if (listener != null && log != null) {
            // The buffer is replaced when empty and cleared otherwise, so it holds only the latest
            // text.
            if (logBuffer == null || logBuffer.length() <= 0) {
                logBuffer = new StringBuffer();
            } else {
                logBuffer.delete(0, logBuffer.length());
            }
            logBuffer.append(log);
            StringBuilder sb = new StringBuilder(logBuffer);
            listener.onOutput(sb);
        }
    }

    /**
     * The report goes to LogClient first and then to the listener.
     */
    private void report(JSONObject object, boolean isImportant) {
        putToLogClient(object, isImportant);
        notifyListener(object);
    }

    private void putToLogClient(JSONObject object, boolean isImportant) {
        if (object == null) {
            return;
        }
        // Any Exception from LogClient is printed and swallowed, so it does not reach the
        // recording or compose caller.
        try {
            LogClient.getInstance(context).put(object.toString(), ReportKeys.LOG_CLIENT_ID, isImportant);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as publishLog, but echoes a report body instead of the header.
     */
    private synchronized void notifyListener(JSONObject object) {
        if (listener != null && object != null) {
            if (logBuffer == null || logBuffer.length() <= 0) {
                logBuffer = new StringBuffer();
            } else {
                logBuffer.delete(0, logBuffer.length());
            }
            logBuffer.append(object.toString());
            StringBuilder sb = new StringBuilder(logBuffer);
            listener.onOutput(sb);
        }
    }

    /**
     * A delta of Long.MAX_VALUE is replaced with 0, so the local clock is used unchanged. For
     * example, a delta of 1500 adds 1.5 s to System.currentTimeMillis().
     */
    private long currentTimeWithDelta() {
        long delta = TimeDeltaUtil.getInstance().getTimeDelta();
        if (delta == Long.MAX_VALUE) {
            delta = 0;
        }
        return System.currentTimeMillis() + delta;
    }
}
