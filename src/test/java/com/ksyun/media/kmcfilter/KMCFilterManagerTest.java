/*
 * Tests KMCFilterManager's fetch, download and downloaded checks against the catalog that
 * ArTestSupport writes to disk. One listener per operation appends text to a shared events list,
 * and a successful fetch keeps its list in fetched. This lets each test check both the outcome and
 * the order of callbacks. The manager and the auth manager are singletons; tearDown releases both
 * so that authorized state and fetched materials do not leak between tests.
 */
package com.ksyun.media.kmcfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sensetime.sensear.SenseArMaterial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMCFilterManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KMCFilterManager manager = KMCFilterManager.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Stays null unless a fetch succeeds. The failure tests assert exactly that.
     */
    private List<KMCArMaterial> fetched;

    private final KMCFilterManager.FetchMaterialListener fetchListener =
            new KMCFilterManager.FetchMaterialListener() {
                @Override
                public void onSuccess(List<KMCArMaterial> materials) {
                    fetched = materials;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    events.add("fetch failed " + errorCode + " " + errorMsg);
                }
            };

    private final KMCFilterManager.DownloadMaterialListener downloadListener =
            new KMCFilterManager.DownloadMaterialListener() {
                @Override
                public void onSuccess(KMCArMaterial material) {
                    events.add("downloaded " + material.id);
                }

                @Override
                public void onFailure(KMCArMaterial material, int errorCode, String errorMsg) {
                    events.add("download failed " + material.id + " " + errorCode);
                }

                @Override
                public void onProgress(KMCArMaterial material, float progress, int state) {
                    events.add("progress " + material.id + " " + progress);
                }
            };

    @After
    public void tearDown() {
        KMCFilterManager.getInstance().release();
        KMCAuthManager.getInstance().release();
    }

    @Test
    public void withoutAuthorizationEachCallReportsTheAuthState() throws Exception {
        ArTestSupport.writeCatalog(app);
        // Built by hand rather than fetched, so the download is tried without any catalog lookup
        // having run.
        SenseArMaterial sense = new SenseArMaterial();
        sense.id = "cat";
        KMCArMaterial material = new KMCArMaterial(sense);
        manager.fetchMaterials(app, "high", fetchListener);
        manager.downloadMaterial(app, material, downloadListener);
        // cat.zip is already on disk, yet the material reads as not downloaded while unauthorized.
        // Both calls fail with -1, and the event count of two shows no progress callback was made.
        assertFalse(manager.isMaterialDownloaded(app, material));
        assertNull(fetched);
        assertEquals("fetch failed -1 not authorized", events.get(0));
        assertEquals("download failed cat -1", events.get(1));
        assertEquals(2, events.size());
    }

    @Test
    public void fetchMapsTheGroupsMaterials() throws Exception {
        ArTestSupport.writeCatalog(app);
        ArTestSupport.authorizeBehindCheck(app);
        manager.fetchMaterials(app, "high", fetchListener);
        assertEquals(2, fetched.size());
        assertEquals("cat", fetched.get(0).id);
        assertEquals("Cat ears", fetched.get(0).name);
        // The thumbnail is resolved to a path inside the group directory. dog's entry has no
        // thumbnail field, so its thumbnail stays null.
        assertTrue(fetched.get(0).thumbnail.endsWith("sensear/ST201601/cat.png"));
        assertEquals("dog", fetched.get(1).id);
        assertNull(fetched.get(1).thumbnail);
        assertTrue(events.isEmpty());
    }

    @Test
    public void fetchWithoutAListGives2001() throws Exception {
        // No writeCatalog here, so materials.json is absent. The expected message names the group
        // that was looked up.
        ArTestSupport.authorizeBehindCheck(app);
        manager.fetchMaterials(app, "high", fetchListener);
        assertNull(fetched);
        assertEquals("fetch failed 2001 no material list for group ST201601", events.get(0));
    }

    @Test
    public void downloadedMaterialIsChecked() throws Exception {
        ArTestSupport.writeCatalog(app);
        ArTestSupport.authorizeBehindCheck(app);
        manager.fetchMaterials(app, "high", fetchListener);
        KMCArMaterial cat = fetched.get(0);
        assertFalse(manager.isMaterialDownloaded(app, cat));

        // The events are read right after the call, so progress 1.0 and then success must arrive
        // before downloadMaterial returns.
        manager.downloadMaterial(app, cat, downloadListener);
        assertEquals("progress cat 1.0", events.get(events.size() - 2));
        assertEquals("downloaded cat", events.get(events.size() - 1));
        assertTrue(manager.isMaterialDownloaded(app, cat));
        // dog was never downloaded, even though dog.zip exists in the catalog directory.
        assertFalse(manager.isMaterialDownloaded(app, fetched.get(1)));
    }
}
