/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A video clip with its ordered list of effects. */
public class NvsVideoClip extends NvsClip {
    private final NvsAssetPackageManager assets;
    private final List<NvsVideoFx> fxList = new ArrayList<>();

    NvsVideoClip(String filePath, long fileDuration, NvsAssetPackageManager assets) {
        super(filePath, fileDuration);
        this.assets = assets;
    }

    /** Appends a built-in effect; null for an unknown name. */
    public NvsVideoFx appendBuiltinFx(String fxName) {
        NvsVideoFx fx = NvsVideoFx.builtin(fxName);
        if (fx != null) {
            fxList.add(fx);
        }
        return fx;
    }

    /** Inserts an installed video-fx package at a position in [0, fx count]; null otherwise. */
    public NvsVideoFx insertPackagedFx(String fxPackageId, int fxIndex) {
        if (fxIndex < 0 || fxIndex > fxList.size()
                || !assets.isInstalled(fxPackageId, NvsAssetPackageManager.ASSET_PACKAGE_TYPE_VIDEOFX)) {
            return null;
        }
        NvsVideoFx fx = new NvsVideoFx(fxPackageId);
        fxList.add(fxIndex, fx);
        return fx;
    }

    public boolean removeFx(int fxIndex) {
        if (fxIndex < 0 || fxIndex >= fxList.size()) {
            return false;
        }
        fxList.remove(fxIndex);
        return true;
    }

    public NvsVideoFx getFxByIndex(int fxIndex) {
        return fxIndex < 0 || fxIndex >= fxList.size() ? null : fxList.get(fxIndex);
    }
}
