/*
 * Exercises the failure paths of the filter package's KMCAuthManager under Robolectric. Each test
 * shapes the manifest settings, the context or the network state. It then calls authorize with a
 * listener that counts successes and records error codes in order, and checks what was heard along
 * with the manager's state. The manager is a singleton, so tearDown releases it after every test.
 */
package com.ksyun.media.kmcfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMCAuthManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes are kept in arrival order, so a test can compare the whole list, such as two calls
     * giving [1005, 1005].
     */
    private final List<Integer> failures = new ArrayList<>();
    private int successes;
    private final KMCAuthManager.AuthResultListener listener = new KMCAuthManager.AuthResultListener() {
        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure(int errorCode) {
            failures.add(errorCode);
        }
    };

    @After
    public void tearDown() {
        KMCAuthManager.getInstance().release();
    }

    private void authorize(Context context) {
        KMCAuthManager.getInstance().authorize(context, app.getPackageName(), listener);
    }

    @Test
    public void arServiceRefusesAuthorization() {
        ArTestSupport.putSettings(app, "SenseTime.AppId", "id", "SenseTime.AppKey", "key",
                "SenseTime.LicenseString", "license");
        authorize(app);
        assertEquals(Arrays.asList(1005), failures);
        assertEquals(0, successes);
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
        assertEquals(Constants.AUTH_FAILED, KMCAuthManager.getInstance().getAuthState());
    }

    @Test
    public void missingSettingsGive1005() {
        // The first call runs with no settings at all. The second has the AppId but the other two
        // keys under a different prefix. Both are expected to fail with 1005, so only the exact
        // key names count.
        authorize(app);
        ArTestSupport.putSettings(app, "SenseTime.AppId", "id", "Other.AppKey", "key",
                "Other.LicenseString", "license");
        authorize(app);
        assertEquals(Arrays.asList(1005, 1005), failures);
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
    }

    @Test
    public void missingContextGives1001() {
        // The wrapper answers null from getApplicationContext. The test expects this to end in
        // code 1001, with no success reported.
        authorize(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        });
        assertEquals(Arrays.asList(1001), failures);
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
    }

    @Test
    public void noNetworkGives1009() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        authorize(app);
        // Only the last recorded code is checked, so the test holds however many failures come
        // before it.
        assertEquals(Integer.valueOf(1009), failures.get(failures.size() - 1));
        assertFalse(KMCAuthManager.getInstance().isAuthorized());
    }
}
