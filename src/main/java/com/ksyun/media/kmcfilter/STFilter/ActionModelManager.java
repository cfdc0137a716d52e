/*
 * Keeps one process-wide model path behind synchronized methods: loadModel sets it, getModelPath
 * hands it to the sticker filter's engine, and release clears it.
 */
package com.ksyun.media.kmcfilter.STFilter;

import android.content.Context;

import java.io.File;

/**
 * Holds the face action model that the AR engine tracks with, from loadModel until release.
 */
public class ActionModelManager {
    private static ActionModelManager instance;
    private String modelPath = null;

    /**
     * Lazily creates the single shared instance on its first call.
     */
    public static ActionModelManager getInstance() {
        if (instance == null) {
            synchronized (ActionModelManager.class) {
                if (instance == null) {
                    instance = new ActionModelManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false, and holds no model, when the path is null or names no file.
     */
    public synchronized boolean loadModel(String path, Context context) {
        // Each call replaces the held path, so a failed load also drops a model loaded before; the
        // context is not used.
        modelPath = (path != null && new File(path).isFile()) ? path : null;
        return modelPath != null;
    }

    public synchronized String getModelPath() {
        return modelPath;
    }

    public synchronized void release() {
        modelPath = null;
    }
}
