/*
 * Keeps an in-memory catalogue of downloadable materials of three types (theme, music, filter) and
 * downloads their files on request. fetchMaterials requests the JSON list for one type, turns each
 * entry into a KMCMaterial and records it as a MaterialItem in the map for that entry's own type,
 * keyed by id. It marks the item downloaded if its file already exists on disk. downloadMaterial
 * only works for ids that a fetch has already stored, so a fetch must come first. The query
 * methods read back the downloaded flag, file path and license path from the same maps.
 */
package com.ksyun.media.kmcshortvideo;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMCMaterialManager {
    private static final String TAG = "KMCMaterialManager";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process, so the
     * maps below persist across fetches and screens.
     */
    private static KMCMaterialManager sInstance;

    private Context mContext;

    /**
     * Each of the three maps is keyed by material id and filled only by fetchMaterials; no code
     * here removes entries.
     */
    private Map<String, MaterialItem> mThemeMaterialMap = new HashMap<>();
    private static final String mThemeListUrl = "https://cdn.example/shortvideo/resource/theme/theme.json";

    private static final String mMusicListUrl = "https://cdn.example/shortvideo/resource/music/music.json";
    private Map<String, MaterialItem> mMusicMaterialMap = new HashMap<>();

    private static final String mFilterListUrl = "https://cdn.example/shortvideo/resource/filter/filter.json";
    private Map<String, MaterialItem> mFilterMaterialMap = new HashMap<>();

    /**
     * Only one listener of each kind is held. Each fetch or download call replaces it, so
     * callbacks from an earlier request still in flight go to the newest listener.
     */
    private FetchMaterialListener mFetchMaterialListener = null;
    private DownloadMaterialListener mDownloadMaterialListener = null;

    public static KMCMaterialManager getInstance() {
        if (sInstance == null) {
            synchronized (KMCMaterialManager.class) {
                if (sInstance == null) {
                    sInstance = new KMCMaterialManager();
                }
            }
        }
        return sInstance;
    }

    public interface FetchMaterialListener {
        void onSuccess(List<KMCMaterial> materials);
        void onFailure(int code, String message);
    }

    /**
     * The listener is called directly when authorization fails, so it must be non-null. The type
     * argument only picks which list URL is requested; the parsed entries are filed by their own
     * type.
     */
    public void fetchMaterials(Context context, final int type, final FetchMaterialListener listener) {
        mFetchMaterialListener = listener;
        mContext = context;

        if (!KMCAuthManager.getInstance().isAuthorized()) {
            // Authorization failure is reported synchronously with code -1, before any request is
            // made.
            mFetchMaterialListener.onFailure(-1, "not authorize");
            return;
        }

        KMCHttpRequest.HttpResponseListener httpResponseListener = new KMCHttpRequest.HttpResponseListener() {
            @Override
            public void onHttpResponse(int statusCode, String content) {
                // Any status other than 200 is reported as MATERIAL_LIST_NOT_AVAILABLE, without
                // reading the body.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject != null) {
                            // The response must hold a top-level "SE_LIST" array. A missing array
                            // or a missing required string key in any entry throws JSONException,
                            // which fails the whole list with MATERIAL_LIST_PARSE_ERROR rather
                            // than skipping that entry.
                            JSONArray effectListArray = jsonObject.getJSONArray("SE_LIST");
                            List<KMCMaterial> materialList = new LinkedList<>();
                            for (int i = 0; i < effectListArray.length(); i++) {
                                JSONObject effectObject = effectListArray.getJSONObject(i);
                                KMCMaterial material = new KMCMaterial();
                                // Pairs the parsed material with its local state: selected means
                                // downloaded, path is the material file, and name is the license
                                // file path.
                                MaterialItem materialItem = new MaterialItem();
                                if (effectObject != null) {
                                    material.id = effectObject.getString("strID");
                                    material.materialURL = effectObject.getString("strMaterialURL");
                                    material.materialName = effectObject.getString("strName");
                                    material.thumbnailURL = effectObject.getString("strThumbnailURL");
                                    material.thumbnailName = effectObject.getString("strThumbnailName");
                                    // licenseURL is optional and is only assigned when the key is
                                    // present.
                                    if (effectObject.has("licenseURL")) {
                                        material.licenseURL = effectObject.getString("licenseURL");
                                    }
                                    // The type arrives as a string and is parsed to an int here.
                                    material.type = Integer.parseInt(effectObject.getString("strType"));
                                    materialItem.material = material;
                                    ResourceDownloader resourceDownloader = new ResourceDownloader(mContext);
                                    resourceDownloader.setFileName(material.materialName);
                                    resourceDownloader.setUrl(material.materialURL);
                                    String path = resourceDownloader.getFilePath();
                                    // A material counts as downloaded if a file already exists at
                                    // the path derived from its name and URL. Files from earlier
                                    // sessions are therefore picked up, with their license files.
                                    if (new File(path).exists()) {
                                        materialItem.selected = true;
                                        materialItem.path = path;
                                        // The license file is located from its URL alone, since no
                                        // file name is set on this downloader. name is filled only
                                        // when that file exists, so a material can be marked
                                        // downloaded while its license path stays null.
                                        if (material.licenseURL != null) {
                                            ResourceDownloader licenseDownloader = new ResourceDownloader(mContext);
                                            licenseDownloader.setUrl(material.licenseURL);
                                            String licensePath = licenseDownloader.getFilePath();
                                            if (licensePath != null && new File(licensePath).exists()) {
                                                materialItem.name = licensePath;
                                            }
                                        }
                                    } else {
                                        materialItem.selected = false;
                                    }
                                    // Entries whose type matches none of the three constants are
                                    // stored in no map, but they are still returned to the
                                    // listener.
                                    if (material.type == Constants.MATERIAL_TYPE_THEME) {
                                        // The first item stored for an id wins, and later fetches
                                        // do not refresh it. For example, if id "a" was downloaded
                                        // and its file is later deleted, a second fetch still
                                        // leaves selected true and the old path.
                                        if (!mThemeMaterialMap.containsKey(material.id)) {
                                            mThemeMaterialMap.put(material.id, materialItem);
                                        }
                                    } else if (material.type == Constants.MATERIAL_TYPE_MUSIC) {
                                        if (!mMusicMaterialMap.containsKey(material.id)) {
                                            mMusicMaterialMap.put(material.id, materialItem);
                                        }
                                    } else if (material.type == Constants.MATERIAL_TYPE_FILTER) {
                                        if (!mFilterMaterialMap.containsKey(material.id)) {
                                            mFilterMaterialMap.put(material.id, materialItem);
                                        }
                                    }

                                    // Every entry that parses is returned, including duplicates
                                    // and entries of unknown type, in list order.
                                    materialList.add(material);
                                }
                            }

                            if (mFetchMaterialListener != null) {
                                mFetchMaterialListener.onSuccess(materialList);
                            }

                        }
                    } catch (JSONException e) {
                        if (mFetchMaterialListener != null) {
                            mFetchMaterialListener.onFailure(Constants.MATERIAL_LIST_PARSE_ERROR, "parse material list error");
                        }
                    }
                } else {
                    if (mFetchMaterialListener != null) {
                        mFetchMaterialListener.onFailure(Constants.MATERIAL_LIST_NOT_AVAILABLE, "material list not available");
                    }
                }
            }
        };

        KMCHttpRequest kmcHttpRequest = new KMCHttpRequest(httpResponseListener);
        // Both the connect and read timeouts are 5000 ms.
        kmcHttpRequest.setConnectTimeout(5000);
        kmcHttpRequest.setTimeout(5000);

        String listUrl = null;
        if (type == Constants.MATERIAL_TYPE_THEME) {
            listUrl = mThemeListUrl;
        } else if (type == Constants.MATERIAL_TYPE_MUSIC) {
            listUrl = mMusicListUrl;
        } else if (type == Constants.MATERIAL_TYPE_FILTER) {
            listUrl = mFilterListUrl;
        }
        kmcHttpRequest.execute(listUrl);
    }

    /**
     * Answers from the in-memory flag, not from the disk. It returns false when unauthorized, when
     * the type is unknown, or when the id has not been fetched yet.
     */
    public boolean isMaterialDownloaded(KMCMaterial material) {
        if (!KMCAuthManager.getInstance().isAuthorized()) {
            return false;
        }

        if (material.type == Constants.MATERIAL_TYPE_THEME) {
            if (mThemeMaterialMap.containsKey(material.id)) {
                return mThemeMaterialMap.get(material.id).selected;
            }
        } else if (material.type == Constants.MATERIAL_TYPE_MUSIC) {
            if (mMusicMaterialMap.containsKey(material.id)) {
                return mMusicMaterialMap.get(material.id).selected;
            }
        } else if (material.type == Constants.MATERIAL_TYPE_FILTER) {
            if (mFilterMaterialMap.containsKey(material.id)) {
                return mFilterMaterialMap.get(material.id).selected;
            }
        }

        return false;
    }

    public interface DownloadMaterialListener {
        void onSuccess(KMCMaterial material);
        void onFailure(KMCMaterial material, int code, String message);
        void onProgress(KMCMaterial material, float percent, int totalBytes);
    }

    /**
     * The listener is invoked unguarded on authorization failure, so it must be non-null. Unknown
     * types fail with MATERIAL_NOT_IN_LIST.
     */
    public void downloadMaterial(Context context, final KMCMaterial material, final DownloadMaterialListener listener) {
        mDownloadMaterialListener = listener;
        if (!KMCAuthManager.getInstance().isAuthorized()) {
            mDownloadMaterialListener.onFailure(material, -1, "not authorize");
            return;
        }

        if (material.type == Constants.MATERIAL_TYPE_THEME) {
            downloadInternal(context, material, mThemeMaterialMap);
        } else if (material.type == Constants.MATERIAL_TYPE_MUSIC) {
            downloadInternal(context, material, mMusicMaterialMap);
        } else if (material.type == Constants.MATERIAL_TYPE_FILTER) {
            downloadInternal(context, material, mFilterMaterialMap);
        } else {
            if (mDownloadMaterialListener != null) {
                mDownloadMaterialListener.onFailure(material, Constants.MATERIAL_NOT_IN_LIST, "not in material list");
            }
        }
    }

    /**
     * The id must already be in the map from a fetch, otherwise this fails with
     * MATERIAL_NOT_IN_LIST. The file name and URL come from the stored material, not from the
     * argument.
     */
    private void downloadInternal(Context context, final KMCMaterial material, final Map<String, MaterialItem> map) {

        if (!map.containsKey(material.id)) {
            if (mDownloadMaterialListener != null) {
                mDownloadMaterialListener.onFailure(material, Constants.MATERIAL_NOT_IN_LIST, "not in material list");
            }
            return;
        }

        ResourceDownloader resourceDownloader = new ResourceDownloader(context);
        resourceDownloader.setConnectTimeout(5000);
        resourceDownloader.setReadTimeout(5000);
        resourceDownloader.setFileName(map.get(material.id).material.materialName);
        resourceDownloader.setUrl(map.get(material.id).material.materialURL);
        // On success the stored item, not the caller's material, receives the path and the
        // downloaded flag. isMaterialDownloaded and getMaterialPath reflect the download only
        // after this callback.
        resourceDownloader.download(new ResourceDownloader.DownloadListener() {
            @Override
            public void onSuccess(String path) {
                MaterialItem item = map.get(material.id);
                item.path = path;
                item.selected = true;
                // The item is already in the map, so this put re-stores the same object under the
                // same id.
                map.put(item.material.id, item);

                if (mDownloadMaterialListener != null) {
                    mDownloadMaterialListener.onSuccess(material);
                }
            }

            @Override
            public void onProgress(float percent, int totalBytes) {
                if (mDownloadMaterialListener != null) {
                    mDownloadMaterialListener.onProgress(material, percent, totalBytes);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (mDownloadMaterialListener != null) {
                    // Downloader error codes are replaced by DOWNLOAD_MATERIAL_ERROR; only the
                    // message is passed through.
                    mDownloadMaterialListener.onFailure(material, Constants.DOWNLOAD_MATERIAL_ERROR, message);
                }
            }
        });

        // music materials carry no license file
        if (material.type != Constants.MATERIAL_TYPE_MUSIC) {
            // The license download starts right after the material download, independently of it.
            // Either one may finish first, so the material's onSuccess can arrive before the
            // license path is recorded. A failed license download also reports onFailure for a
            // material that may have succeeded.
            if (material.licenseURL != null) {
                ResourceDownloader licenseDownloader = new ResourceDownloader(context);
                licenseDownloader.setConnectTimeout(5000);
                licenseDownloader.setReadTimeout(5000);
                // Checks the argument's licenseURL but downloads using the stored material's URL.
                licenseDownloader.setUrl(map.get(material.id).material.licenseURL);
                licenseDownloader.download(new ResourceDownloader.DownloadListener() {
                    @Override
                    public void onSuccess(String name) {
                        MaterialItem item = map.get(material.id);
                        // name holds the saved license file path, which getLicensePath returns.
                        item.name = name;
                        map.put(item.material.id, item);
                    }

                    @Override
                    public void onProgress(float percent, int totalBytes) {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (mDownloadMaterialListener != null) {
                            mDownloadMaterialListener.onFailure(material, Constants.DOWNLOAD_MATERIAL_ERROR, message);
                        }

                    }
                });
            }
        }
    }

    /**
     * Returns null for an unknown type or an id that has not been fetched. For a fetched but not
     * downloaded item, path was never set.
     */
    public String getMaterialPath(KMCMaterial material) {
        if (material.type == Constants.MATERIAL_TYPE_THEME) {
            if (mThemeMaterialMap.containsKey(material.id)) {
                return mThemeMaterialMap.get(material.id).path;
            }
        } else if (material.type == Constants.MATERIAL_TYPE_MUSIC) {
            if (mMusicMaterialMap.containsKey(material.id)) {
                return mMusicMaterialMap.get(material.id).path;
            }
        } else if (material.type == Constants.MATERIAL_TYPE_FILTER) {
            if (mFilterMaterialMap.containsKey(material.id)) {
                return mFilterMaterialMap.get(material.id).path;
            }
        }

        return null;
    }

    /**
     * Music is not looked up, so music materials always yield null. For the other types, the
     * result is null until a license file is found at fetch time or downloaded.
     */
    public String getLicensePath(KMCMaterial material) {
        if (material.type == Constants.MATERIAL_TYPE_THEME) {
            if (mThemeMaterialMap.containsKey(material.id)) {
                return mThemeMaterialMap.get(material.id).name;
            }
        } else if (material.type == Constants.MATERIAL_TYPE_FILTER) {
            if (mFilterMaterialMap.containsKey(material.id)) {
                return mFilterMaterialMap.get(material.id).name;
            }
        }

        return null;
    }
}
