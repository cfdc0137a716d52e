/*
 * Turns a fetched SenseAr material into its local package path through the SenseAr material
 * service. It keeps that path for the sticker filters to poll each frame. init must come first,
 * and release resets the singleton.
 */
package com.ksyun.media.kmcfilter.STFilter;

import android.content.Context;

import com.sensetime.sensear.SenseArMaterial;
import com.sensetime.sensear.SenseArMaterialService;

/**
 * Keeps the material that the sticker filters show. Only a downloaded material is taken; its local
 * package path is what the filters hand to the AR engine. It is initialized once the material list
 * has been fetched.
 */
public class MaterialResourceManager {
    private static MaterialResourceManager instance;
    private Context appContext = null;
    private String showingPath = null;

    public static MaterialResourceManager getInstance() {
        if (instance == null) {
            synchronized (MaterialResourceManager.class) {
                if (instance == null) {
                    instance = new MaterialResourceManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // shorter-lived context.
        appContext = context.getApplicationContext();
    }

    /**
     * Shows the material from now on. Without init, or for a material that is not downloaded,
     * showing stops and false is returned.
     */
    public synchronized boolean startShowing(SenseArMaterial material) {
        String path = null;
        if (appContext != null && material != null) {
            path = SenseArMaterialService.shareInstance().getMaterialPath(appContext, material);
        }
        // Set even when the lookup fails, so a failed start also stops the material shown before.
        showingPath = path;
        return path != null;
    }

    public synchronized String getShowingPath() {
        return showingPath;
    }

    public synchronized void stop() {
        showingPath = null;
    }

    public void release() {
        stop();
        appContext = null;
        // Dropping the instance makes the next getInstance build a fresh manager, which needs init
        // again.
        instance = null;
    }
}
