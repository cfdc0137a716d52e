/*
 * startAuthorize reads a module's meta-data settings and passes them, with the package name and
 * signature, to the subclass's onAuthSettings. Only on AUTH_SETTINGS_OK does it record the module
 * as authorized and call onAuthSuccess; any other result goes to onAuthFailure. The set of
 * authorized modules is guarded by its own lock, so isAuthorized can be called from any thread.
 */
package com.ksyun.media.kmcfilter.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Authorization flow shared by the modules. A module's settings are the application's meta-data
 * entries named "<module>.<key>" (e.g. "SenseTime.AppId"); the subclass checks them and answers
 * 0 to have the module authorized, or an error code that is reported to it as a failure.
 */
public abstract class BaseAuthManager {
    private final Set<String> authorizedModules = new HashSet<String>();

    protected abstract int onAuthSettings(Map<String, String> setting, String packageName,
                                          String appSign);

    protected abstract void onAuthSuccess();

    protected abstract void onAuthFailure(int errorCode);

    protected void startAuthorize(Context context, String packageName, String module,
                                  String appSign) {
        synchronized (authorizedModules) {
            // Cleared first, so the module reads as unauthorized while its settings are checked,
            // and stays so after a failure.
            authorizedModules.remove(module);
        }
        int result = onAuthSettings(readSettings(context, packageName, module), packageName,
                appSign);
        if (result == BaseConstants.AUTH_SETTINGS_OK) {
            synchronized (authorizedModules) {
                authorizedModules.add(module);
            }
            // The module is added before onAuthSuccess runs, so the callback already sees
            // isAuthorized as true.
            onAuthSuccess();
        } else {
            onAuthFailure(result);
        }
    }

    public boolean isAuthorized(String module) {
        synchronized (authorizedModules) {
            return authorizedModules.contains(module);
        }
    }

    public void release() {
        synchronized (authorizedModules) {
            authorizedModules.clear();
        }
    }

    /**
     * A missing package or missing meta-data gives an empty map, which onAuthSettings still
     * receives.
     */
    private static Map<String, String> readSettings(Context context, String packageName,
                                                    String module) {
        Map<String, String> settings = new HashMap<String, String>();
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: no settings
        }
        if (metaData != null) {
            String prefix = module + ".";
            for (String key : metaData.keySet()) {
                if (key.startsWith(prefix)) {
                    // The prefix is cut off: with module SenseTime, the entry SenseTime.AppId =
                    // 123 becomes AppId = "123". Any value is turned into text, and a null one
                    // becomes "null".
                    settings.put(key.substring(prefix.length()), String.valueOf(metaData.get(key)));
                }
            }
        }
        return settings;
    }
}
