/*
 * Tests KMCMaterialManager against a local server that serves the material lists, material files
 * and licences. fetch clears the events and waits for the list callback. downloadMaterial reports
 * through a listener that also records the file length at success, and path and downloaded checks
 * are then compared with the external cache directory. Every test resets the singletons and starts
 * a fresh server, and tearDown stops it, so no list or cached material carries over.
 */
package com.ksyun.media.kmcshortvideo;

import static com.ksyun.media.kmcshortvideo.KmcTestSupport.CDN;
import static com.ksyun.media.kmcshortvideo.KmcTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KMCMaterialManagerTest {
    /**
     * Indexed by material type: 0 is theme, 1 music, 2 filter. The tests serve LISTS[type] for the
     * type they fetch.
     */
    static final String[] LISTS = {"/shortvideo/resource/theme/theme.json",
            "/shortvideo/resource/music/music.json", "/shortvideo/resource/filter/filter.json"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final KMCMaterialManager manager = KMCMaterialManager.getInstance();
    /**
     * Callbacks come from background threads while the test thread polls, hence a copy-on-write
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private List<KMCMaterial> fetched;
    private KmcTestSupport.LocalServer cdn;

    private final KMCMaterialManager.FetchMaterialListener fetchListener = new KMCMaterialManager.FetchMaterialListener() {
        public void onSuccess(List<KMCMaterial> materials) {
            fetched = materials;
            events.add("list");
        }

        public void onFailure(int code, String message) {
            events.add("list failed " + code);
        }
    };

    private final KMCMaterialManager.DownloadMaterialListener downloadListener = new KMCMaterialManager.DownloadMaterialListener() {
        public void onSuccess(KMCMaterial material) {
            // the file must be at its path, complete, when success is reported
            events.add("got " + material.id + " " + new File(manager.getMaterialPath(material)).length());
        }

        public void onFailure(KMCMaterial material, int code, String message) {
            events.add("failed " + material.id + " " + code);
        }

        public void onProgress(KMCMaterial material, float percent, int totalBytes) {
        }
    };

    /** One list entry; the licence URL is left out when licence is null. */
    static String item(String id, String name, int type, String licence) {
        // Example: item("id0", "warm.theme", 0, "id0.lic") gives material URL CDN/m/warm.theme,
        // thumbnail CDN/t/id0.png, licence URL CDN/l/id0.lic and strType "0" as a string.
        return "{\"strID\":\"" + id + "\",\"strName\":\"" + name + "\",\"strMaterialURL\":\"" + CDN + "/m/" + name
                + "\",\"strThumbnailURL\":\"" + CDN + "/t/" + id + ".png\",\"strThumbnailName\":\"" + id + ".png\","
                + (licence == null ? "" : "\"licenseURL\":\"" + CDN + "/l/" + licence + "\",")
                + "\"strType\":\"" + type + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        KmcTestSupport.reset();
        cdn = new KmcTestSupport.LocalServer("cdn.example");
    }

    @After
    public void tearDown() throws Exception {
        cdn.stop();
        KmcTestSupport.reset();
    }

    /**
     * Clearing first means waitFor sees only this fetch's outcome, and a fetch's outcome is a
     * single event.
     */
    private void fetch(int type) throws Exception {
        events.clear();
        manager.fetchMaterials(context, type, fetchListener);
        waitFor(() -> !events.isEmpty());
    }

    @Test
    public void listsDownloadsAndPaths() throws Exception {
        KmcTestSupport.authorizeForTest();
        String[] names = {"warm.theme", "beat.mp4", "mono.videofx"};
        for (int type = 0; type < 3; type++) {
            // For each type the server gets one list entry, its material file and, under the same
            // id, a licence.
            cdn.put(LISTS[type], "{\"SE_LIST\":[" + item("id" + type, names[type], type, "id" + type + ".lic") + "]}");
            cdn.put("/m/" + names[type], "material " + type);
            cdn.put("/l/id" + type + ".lic", "licence " + type);

            fetch(type);
            assertEquals("[list]", events.toString());
            KMCMaterial m = fetched.get(0);
            assertEquals("id" + type, m.id);
            assertEquals(names[type], m.materialName);
            assertEquals(type, m.type);
            // Before a download the material is not downloaded and has no path. The path is only
            // given once the file is complete.
            assertFalse(manager.isMaterialDownloaded(m));
            assertNull(manager.getMaterialPath(m));

            events.clear();
            manager.downloadMaterial(context, m, downloadListener);
            final boolean licensed = type != 1;
            // The licence arrives separately from the material's success callback, so licensed
            // types also wait until a licence path exists.
            waitFor(() -> !events.isEmpty() && (!licensed || manager.getLicensePath(m) != null));
            assertEquals("[got id" + type + " " + ("material " + type).length() + "]", events.toString());
            assertTrue(manager.isMaterialDownloaded(m));
            File file = new File(manager.getMaterialPath(m));
            // The material is stored in the external cache directory under its materialName, as a
            // canonical path.
            assertEquals(new File(context.getExternalCacheDir(), names[type]).getCanonicalPath(), file.getPath());
            assertEquals("material " + type, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            if (licensed) {
                File licence = new File(manager.getLicensePath(m));
                assertEquals("licence " + type, new String(Files.readAllBytes(licence.toPath()), "UTF-8"));
            } else {
                assertNull(manager.getLicensePath(m)); // music carries no licence
            }
        }

        // A later session finds the files in place: the theme is downloaded, with its licence.
        KmcTestSupport.reset();
        KmcTestSupport.authorizeForTest();
        KMCMaterialManager later = KMCMaterialManager.getInstance();
        events.clear();
        later.fetchMaterials(context, 0, fetchListener);
        waitFor(() -> !events.isEmpty());
        assertTrue(later.isMaterialDownloaded(fetched.get(0)));
        assertEquals(new File(context.getExternalCacheDir(), "id0.lic").getCanonicalPath(),
                later.getLicensePath(fetched.get(0)));
    }

    @Test
    public void refusedWhenNotAuthorized() throws Exception {
        KMCMaterial m = new KMCMaterial();
        m.id = "id0";
        manager.fetchMaterials(context, 0, fetchListener);
        manager.downloadMaterial(context, m, downloadListener);
        // Both calls fail with -1 before returning, since the events are read without waiting.
        assertEquals("[list failed -1, failed id0 -1]", events.toString());
        assertFalse(manager.isMaterialDownloaded(m));
    }

    @Test
    public void releasedRequestCallsNoOne() {
        // The request is released before doInBackground runs. The connection to port 1 is refused,
        // and the listener must still not be called.
        KMCHttpRequest request = new KMCHttpRequest((code, data) -> events.add("response " + code));
        request.release();
        request.doInBackground("http://127.0.0.1:1/"); // refused
        assertEquals("[]", events.toString());
    }

    @Test
    public void unknownTypeAndServerErrors() throws Exception {
        KmcTestSupport.authorizeForTest();
        // Type 7 is outside the three list types. Both entries carry no licence URL.
        cdn.put(LISTS[0], "{\"SE_LIST\":[" + item("odd", "odd.pkg", 7, null) + "," + item("gone", "gone.theme", 0, null) + "]}");
        fetch(0);
        assertEquals(2, fetched.size());
        KMCMaterial odd = fetched.get(0);
        KMCMaterial gone = fetched.get(1);
        assertEquals(7, odd.type);

        // A listed material of an unknown type is never cached; an unlisted id is refused too.
        KMCMaterial unlisted = new KMCMaterial();
        unlisted.id = "nope";
        events.clear();
        manager.downloadMaterial(context, odd, downloadListener);
        manager.downloadMaterial(context, unlisted, downloadListener);
        // Both refusals arrive synchronously with 3002, and nothing is cached for the odd type.
        assertEquals("[failed odd 3002, failed nope 3002]", events.toString());
        assertFalse(manager.isMaterialDownloaded(odd));
        assertNull(manager.getMaterialPath(odd));

        // The material file is missing on the server.
        events.clear();
        manager.downloadMaterial(context, gone, downloadListener);
        waitFor(() -> !events.isEmpty());
        assertEquals("[failed gone 3001]", events.toString());
        assertFalse(manager.isMaterialDownloaded(gone));
        // A failed download leaves no partial file under the material name plus .tmp.
        assertFalse(new File(context.getExternalCacheDir(), "gone.theme.tmp").exists());

        cdn.put(LISTS[1], "server error");
        cdn.status.put(LISTS[1], 500);
        fetch(1);
        // A 500 status gives 2001. A body that parses but lacks SE_LIST gives 2002.
        assertEquals("[list failed 2001]", events.toString());
        cdn.put(LISTS[2], "{\"LIST\":[]}");
        fetch(2);
        assertEquals("[list failed 2002]", events.toString());

        // A licence URL with no file name in it: the licence download fails.
        cdn.put(LISTS[2], "{\"SE_LIST\":[" + item("bare", "bare.videofx", 2, "nameless") + "]}");
        cdn.put("/m/bare.videofx", "fx");
        cdn.put("/l/nameless", "licence");
        fetch(2);
        events.clear();
        manager.downloadMaterial(context, fetched.get(0), downloadListener);
        waitFor(() -> events.size() == 2);
        // The material succeeds first with its 2 bytes, and then the licence alone fails with
        // 3001. The material's download is not undone.
        assertEquals("[got bare 2, failed bare 3001]", events.toString());
        assertNull(manager.getLicensePath(fetched.get(0)));
    }
}
