/*
 * Drives RTC co-hosting end to end through RTCClient and KSYRtcStreamer. Registration fetches SIP
 * details from a plain HTTP auth server, and a call first looks up a domain on an HTTPS query
 * server. The tests assert the events and errors the client reports, the mixer layouts for the
 * remote picture, and the PCM that comes out of the audio mixer. Both servers start once for the
 * class. Their replies are chosen by static volatile flags that tests flip mid-run and the server
 * threads read, so a test that changes a flag must restore it.
 */
package com.ksyun.media.rtc.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;


import com.ksyun.media.streamer.filter.imgtex.ImgTexMixer;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * RTC co-hosting through RTCClient and KSYRtcStreamer, against a local auth server, a local
 * query server for the fixed query host (pointed here by the hosts file in the pom) and the
 * native engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RtcCoHostTest {
    /**
     * The auth server appends this to every sip_uid, so a caller "bob" is seen by peers as
     * "bob_t", whether or not the client set a unique name.
     */
    private static final String UNIQUE = "_t";
    private static HttpServer authServer;
    private static HttpsServer queryServer;
    private static volatile int authStatus = 200;
    private static volatile boolean authBroken;
    private static volatile int queryStatus = 200;
    private static volatile boolean queryBroken;
    private static SSLSocketFactory defaultTls;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 takes a free port; listen reads the real one back from the server's address.
        authServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        authServer.createContext("/auth", ex -> {
            // Keeps only the value of a leading uid= parameter, so "uid=reg" yields "reg"; a query
            // that does not match comes back whole.
            String uid = ex.getRequestURI().getQuery().replaceAll("^uid=([^&]*).*$", "$1");
            // The status and the body are chosen separately, so a 403 still carries the full JSON,
            // and authBroken sends a reply that has a token but none of the other fields.
            reply(ex, authStatus, authBroken ? "{\"token\":\"t\"}" : "{\"token\":\"tk\",\"sip_uid\":\""
                    + uid + UNIQUE + "\",\"domain\":\"rtc.local\",\"turn_server\":\"127.0.0.1\","
                    + "\"turn_port\":\"3478\",\"turn_user\":\"u\",\"turn_password\":\"p\"}");
        });
        authServer.start();
        // The test context trusts the same key store that supplies the server key, so the client's
        // HTTPS lookups accept the query server.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = "rtctest".toCharArray();
        try (FileInputStream in = new FileInputStream("target/rtc-test.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Saved before the swap so stopServers can put the process-wide default back.
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        queryServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("rtc.example"), 6001), 0);
        queryServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        queryServer.createContext("/querydomain", ex -> reply(ex, queryStatus,
                queryBroken ? "[]" : "{\"domain\":\"rtc.local\"}"));
        queryServer.start();
    }

    @AfterClass
    public static void stopServers() {
        authServer.stop(0);
        queryServer.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] data = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** What reaches the client's event and error listeners, in order: E(event):arg, X(type):code. */
    private static class Events implements RTCClient.RTCEventChangedListener, RTCClient.RTCErrorListener {
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void onEventChanged(int event, Object arg) {
            // Entries read like "E2:200" for event 2 with argument 200, or "X-1:403" for error
            // type -1 with code 403.
            log.add("E" + event + (arg == null ? "" : ":" + arg));
        }

        @Override
        public void onError(int type, int code) {
            log.add("X" + type + ":" + code);
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, because listener callbacks may only run once
            // posted tasks are processed.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static void awaitEvent(Events events, String event) throws Exception {
        await(() -> events.log.contains(event));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Events setUp(RTCClient client, String uid) {
        client.setRTCUniqueName(UNIQUE);
        return listen(client, uid);
    }

    /** Listens to the client and gives it its auth details, but no unique name. */
    private static Events listen(RTCClient client, String uid) {
        Events events = new Events();
        client.setRTCEventListener(events);
        client.setRTCErrorListener(events);
        // Points the client at this run's auth server and passes the uid both in the query and as
        // its own argument.
        client.setRTCAuthInfo("http://127.0.0.1:" + authServer.getAddress().getPort(), "uid=" + uid, uid);
        // A streamer's client arrives with a target size already set, and this check keeps it.
        if (client.getRTCTargetWidth() == 0) {
            client.setPreviewResolution(640, 360);
        }
        return events;
    }

    @Test
    public void registersAndUnregisters() throws Exception {
        RTCClient client = new RTCClient(context(), new GLRender());
        Events events = setUp(client, "reg");
        client.registerRTC();
        awaitEvent(events, "E" + RTCClient.RTC_EVENT_REGISTED);
        client.unRegisterRTC();
        awaitEvent(events, "E" + RTCClient.RTC_EVENT_UNREGISTED + ":200");
        // Exactly these three entries, in this order, may appear: no error and no extra event.
        assertEquals("[E1, E2:0, E2:200]", events.log.toString());
        client.release();
    }

    @Test
    public void reportsServerFailures() throws Exception {
        RTCClient client = new RTCClient(context(), new GLRender());
        Events events = setUp(client, "bad");
        try {
            // Each server fault is set before the call it should break and cleared before the next
            // step, so each step sees a single failure.
            authStatus = 403;
            client.registerRTC();
            awaitEvent(events, "X" + RTCClient.RTC_ERROR_AUTH_FAILED + ":403");
            authStatus = 200;
            authBroken = true;
            client.registerRTC();
            awaitEvent(events, "X-1:" + RTCClient.RTC_RESPOSE_ERROR_REGISTER_AUTH_PARSE_FAILED);
            authBroken = false;
            client.registerRTC();
            awaitEvent(events, "E1");
            queryStatus = 404;
            client.startCall("nobody");
            awaitEvent(events, "X" + RTCClient.RTC_ERROR_STARTED_FAILED + ":404");
            queryStatus = 200;
            queryBroken = true;
            client.startCall("nobody");
            awaitEvent(events, "X-3:" + RTCClient.RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED);
            assertFalse(client.getRTCChating());

            // A network change re-registers; a refused auth is retried once, and both are reported.
            authStatus = 403;
            // The private network-change hook is called by reflection to make the client register
            // again.
            Method networkChanged = RTCClient.class.getDeclaredMethod("onNetworkChanged");
            networkChanged.setAccessible(true);
            networkChanged.invoke(client);
            Callable<Long> refusals = () -> events.log.stream().filter("X-1:403"::equals).count();
            // Three refusals in all: one from the first register call, then the re-registration
            // and its single retry.
            await(() -> refusals.call() == 3);
            // A further wait and idle confirm that no fourth attempt follows the retry.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3L, (long) refusals.call());
        } finally {
            authStatus = 200;
            authBroken = false;
            queryStatus = 200;
            queryBroken = false;
            client.release();
        }
    }

    /** Opens the streamer's mixers and GL thread to the test. */
    private static class Streamer extends KSYRtcStreamer {
        Streamer(Context context) {
            super(context);
        }

        ImgTexMixer mixer(boolean preview) {
            // The protected mixers of the superclass, one for the stream and one for the preview.
            return preview ? mImgTexPreviewMixer : mImgTexMixer;
        }

        /** Waits until the GL thread has run everything queued so far. */
        void drainGL() throws InterruptedException {
            CountDownLatch done = new CountDownLatch(1);
            // The latch counts down only when the GL thread reaches this event, after everything
            // queued before it.
            mGLRender.queueEvent(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }

        List<Short> mixAudio(short value, int frames) {
            List<Short> first = new ArrayList<>();
            SinkPin<AudioBufFrame> probe = new SinkPin<AudioBufFrame>() {
                @Override
                public void onFormatChanged(Object format) {
                }

                @Override
                public void onFrameAvailable(AudioBufFrame frame) {
                    // Records only the first sample of each mixed frame, read in native order to
                    // match how the input was written.
                    first.add(frame.buf.order(ByteOrder.nativeOrder()).getShort(0));
                }
            };
            mAudioMixer.getSrcPin().connect(probe);
            for (int i = 0; i < frames; i++) {
                // 640 bytes hold 320 16-bit samples, all set to value; timestamps advance by 20
                // per frame.
                ByteBuffer pcm = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder());
                while (pcm.hasRemaining()) {
                    pcm.putShort(value);
                }
                pcm.flip();
                getAudioCapture().putFrame(new AudioBufFrame(MIC, pcm, i * 20));
            }
            // Disconnecting the probe stops later calls from recording into an older list.
            mAudioMixer.getSrcPin().disconnect(probe, false);
            return first;
        }
    }

    private static final AudioBufFormat MIC = new AudioBufFormat(1, 16000, 1);

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void callMixesRemoteIntoStreamAndPreview() throws Exception {
        Streamer streamer = new Streamer(RuntimeEnvironment.getApplication());
        streamer.setPreviewResolution(360, 640);
        streamer.startCameraPreview();
        RTCClient client = streamer.getRtcClient();
        Events events = setUp(client, "host");
        client.registerRTC();
        awaitEvent(events, "E1");
        client.startCall("echo");
        awaitEvent(events, "E" + RTCClient.RTC_EVENT_STARTED);
        assertTrue(client.getRTCChating());

        streamer.getCameraCapture().updateFrame(ByteBuffer.allocateDirect(360 * 640 * 4), 360 * 4, 360, 640);
        streamer.drainGL();
        // the local video went out at the RTC size (half of the preview, sides rounded up to 8)
        // and came back from the peer
        assertEquals(184, client.getRemoteImgFormat().width);
        assertEquals(320, client.getRemoteImgFormat().height);
        for (boolean preview : new boolean[]{false, true}) {
            ImgTexMixer mixer = streamer.mixer(preview);
            // Pin 3 carries the remote picture: full-frame main on pin 0 and a sub-screen at the
            // top right.
            assertTrue(mixer.getSinkPin(3).isConnected());
            assertRect(new RectF(0, 0, 1, 1), mixer.getRenderRect(0));
            assertRect(new RectF(0.65f, 0, 1.0f, 0.3f), mixer.getRenderRect(3));
        }

        streamer.updateRTCResolutionScale(0.25f);
        streamer.getCameraCapture().updateFrame(ByteBuffer.allocateDirect(360 * 640 * 4), 360 * 4, 360, 640);
        streamer.drainGL();
        // A scale of 0.25 gives 90x160, and 90 rounds up to 96.
        assertEquals(96, client.getRemoteImgFormat().width);
        assertEquals(160, client.getRemoteImgFormat().height);

        streamer.setRTCSubScreenRect(0.1f, 0.1f, 0.4f, 0.4f, RTCConstants.SCALING_MODE_CENTER_CROP);
        streamer.switchRTCMainScreen();
        assertEquals(RTCConstants.RTC_MAIN_SCREEN_REMOTE, streamer.getRTCMainScreen());
        // The sub-screen is given as x, y, width, height, so 0.1 + 0.4 gives a right and bottom of
        // 0.5.
        assertRect(new RectF(0.1f, 0.1f, 0.5f, 0.5f), streamer.getRTCSubScreenRect());
        assertRect(new RectF(0, 0, 1, 1), streamer.mixer(false).getRenderRect(0));
        // turned to landscape, the portrait remote is fitted to the full height and centred
        streamer.setRotateDegrees(90);
        RectF main = streamer.mixer(false).getRenderRect(0);
        // In a 640x360 frame the 96x160 remote fitted to height 360 is 216 wide: 216 / 640 =
        // 0.3375, centred at (640 - 216) / 2 / 640 = 0.33125.
        assertEquals(0.33125f, main.left, 1e-4f);
        assertEquals(0.3375f, main.width(), 1e-4f);
        assertEquals(1f, main.height(), 1e-4f);
        streamer.setRotateDegrees(0);

        // the peer's audio is mixed after the microphone's, at the remote volume
        assertEquals(Arrays.asList((short) 1000, (short) 2000), streamer.mixAudio((short) 1000, 2));
        streamer.setRTCRemoteVoiceVolume(0.5f);
        // At a remote volume of 0.5 the peer adds 500, so 1000 + 500 = 1500.
        assertEquals((short) 1500, (short) streamer.mixAudio((short) 1000, 2).get(1));
        streamer.setMuteAudio(true);
        assertEquals((short) 0, (short) streamer.mixAudio((short) 1000, 2).get(1));
        streamer.setMuteAudio(false);

        streamer.setNoVideoMode(true);
        // No-video mode disconnects the main picture pin but leaves the audio mix at its 1500.
        assertFalse(streamer.mixer(false).getSinkPin(0).isConnected());
        assertEquals((short) 1500, (short) streamer.mixAudio((short) 1000, 2).get(1));

        // a pause stops the microphone and drops the peer's audio until the resume
        streamer.onPause();
        // While paused a one-frame run produces no mixed frames at all.
        assertTrue(streamer.mixAudio((short) 1000, 1).isEmpty());
        streamer.onResume();
        assertEquals(Arrays.asList((short) 1000, (short) 1500), streamer.mixAudio((short) 1000, 2));

        client.stopCall();
        awaitEvent(events, "E" + RTCClient.RTC_EVENT_STOPPED + ":200");
        assertFalse(client.getRTCChating());
        assertFalse(streamer.mixer(true).getSinkPin(3).isConnected());
        // After the call the remote pin is free and the local picture pin is connected again.
        assertTrue(streamer.mixer(true).getSinkPin(0).isConnected());
        streamer.release();
    }

    @Test
    public void answersAndRejectsIncomingCalls() throws Exception {
        RTCClient alice = new RTCClient(RuntimeEnvironment.getApplication(), new GLRender());
        RTCClient bob = new RTCClient(RuntimeEnvironment.getApplication(), new GLRender());
        // Alice sets no unique name, but the auth reply still makes her SIP name carry the suffix.
        Events a = listen(alice, "alice"); // the server still names her alice_t
        Events b = setUp(bob, "bob");
        alice.registerRTC();
        bob.registerRTC();
        awaitEvent(a, "E1");
        awaitEvent(b, "E1");

        bob.startCall("alice");
        // The incoming-call event carries the caller's SIP name, bob plus the suffix.
        awaitEvent(a, "E" + RTCClient.RTC_EVENT_CALL_COMMING + ":bob" + UNIQUE);
        alice.answerCall();
        awaitEvent(a, "E3");
        awaitEvent(b, "E3");
        assertTrue(alice.getRTCChating() && bob.getRTCChating());
        alice.stopCall();
        awaitEvent(a, "E4:200");
        awaitEvent(b, "E4:200");

        // The logs are cleared so the second round's waits cannot match events left from the first
        // call.
        a.log.clear();
        b.log.clear();
        bob.startCall("alice");
        awaitEvent(a, "E5:bob" + UNIQUE);
        alice.rejectCall();
        // The caller sees the rejection as a start failure with code 603, and the callee sees the
        // call end.
        awaitEvent(b, "X" + RTCClient.RTC_ERROR_STARTED_FAILED + ":603");
        awaitEvent(a, "E4:200");
        assertFalse(alice.getRTCChating() || bob.getRTCChating());
        alice.release();
        bob.release();
    }
}
