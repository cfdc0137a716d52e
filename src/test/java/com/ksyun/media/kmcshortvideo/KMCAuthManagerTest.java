/*
 * Tests the short video package's KMCAuthManager for token authorization. It covers no reachable
 * server, a local server that refuses, and entries cached in PrivateDataStore that either point at
 * a licence file already on disk or need it downloaded. Results land in heard as 0 or an error
 * code. Network paths answer on another thread and are polled with waitFor, while the empty-token
 * and fresh-cache-with-file cases answer before authorize returns. KmcTestSupport.reset runs
 * before and after each test, so the singletons start clean.
 */
package com.ksyun.media.kmcshortvideo;

import static com.ksyun.media.kmcshortvideo.KmcTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KMCAuthManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets background callbacks add while the test thread polls and reads.
     */
    private final List<Integer> heard = new CopyOnWriteArrayList<>(); // 0 for success, else the error code
    private final KMCAuthManager.AuthResultListener listener = new KMCAuthManager.AuthResultListener() {
        public void onSuccess() {
            heard.add(0);
        }

        public void onFailure(int errorCode) {
            heard.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        KmcTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        KmcTestSupport.reset();
    }

    @Test
    public void noTokenFailsAtOnce() {
        // An empty token fails before any network work: exactly one code is present without
        // waiting.
        KMCAuthManager.getInstance().authorize(context, "", listener);
        assertEquals(1, heard.size());
        assertEquals(Constants.AUTH_ERROR_UNKNOWN, (int) heard.get(0));
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // No local server is started for the auth host, so the request cannot connect. This ends
        // in the unknown error, with no licence path recorded.
        KMCAuthManager.getInstance().authorize(context, "some-token", listener);
        waitFor(() -> !heard.isEmpty());
        assertEquals(Constants.AUTH_ERROR_UNKNOWN, (int) heard.get(0));
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
        assertNull(KMCAuthManager.getInstance().getLicenseFilePath());
    }

    @Test
    public void refusingServer() throws Exception {
        KmcTestSupport.LocalServer server = new KmcTestSupport.LocalServer("license-api.example");
        try {
            server.put("/", "{\"Error\":{\"Code\":\"InvalidToken\"}}");
            // A 403 status carrying an error body must map to the token-not-valid code rather than
            // the unknown error.
            server.status.put("/", 403);
            KMCAuthManager.getInstance().authorize(context, "some-token", listener);
            waitFor(() -> !heard.isEmpty());
            assertEquals(Constants.AUTH_ERROR_TOKEN_NOT_VALID, (int) heard.get(0));
            assertFalse(KMCAuthManager.getInstance().isAuthorized());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerWithStaleCacheEntry() throws Exception {
        // The stored entry keeps no validity span, so once its recheck interval has passed it
        // still counts when the server cannot be reached.
        new PrivateDataStore(context).save(new PrivateDataEntry("https://cdn.example/lic/a.lic", 0, 3600));
        KMCAuthManager.getInstance().authorize(context, "some-token", listener);
        waitFor(() -> !heard.isEmpty());
        assertEquals(0, (int) heard.get(0));
    }

    @Test
    public void entryRules() {
        PrivateDataEntry fresh = new PrivateDataEntry("u", 60, 60);
        assertFalse(fresh.isExpired());
        assertTrue(fresh.isValid());
        PrivateDataEntry old = new PrivateDataEntry("u", 60, 60);
        // savedTime counts milliseconds: moving it back 61000 puts the entry one second past its
        // 60-second span. That makes it both expired and invalid.
        old.savedTime -= 61000;
        assertTrue(old.isExpired());
        assertFalse(old.isValid());

        // The store keeps url, time and recheck interval across instances, but not the validity span.
        new PrivateDataStore(context).save(fresh);
        // A new store instance reads the saved entry back from storage, so this checks persistence
        // and not a copy held in memory.
        PrivateDataEntry loaded = new PrivateDataStore(context).load();
        assertEquals("u", loaded.url);
        assertEquals(fresh.savedTime, loaded.savedTime);
        assertEquals(60, loaded.expireSeconds);
        // With the validity span lost, the loaded entry is not expired yet not valid, showing the
        // two checks are independent.
        assertEquals(0, loaded.validSeconds);
        assertFalse(loaded.isExpired());
        assertFalse(loaded.isValid());
        new PrivateDataStore(context).clear();
        // After clear, load returns null rather than an empty entry.
        assertNull(new PrivateDataStore(context).load());
    }

    @Test
    public void freshCacheEntryUsesLicenceFile() throws Exception {
        // The licence is looked for in the external cache directory under the URL's last path
        // segment. The result is compared as a canonical path.
        new PrivateDataStore(context).save(new PrivateDataEntry("https://cdn.example/lic/kmc.lic", 3600, 3600));
        File licence = new File(context.getExternalCacheDir(), "kmc.lic");
        Files.write(licence.toPath(), new byte[] {1, 2, 3});
        KMCAuthManager.getInstance().authorize(context, "some-token", listener);
        // The entry is fresh and the file exists, so success is already heard when authorize
        // returns, without any request.
        assertEquals(1, heard.size());
        assertEquals(0, (int) heard.get(0));
        assertEquals(licence.getCanonicalPath(), KMCAuthManager.getInstance().getLicenseFilePath());
    }

    @Test
    public void freshCacheEntryDownloadsMissingLicence() throws Exception {
        KmcTestSupport.LocalServer cdn = new KmcTestSupport.LocalServer("cdn.example");
        try {
            cdn.put("/lic/kmc.lic", "licence-bytes");
            new PrivateDataStore(context).save(new PrivateDataEntry("https://cdn.example/lic/kmc.lic", 3600, 3600));
            // The entry is fresh but the file is absent, so the manager fetches it from the local
            // server. The stored file must hold exactly the bytes served.
            KMCAuthManager.getInstance().authorize(context, "some-token", listener);
            waitFor(() -> !heard.isEmpty());
            assertEquals(0, (int) heard.get(0));
            File licence = new File(KMCAuthManager.getInstance().getLicenseFilePath());
            assertEquals("licence-bytes", new String(Files.readAllBytes(licence.toPath()), "UTF-8"));
        } finally {
            cdn.stop();
        }
    }
}
