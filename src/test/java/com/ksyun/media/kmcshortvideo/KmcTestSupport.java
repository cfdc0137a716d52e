/*
 * Helpers shared by the short-video tests. Reflection clears the static state of the managers and
 * engine and can force the licence state. A wait loop pumps Robolectric's main looper until a
 * condition holds, jcodec writes small MP4 clips, and a local HTTPS server answers requests sent
 * to fixed hosts. reset nulls the instance field that authorizeForTest writes through, so
 * authorizeForTest only lasts if it is called after reset. Each LocalServer swaps the process-wide
 * default HTTPS socket factory and puts back the one it found, so servers must be stopped in
 * reverse order of creation.
 */
package com.ksyun.media.kmcshortvideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Shared pieces of the part-002 tests: singletons, waiting, local servers and test media. */
class KmcTestSupport {
    static final String CDN = "https://cdn.example";

    /** Forgets the shared managers and engine so that each test starts unauthorized and empty. */
    static void reset() throws Exception {
        // Nulling the three static fields leaves none of them holding an object from an earlier
        // test; the engine context is then closed through its own static call.
        setStatic(KMCAuthManager.class, "instance", null);
        setStatic(KMCMaterialManager.class, "sInstance", null);
        setStatic(KMCShortVideo.class, "streamingContext", null);
        com.meicam.sdk.NvsStreamingContext.close();
    }

    /** Sets the licence state as a passed check would; for tests only. */
    static void authorizeForTest() throws Exception {
        // Writes the field directly on the object getInstance returns, so no licence check runs at
        // all.
        Field f = KMCAuthManager.class.getDeclaredField("authState");
        f.setAccessible(true);
        f.setInt(KMCAuthManager.getInstance(), Constants.AUTH_SUCCESS);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass, so one that already holds returns at once;
        // fail throws an AssertionError, which ends the loop after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks already posted to the main looper; the short sleep then gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Writes an MP4 of blank H.264 frames and mono silent PCM of the same length. */
    static File mp4(File file, int width, int height, int fps, int frames, int sampleRate) throws Exception {
        try (SeekableByteChannel ch = NIOUtils.writableChannel(file)) {
            SinkImpl sink = SinkImpl.createWithStream(ch, Format.MOV, Codec.H264, Codec.PCM);
            sink.init();
            for (int i = 0; i < frames; i++) {
                // Frame i is a key frame with timestamp i at timescale fps and duration 1, so it
                // sits at i/fps seconds.
                Packet p = Packet.createPacket(null, i, fps, 1, i, Packet.FrameType.KEY, null);
                Picture pic = Picture.create(width, height, sink.getInputColor());
                sink.outputVideoFrame(new VideoFrameWithPacket(p, new PixelStore.LoanerPicture(pic, 0)));
            }
            AudioFormat af = AudioFormat.MONO_S16_LE(sampleRate);
            // Audio length in samples matches the video: at 48000 Hz, 30 fps and 60 frames, 48000
            // * 60 / 30 = 96000 samples, two seconds; integer division drops any remainder.
            int samples = sampleRate * frames / fps;
            // All the audio goes out as one key packet of zeroed bytes; framesToBytes gives two
            // bytes per mono 16-bit sample, 192000 bytes in the example above.
            sink.outputAudioPacket(Packet.createPacket(ByteBuffer.allocate(af.framesToBytes(samples)), 0,
                    sampleRate, samples, 0, Packet.FrameType.KEY, null), AudioCodecMeta.fromAudioFormat(af));
            sink.finish();
        }
        return file;
    }

    /**
     * Stand-in for a server the code names (the material CDN, or a licence server that refuses):
     * HTTPS on host:443, which src/test/hosts maps to this machine. It serves the bodies
     * put in {@link #files} with the status in {@link #status} (200 if none), else 404.
     */
    static class LocalServer {
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, Integer> status = new ConcurrentHashMap<>();
        private final HttpsServer server;
        /**
         * Captured as a field initialiser, which runs before the constructor body installs the
         * test factory, so stop restores whatever was in force before this server.
         */
        private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

        LocalServer(String host) throws Exception {
            char[] pass = "testpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("src/test/resources/kmc-test-server.p12")) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trusting the key store that holds the server's own key makes clients using this
            // context accept its certificate.
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // The code's HTTPS connections trust this server's certificate until stop().
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            server = HttpsServer.create();
            for (int tries = 0; ; tries++) { // a stopped server may hold the port for up to a second
                try {
                    server.bind(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
                    break;
                } catch (BindException e) {
                    // Up to 51 bind attempts 100 ms apart, about five seconds in all, before the
                    // BindException is passed on.
                    if (tries == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = files.get(path);
                Integer code = status.get(path);
                // A path with a body gets its status or 200. A path without one gets "not found"
                // with its status or 404, so a status alone can make a path refuse, for example
                // with 403.
                if (body == null) {
                    body = "not found".getBytes(Charset.forName("UTF-8"));
                    code = code == null ? 404 : code;
                }
                exchange.sendResponseHeaders(code == null ? 200 : code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        void put(String path, String body) {
            // Replaces any earlier body for the path; the concurrent maps let tests change
            // responses while the server thread reads them.
            files.put(path, body.getBytes(Charset.forName("UTF-8")));
        }

        void stop() {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }
}
