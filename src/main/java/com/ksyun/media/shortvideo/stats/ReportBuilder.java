/*
 * Builds the JSON objects sent as usage statistics: a header that describes the SDK, OS, app
 * package and device, and three report bodies for a recording, a part recording and a composition.
 * The builders are static and keep no state. Each report body is marked with the type TYPE_REPORT
 * and a body type, so the three kinds can be told apart, and gets a fail code only when the
 * operation failed. The record and compose builders copy different subsets of the EncodeInfo
 * fields, which the caller fills first. A JSONException is printed rather than thrown, so the
 * caller may get a partly filled object.
 */
package com.ksyun.media.shortvideo.stats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {
    /**
     * Plain mutable holder with no defaults: unset ints are 0, floats 0.0, booleans false and
     * strings null. Android's JSONObject.put removes the mapping when the value is null, so an
     * unset string field leaves its key out of the report.
     */
    public static class EncodeInfo {
        public int videoBitrate;
        public int audioBitrate;
        public String resolution;
        public float framerate;
        public String videoEncodeType;
        public String audioEncodeType;
        public int audioChannels;
        public boolean isLandscape;

        /**
         * These using* ints are written unchanged, so whatever int the caller sets is reported as
         * a number.
         */
        public int usingBeauty;
        public int usingReverb;
        public int usingAudioEffect;
        public int usingBgmEffect;
        public boolean isFrontMirror;
        public float iframeInterval;
        public int sampleAudioRate;
        public String videoEncodePerf;//Default LowPower Balance HighPerformance
        public String liveScene;//Default Showself Game

        /**
         * buildComposeReport is the only reader of the sticker, range and speed fields. The audio
         * encode type, channel, landscape, mirror, bgm effect, iframe, sample rate and scene
         * fields are read only by buildRecordReport.
         */
        public int usingBitmapSticker;
        public int usingVideoRange;
        public int usingBgmRange;
        public int usingTextSticker;
        public float usingSpeed;
    }

    /**
     * Describes the environment and not any single operation. A null context is allowed: the
     * package name and the device id fall back to VALUE_UNKNOWN instead of causing a failure.
     */
    public static JSONObject buildHeader(Context context) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(ReportKeys.KEY_SDK_TYPE, ReportKeys.SDK_NAME);
            jsonObject.put(ReportKeys.KEY_SDK_VER, ReportKeys.SDK_VERSION);
            jsonObject.put(ReportKeys.KEY_PLATFORM, ReportKeys.PLATFORM_NAME);
            jsonObject.put(ReportKeys.KEY_OS_VER, android.os.Build.VERSION.RELEASE);
            if (context != null) {
                jsonObject.put(ReportKeys.KEY_PKG, context.getPackageName());
            } else {
                jsonObject.put(ReportKeys.KEY_PKG, ReportKeys.VALUE_UNKNOWN);
            }
            jsonObject.put(ReportKeys.KEY_DEV_MODEL, Build.MODEL);
            // Null when there is no context, no READ_PHONE_STATE grant, no telephony service or a
            // refusal by the platform. Each of these cases is reported as "UNKNOWN".
            String devId = getDeviceId(context);
            if (devId != null) {
                jsonObject.put(ReportKeys.KEY_DEV_ID, devId);
            } else {
                jsonObject.put(ReportKeys.KEY_DEV_ID, ReportKeys.VALUE_UNKNOWN);
            }
        } catch (JSONException e) {
            // The keys put before the failing call stay in the returned object.
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Takes a success flag, while StatReporter.reportRecord passes !failed. The date is the
     * caller's millisecond time and is written unchanged.
     */
    public static JSONObject buildRecordReport(long recordingLen, boolean success, int failCode,
                              EncodeInfo encodeInfo, long date) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(ReportKeys.KEY_TYPE, ReportKeys.TYPE_REPORT);
            jsonObject.put(ReportKeys.KEY_BODY_TYPE, ReportKeys.BODY_RECORD);
            jsonObject.put(ReportKeys.KEY_RECORDING_LEN, recordingLen);
            // failCode is ignored on success. For example, success=true with failCode=5 gives
            // recording_state "ok" and no fail_code key.
            if (success) {
                jsonObject.put(ReportKeys.KEY_RECORDING_STATE, ReportKeys.STATE_OK);
            } else {
                jsonObject.put(ReportKeys.KEY_RECORDING_STATE, ReportKeys.STATE_FAIL);
                jsonObject.put(ReportKeys.KEY_FAIL_CODE, failCode);
            }
            // encodeInfo is read without a null check. A null value throws NullPointerException,
            // which the JSONException catch does not handle.
            jsonObject.put(ReportKeys.KEY_VIDEO_BITRATE, encodeInfo.videoBitrate);
            jsonObject.put(ReportKeys.KEY_AUDIO_BITRATE, encodeInfo.audioBitrate);
            jsonObject.put(ReportKeys.KEY_RESOLUTION, encodeInfo.resolution);
            // The float is widened to double by put. NaN or infinity makes put throw
            // JSONException, so the report stops at this key and every later key is missing.
            jsonObject.put(ReportKeys.KEY_FRAMERATE, encodeInfo.framerate);
            jsonObject.put(ReportKeys.KEY_VIDEO_ENCODE_TYPE, encodeInfo.videoEncodeType);
            jsonObject.put(ReportKeys.KEY_AUDIO_ENCODE_TYPE, encodeInfo.audioEncodeType);
            jsonObject.put(ReportKeys.KEY_AUDIO_CHANNELS, encodeInfo.audioChannels);
            jsonObject.put(ReportKeys.KEY_IS_LANDSCAPE, encodeInfo.isLandscape);
            jsonObject.put(ReportKeys.KEY_USING_BEAUTY, encodeInfo.usingBeauty);
            jsonObject.put(ReportKeys.KEY_USING_REVERB, encodeInfo.usingReverb);
            jsonObject.put(ReportKeys.KEY_USING_AUDIO_EFFECT, encodeInfo.usingAudioEffect);
            jsonObject.put(ReportKeys.KEY_USING_BGM_EFFECT, encodeInfo.usingBgmEffect);
            jsonObject.put(ReportKeys.KEY_IS_FRONT_MIRROR, encodeInfo.isFrontMirror);
            jsonObject.put(ReportKeys.KEY_IFRAME_INTERVAL, encodeInfo.iframeInterval);
            jsonObject.put(ReportKeys.KEY_SAMPLE_AUDIO_RATE, encodeInfo.sampleAudioRate);
            jsonObject.put(ReportKeys.KEY_VIDEO_ENCODE_PERF, encodeInfo.videoEncodePerf);
            jsonObject.put(ReportKeys.KEY_LIVE_SCENE, encodeInfo.liveScene);
            jsonObject.put(ReportKeys.KEY_DATE, date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Holds no encode settings: only the file count, the state, the fail code on failure, and the
     * date.
     */
    public static JSONObject buildPartRecordReport(int recordFileCount, boolean success, int failCode,
                                                   long date) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(ReportKeys.KEY_TYPE, ReportKeys.TYPE_REPORT);
            jsonObject.put(ReportKeys.KEY_BODY_TYPE, ReportKeys.BODY_PART_RECORD);
            jsonObject.put(ReportKeys.KEY_RECORD_FILE_COUNT, recordFileCount);
            if (success) {
                jsonObject.put(ReportKeys.KEY_PART_RECORD_STATE, ReportKeys.STATE_OK);
            } else {
                jsonObject.put(ReportKeys.KEY_PART_RECORD_STATE, ReportKeys.STATE_FAIL);
                jsonObject.put(ReportKeys.KEY_FAIL_CODE, failCode);
            }
            jsonObject.put(ReportKeys.KEY_DATE, date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The elapsed time comes before the file length here. Callers must keep this order, because
     * both parameters are longs and a swap would not be caught at compile time.
     */
    public static JSONObject buildComposeReport(boolean success, int failCode,
                                                long composeUsingTime, long composeFileLength,
                                                String clientAk,
                                                EncodeInfo encodeInfo, long date) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(ReportKeys.KEY_TYPE, ReportKeys.TYPE_REPORT);
            jsonObject.put(ReportKeys.KEY_BODY_TYPE, ReportKeys.BODY_COMPOSE);
            jsonObject.put(ReportKeys.KEY_COMPOSE_USING_TIME, composeUsingTime);
            jsonObject.put(ReportKeys.KEY_COMPOSE_FILE_LENGTH, composeFileLength);
            if (success) {
                jsonObject.put(ReportKeys.KEY_COMPOSE_STATE, ReportKeys.STATE_OK);
            } else {
                jsonObject.put(ReportKeys.KEY_COMPOSE_STATE, ReportKeys.STATE_FAIL);
                jsonObject.put(ReportKeys.KEY_FAIL_CODE, failCode);
            }

            jsonObject.put(ReportKeys.KEY_VIDEO_BITRATE, encodeInfo.videoBitrate);
            jsonObject.put(ReportKeys.KEY_AUDIO_BITRATE, encodeInfo.audioBitrate);
            jsonObject.put(ReportKeys.KEY_RESOLUTION, encodeInfo.resolution);
            jsonObject.put(ReportKeys.KEY_FRAMERATE, encodeInfo.framerate);
            jsonObject.put(ReportKeys.KEY_VIDEO_ENCODE_TYPE, encodeInfo.videoEncodeType);

            jsonObject.put(ReportKeys.KEY_USING_BEAUTY, encodeInfo.usingBeauty);
            jsonObject.put(ReportKeys.KEY_USING_REVERB, encodeInfo.usingReverb);
            jsonObject.put(ReportKeys.KEY_USING_AUDIO_EFFECT, encodeInfo.usingAudioEffect);
            jsonObject.put(ReportKeys.KEY_USING_TEXT_STICKER, encodeInfo.usingTextSticker);
            jsonObject.put(ReportKeys.KEY_USING_BITMAP_STICKER, encodeInfo.usingBitmapSticker);
            jsonObject.put(ReportKeys.KEY_USING_VIDEO_RANGE, encodeInfo.usingVideoRange);
            jsonObject.put(ReportKeys.KEY_USING_BGM_RANGE, encodeInfo.usingBgmRange);

            jsonObject.put(ReportKeys.KEY_VIDEO_ENCODE_PERF, encodeInfo.videoEncodePerf);
            jsonObject.put(ReportKeys.KEY_USING_SPEED, encodeInfo.usingSpeed);
            // client_ak is optional. It appears only when a non-null, non-empty value was
            // supplied.
            if (!TextUtils.isEmpty(clientAk)) {
                jsonObject.put(ReportKeys.KEY_CLIENT_AK, clientAk);
            }
            jsonObject.put(ReportKeys.KEY_DATE, date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns null instead of throwing when the context is null, the permission is not granted or
     * the platform refuses the identifier, so building the header never requires READ_PHONE_STATE.
     */
    private static String getDeviceId(Context context) {
        // The permission is checked first, so TelephonyManager is never asked for the id without
        // the grant.
        if (context == null
                || !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService may return null, and then the id stays null.
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                // newer platforms refuse device identifiers even with READ_PHONE_STATE
            }
        }
        return deviceId;
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            return false;
        }
        // checkCallingOrSelfPermission also counts the app's own grants outside an IPC call, so
        // this check works on the background init thread.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

}
