// Stand-in: replaces the AR engine SDK's material service (SenseArMaterialService), which can't be had.
// Its authorization and activation codes are a licence: they always refuse. Its materials come
// from a local catalog and are downloaded into a local cache instead of the vendor's servers.
package com.sensetime.sensear;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A group's catalog is {@code <files>/sensear/<groupId>/materials.json}: an array of
 * {@code {"id", "name", "thumbnail", "file"}}, the paths relative to the group folder. Downloads
 * are copied to {@code <cache>/sensear/materials/<id>}. Callbacks run before the call returns.
 */
public class SenseArMaterialService {
    public static final int ERROR_NOT_INITIALIZED = -1;
    public static final int ERROR_LIST_NOT_FOUND = -2;
    public static final int ERROR_LIST_PARSE = -3;
    public static final int ERROR_DOWNLOAD = -4;
    public static final int STATE_DOWNLOADING = 1;

    private static SenseArMaterialService instance;
    private Context context;
    private long cacheSize = Long.MAX_VALUE;
    private SenseArClient.Type clientType;
    private SenseArClient client;

    public interface FetchMaterialListener {
        void onSuccess(List<SenseArMaterial> materials);

        void onFailure(int errorCode, String errorMsg);
    }

    public interface DownloadMaterialListener {
        void onSuccess(SenseArMaterial material);

        void onFailure(SenseArMaterial material, int errorCode, String errorMsg);

        void onProgress(SenseArMaterial material, float progress, int state);
    }

    public static synchronized SenseArMaterialService shareInstance() {
        if (instance == null) {
            instance = new SenseArMaterialService();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The vendor's authorization can't be had: every app id is refused (a licence). */
    public boolean authorizeWithAppId(String appId, String appKey) {
        return false;
    }

    /** Activation codes are a licence: none is valid. */
    public static boolean checkActiveCodeWithLicenseData(String activeCode, byte[] license,
                                                         Integer expireTime) {
        return false;
    }

    /** Activation codes are a licence: none is made. */
    public static String generateActiveCodeWithLicenseData(byte[] license, Integer expireTime) {
        return null;
    }

    public void configureClientWithType(SenseArClient.Type type, SenseArClient client) {
        this.clientType = type;
        this.client = client;
    }

    public void fetchMaterialsFromGroupId(String groupId, String metricLevel,
                                          FetchMaterialListener listener) {
        if (context == null) {
            listener.onFailure(ERROR_NOT_INITIALIZED, "service not initialized");
            return;
        }
        File dir = new File(context.getFilesDir(), "sensear/" + groupId);
        String json;
        try {
            json = new String(Files.readAllBytes(new File(dir, "materials.json").toPath()), "UTF-8");
        } catch (IOException e) {
            listener.onFailure(ERROR_LIST_NOT_FOUND, "no material list for group " + groupId);
            return;
        }
        List<SenseArMaterial> materials = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SenseArMaterial material = new SenseArMaterial();
                material.id = item.getString("id");
                material.name = item.optString("name", material.id);
                material.thumbnail = item.has("thumbnail")
                        ? new File(dir, item.getString("thumbnail")).getPath() : null;
                material.materialUrl = new File(dir, item.getString("file")).getPath();
                materials.add(material);
            }
        } catch (JSONException e) {
            listener.onFailure(ERROR_LIST_PARSE, e.getMessage());
            return;
        }
        listener.onSuccess(materials);
    }

    public void downloadMaterial(Context context, SenseArMaterial material,
                                 DownloadMaterialListener listener) {
        File src = new File(material.materialUrl);
        File dest = cacheFile(context, material);
        File part = new File(dest.getPath() + ".part");
        dest.getParentFile().mkdirs();
        long total = Math.max(1, src.length());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                listener.onProgress(material, (float) done / total, STATE_DOWNLOADING);
            }
        } catch (IOException e) {
            part.delete();
            listener.onFailure(material, ERROR_DOWNLOAD, e.getMessage());
            return;
        }
        if (!part.renameTo(dest)) {
            part.delete();
            listener.onFailure(material, ERROR_DOWNLOAD, "cannot store " + dest);
            return;
        }
        trimCache(dest.getParentFile(), dest);
        listener.onSuccess(material);
    }

    public boolean isMaterialDownloaded(Context context, SenseArMaterial material) {
        return getMaterialPath(context, material) != null;
    }

    /** The downloaded copy's path, or null when it is missing or differs from the catalog's. */
    public String getMaterialPath(Context context, SenseArMaterial material) {
        File dest = cacheFile(context, material);
        if (dest.isFile() && dest.length() == new File(material.materialUrl).length()) {
            return dest.getPath();
        }
        return null;
    }

    /** Caps the download cache: the oldest downloads are deleted while it is larger. */
    public void setMaterialCacheSize(Context context, int size) {
        cacheSize = size;
        trimCache(new File(context.getCacheDir(), "sensear/materials"), null);
    }

    private static File cacheFile(Context context, SenseArMaterial material) {
        return new File(context.getCacheDir(), "sensear/materials/" + material.id);
    }

    private void trimCache(File dir, File keep) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (int i = 0; i < files.length && total > cacheSize; i++) {
            if (!files[i].equals(keep)) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }
}
