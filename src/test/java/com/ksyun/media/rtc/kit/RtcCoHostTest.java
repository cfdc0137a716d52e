package com.ksyun.media.rtc.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;


import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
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

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * RTC co-hosting through RTCClient and KSYRtcStreamer, against a local auth server, a local
 * query server for the fixed query host (pointed here by the hosts file in the pom) and the
 * native engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RtcCoHostTest {
    private static final String UNIQUE = "_t";
    private static HttpServer authServer;
    private static HttpsServer queryServer;
    private static volatile int authStatus = 200;
    private static volatile boolean authBroken;

    @BeforeClass
    public static void startServers() throws Exception {
        authServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        authServer.createContext("/auth", ex -> {
            String uid = ex.getRequestURI().getQuery().replaceAll("^uid=([^&]*).*$", "$1");
            reply(ex, authStatus, authBroken ? "{\"token\":\"t\"}" : "{\"token\":\"tk\",\"sip_uid\":\""
                    + uid + UNIQUE + "\",\"domain\":\"rtc.local\",\"turn_server\":\"127.0.0.1\","
                    + "\"turn_port\":\"3478\",\"turn_user\":\"u\",\"turn_password\":\"p\"}");
        });
        authServer.start();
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
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        queryServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 6001), 0);
        queryServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        queryServer.createContext("/querydomain", ex -> reply(ex, 200, "{\"domain\":\"rtc.local\"}"));
        queryServer.start();
    }

    @AfterClass
    public static void stopServers() {
        authServer.stop(0);
        queryServer.stop(0);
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
        Events events = new Events();
        client.setRTCEventListener(events);
        client.setRTCErrorListener(events);
        client.setRTCAuthInfo("http://127.0.0.1:" + authServer.getAddress().getPort(), "uid=" + uid, uid);
        client.setRTCUniqueName(UNIQUE);
        client.setPreviewResolution(640, 360);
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
        assertEquals("[E1, E2:0, E2:200]", events.log.toString());
        client.release();
    }

    @Test
    public void reportsAuthAndParseFailures() throws Exception {
        RTCClient client = new RTCClient(context(), new GLRender());
        Events events = setUp(client, "bad");
        try {
            authStatus = 403;
            client.registerRTC();
            awaitEvent(events, "X" + RTCClient.RTC_ERROR_AUTH_FAILED + ":403");
            authStatus = 200;
            authBroken = true;
            client.registerRTC();
            awaitEvent(events, "X-1:" + RTCClient.RTC_RESPOSE_ERROR_REGISTER_AUTH_PARSE_FAILED);
        } finally {
            authStatus = 200;
            authBroken = false;
            client.release();
        }
    }
}
