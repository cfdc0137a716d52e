/*
 * Drives the StatReporter singleton through a listener that collects every report as text, then
 * picks reports by body type and checks their JSON fields. The name helpers and the device-id
 * header are checked directly, without the listener.
 */
package com.ksyun.media.shortvideo.stats;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {
    /**
     * Scans from the newest report back, so the latest report of a kind wins; returns null when no
     * report has that body type.
     */
    private static JSONObject last(List<String> out, String bodyType) throws Exception {
        for (int i = out.size() - 1; i >= 0; i--) {
            JSONObject object = new JSONObject(out.get(i));
            if (bodyType.equals(object.optString(ReportKeys.KEY_BODY_TYPE))) {
                return object;
            }
        }
        return null;
    }

    @Test
    public void reportsCarryTheValuesGiven() throws Exception {
        final List<String> out = new ArrayList<>();
        StatReporter reporter = StatReporter.getInstance();
        // the log client is set up on a thread of its own, which shares the listener's buffer
        java.lang.reflect.Field init = StatReporter.class.getDeclaredField("reportThread");
        init.setAccessible(true);
        ((Thread) init.get(reporter)).join();
        // The listener is set only after the set-up thread has finished, so that thread's use of
        // the buffer cannot overlap the reports below.
        reporter.setListener(new StatReporter.OutputListener() {
            // Synchronized so that appends to the plain ArrayList from different reporting threads
            // cannot interleave.
            @Override
            public synchronized void onOutput(StringBuilder sb) {
                out.add(sb.toString());
            }
        });
        ReportBuilder.EncodeInfo info = new ReportBuilder.EncodeInfo();
        info.videoBitrate = 800;
        info.resolution = reporter.resolutionToString(1280, 720);
        reporter.setClientAk("ak1");
        long before = System.currentTimeMillis();
        // Compose with false and code 0 must read as OK and carry no fail-code key. Record with
        // true and code -7 reads as failed and carries -7. The same EncodeInfo fills both reports.
        reporter.reportCompose(false, 0, 2048, 1500, info);
        reporter.reportRecord(true, -7, 3000, info);
        reporter.reportPartRecord(3, false, 0);

        JSONObject compose = last(out, ReportKeys.BODY_COMPOSE);
        assertEquals(2048, compose.getLong(ReportKeys.KEY_COMPOSE_FILE_LENGTH));
        assertEquals(1500, compose.getLong(ReportKeys.KEY_COMPOSE_USING_TIME));
        assertEquals(ReportKeys.STATE_OK, compose.getString(ReportKeys.KEY_COMPOSE_STATE));
        assertFalse(compose.has(ReportKeys.KEY_FAIL_CODE));
        assertEquals("ak1", compose.getString(ReportKeys.KEY_CLIENT_AK));
        assertEquals("1280x720", compose.getString(ReportKeys.KEY_RESOLUTION));
        // The date must be at or after the time taken just before reporting, so it is stamped at
        // report time on the same clock.
        assertTrue(compose.getLong(ReportKeys.KEY_DATE) >= before);

        JSONObject record = last(out, ReportKeys.BODY_RECORD);
        assertEquals(ReportKeys.STATE_FAIL, record.getString(ReportKeys.KEY_RECORDING_STATE));
        assertEquals(-7, record.getInt(ReportKeys.KEY_FAIL_CODE));
        assertEquals(800, record.getInt(ReportKeys.KEY_VIDEO_BITRATE));
        assertEquals(3, last(out, ReportKeys.BODY_PART_RECORD).getInt(ReportKeys.KEY_RECORD_FILE_COUNT));
    }

    @Test
    public void encodeNamesFollowMethodAndCodec() {
        StatReporter reporter = StatReporter.getInstance();
        // Each pair goes in as method then codec, as the test name says; a pair with no match
        // gives VALUE_UNKNOWN.
        assertEquals(ReportKeys.VALUE_SOFT_265, reporter.videoEncodeTypeName(3, 2));
        assertEquals(ReportKeys.VALUE_HARD_264, reporter.videoEncodeTypeName(2, 7));
        assertEquals(ReportKeys.VALUE_UNKNOWN, reporter.videoEncodeTypeName(0, 1));
        assertEquals(ReportKeys.VALUE_AT_AAC_HEV2, reporter.audioEncodeTypeName(2, 28));
        assertEquals(ReportKeys.VALUE_UNKNOWN, reporter.performanceModeName(2, 1));
        assertEquals(ReportKeys.SCENE_GAME, reporter.sceneName(1, 2));
        // -1999 ms gives -1 rather than -2, so the conversion truncates toward zero.
        assertEquals(-1, reporter.toSeconds(-1999));
    }

    @Test
    public void aDeviceIdThePlatformRefusesReadsUnknown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so that the refusal comes from the telephony service itself
        // rather than from a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // as from Android 10, which refuses the identifier to apps that hold the permission
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        assertEquals(ReportKeys.VALUE_UNKNOWN,
                ReportBuilder.buildHeader(app).getString(ReportKeys.KEY_DEV_ID));
    }
}
