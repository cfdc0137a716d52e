/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Installed asset packages by id and type. A package's id is its file name up to the first dot;
 * its contents are not read.
 */
public class NvsAssetPackageManager {
    public static final int ASSET_PACKAGE_TYPE_VIDEOFX = 0;
    public static final int ASSET_PACKAGE_TYPE_THEME = 4;

    public static final int ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR = 0;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_NAME = 1;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED = 2;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_IO = 3;

    private final Map<String, Integer> installed = new HashMap<>();

    /** Installs the package file and appends its id to assetPackageId. */
    public int installAssetPackage(String assetPackageFilePath, String licenseFilePath, int type,
                                   boolean synchronous, StringBuilder assetPackageId) {
        File file = assetPackageFilePath == null ? null : new File(assetPackageFilePath);
        if (file == null || !file.isFile() || file.length() == 0) {
            return ASSET_PACKAGE_MANAGER_ERROR_IO;
        }
        String name = file.getName();
        String id = name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
        if (id.isEmpty()) {
            return ASSET_PACKAGE_MANAGER_ERROR_NAME;
        }
        assetPackageId.append(id);
        Integer old = installed.put(id, type);
        return old != null && old == type ? ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED
                : ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR;
    }

    boolean isInstalled(String id, int type) {
        Integer t = installed.get(id);
        return t != null && t == type;
    }
}
