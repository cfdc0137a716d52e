/*
 * Prepares shared fixtures for the AR tests. putSettings swaps the application's manifest
 * meta-data through Robolectric's package manager shadow. writeCatalog puts a material list and
 * two zip files under the app's files directory. authorizeBehindCheck runs a real authorize call
 * and then writes the auth manager's private state by reflection. All of this lands on singletons
 * or on disk, so callers release the managers in their own teardown.
 */
package com.ksyun.media.kmcfilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.ksyun.media.kmcfilter.base.BaseAuthManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Set;

/** Settings, a local material catalog and the authorized state for the AR tests. */
final class ArTestSupport {
    private ArTestSupport() {
    }

    /**
     * Takes keys and values in turns. An odd count throws ArrayIndexOutOfBoundsException at the
     * last key. Each call builds a fresh bundle, so settings from an earlier call are dropped.
     */
    static void putSettings(Application app, String... keyValues) {
        Bundle metaData = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            metaData.putString(keyValues[i], keyValues[i + 1]);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Authorizes with full settings (the AR service refuses), then sets the authorized state. */
    @SuppressWarnings("unchecked")
    static void authorizeBehindCheck(Application app) throws Exception {
        putSettings(app, "SenseTime.AppId", "id", "SenseTime.AppKey", "key",
                "SenseTime.LicenseString", "license");
        KMCAuthManager auth = KMCAuthManager.getInstance();
        auth.authorize(app, app.getPackageName(), null);
        // Both the state field and the authorized-module set are written. If either private field
        // is renamed, getDeclaredField throws NoSuchFieldException and every test using this
        // helper fails.
        Field state = KMCAuthManager.class.getDeclaredField("authState");
        state.setAccessible(true);
        state.setInt(auth, Constants.AUTH_SUCCESS);
        Field modules = BaseAuthManager.class.getDeclaredField("authorizedModules");
        modules.setAccessible(true);
        ((Set<String>) modules.get(auth)).add(auth.getAuthModule());
    }

    /** Writes group ST201601's catalog: materials "cat" (3000 bytes) and "dog" (10 bytes). */
    static void writeCatalog(Application app) throws IOException {
        // The fetch tests look for group ST201601's catalog in this directory. mkdirs returning
        // false for an existing directory does no harm here.
        File dir = new File(app.getFilesDir(), "sensear/ST201601");
        dir.mkdirs();
        write(new File(dir, "materials.json"), ("[{\"id\":\"cat\",\"name\":\"Cat ears\","
                + "\"thumbnail\":\"cat.png\",\"file\":\"cat.zip\"},"
                + "{\"id\":\"dog\",\"name\":\"Dog nose\",\"file\":\"dog.zip\"}]").getBytes("UTF-8"));
        write(new File(dir, "cat.zip"), new byte[3000]);
        write(new File(dir, "dog.zip"), new byte[10]);
    }

    private static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
