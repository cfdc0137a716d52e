/*
 * Singleton that fetches the SenseAR material list for groupId, caches the raw SenseArMaterial
 * objects by id, and hands them out wrapped as KMCArMaterial. isMaterialDownloaded and
 * downloadMaterial look materials up in that cache by id, so a successful fetchMaterials must come
 * first. Fetch and download first check KMCAuthManager and fail with the auth state when not
 * authorized. After a successful fetch it configures a broadcaster client, sets the material cache
 * size, notifies the listener and then initializes MaterialResourceManager. release clears the
 * listeners and the cache and stops the resource manager.
 */
package com.ksyun.media.kmcfilter;

import android.content.Context;

import com.ksyun.media.kmcfilter.STFilter.MaterialResourceManager;
import com.sensetime.sensear.SenseArBroadcasterClient;
import com.sensetime.sensear.SenseArClient;
import com.sensetime.sensear.SenseArMaterial;
import com.sensetime.sensear.SenseArMaterialService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KMCFilterManager {
    private static final String TAG = "KMCFilterManager";
    private static KMCFilterManager instance;
    /**
     * Used both as the group whose materials are fetched and as the broadcaster's id and name.
     */
    public static String groupId = "ST201601";
    /**
     * Keyed by material id. release sets it to null, and a fetch callback arriving after that
     * returns early.
     */
    private Map<String, SenseArMaterial> materialMap = new HashMap<String, SenseArMaterial>();

    //外部素材回调
    private FetchMaterialListener fetchListener = null;
    /**
     * Only the latest listener is kept. Callbacks of an earlier pending download go to the
     * listener of the most recent downloadMaterial call.
     */
    private DownloadMaterialListener downloadListener = null;

    /**
     * 获取KMCFilterManager的单例
     *
     * @return 获取素材管理器对象实例
     */
    public static KMCFilterManager getInstance() {
        if (instance == null) {
            synchronized (KMCFilterManager.class) {
                if (instance == null) {
                    instance = new KMCFilterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 使用完以后需要手动调用此函数释放内存
     */
    public void release() {
        fetchListener = null;
        downloadListener = null;
        if (materialMap != null) {
            materialMap.clear();
            materialMap = null;
        }
        // Stops the resource manager before releasing it.
        MaterialResourceManager.getInstance().stop();
        MaterialResourceManager.getInstance().release();
        instance = null;
    }

    public interface FetchMaterialListener {
        /**
         * 获取映射以后的素材列表结果
         *
         * @param materials
         */
        void onSuccess(List<KMCArMaterial> materials);

        /***
         *  获取素材失败的回调
         * @param errorCode 错误码
         * @param errorMsg  错误描述
         */
        void onFailure(int errorCode, String errorMsg);
    }

    /**
     * 请求云端已有素材集合
     *
     * @param context
     * @param metricLevel
     * @param listener    拉取素材列表回调
     */
    public void fetchMaterials(final Context context, String metricLevel,
                               final FetchMaterialListener listener) {
        // The error code is the auth state, for example AUTH_FAILED (-1), not a 2000-range code.
        // The listener must not be null.
        if (!KMCAuthManager.getInstance().isAuthorized()) {
            listener.onFailure(KMCAuthManager.getInstance().getAuthState(),
                    "not authorized");
            return;
        }
        String authModule = KMCAuthManager.getInstance().getAuthModule();
        // Stored before the request so the asynchronous callbacks route through the field.
        // Clearing it in release silences them.
        fetchListener = listener;
        // Only the SenseTime module starts a fetch. Otherwise the listener is never called.
        if (authModule.equals("SenseTime")) {
            SenseArMaterialService.shareInstance().fetchMaterialsFromGroupId(groupId, metricLevel, new SenseArMaterialService.FetchMaterialListener() {
                @Override
                public void onSuccess(List<SenseArMaterial> materials) {
                    // release() ran while the fetch was pending: nothing is left to fill or notify.
                    if (materialMap == null)
                        return;
                    List<KMCArMaterial> kmcList = new LinkedList<>();
                    for (int i = 0; i < materials.size(); i++) {
                        SenseArMaterial senseMaterial = materials.get(i);
                        // The first object seen for an id stays in the map. For example, if id "a"
                        // arrives in two fetches, the map keeps the first object while the second
                        // fetch's list wraps the new one.
                        if (!materialMap.containsKey(senseMaterial.id)) {
                            materialMap.put(senseMaterial.id, senseMaterial);
                        }
                        kmcList.add(new KMCArMaterial(senseMaterial));
                    }
                    // Runs on every successful fetch, before the listener is told.
                    configureBroadcaster();
                    SenseArMaterialService.shareInstance()
                            .setMaterialCacheSize(context.getApplicationContext(), 1024 * 1024 * 100);
                    if (fetchListener != null)
                        fetchListener.onSuccess(kmcList);
                    // The resource manager is initialized only after the listener has received the
                    // list.
                    MaterialResourceManager.getInstance().init(context.getApplicationContext());
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    // The SDK's error code is replaced by MATERIAL_LIST_NOT_AVAILABLE; its message
                    // is passed through.
                    if (fetchListener != null)
                        fetchListener.onFailure(Constants.MATERIAL_LIST_NOT_AVAILABLE, errorMsg);
                }

            });
        }
    }

    private void configureBroadcaster() {
        // Fills the client with fixed profile values and groupId, starts the broadcast, then
        // registers it with the service as the Broadcaster type.
        SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        if (broadcaster != null) {
            broadcaster.id = groupId;
            broadcaster.birthday = "19920320";
            broadcaster.name = "ST_Broadcaster_" + groupId;
            broadcaster.gender = "女";
            broadcaster.area = "北京市/海淀区";
            broadcaster.followCount = 12000;
            broadcaster.fansCount = 12000;
            broadcaster.audienceCount = 14000;
            broadcaster.currentFansCount = 2000;
            broadcaster.type = "娱乐";
            broadcaster.telephone = "10000000000";
            broadcaster.email = "user@mail.example";
            broadcaster.latitude = (float) 39.977814;
            broadcaster.longitude = (float) 116.317184;
            broadcaster.postcode = "067306";
            broadcaster.broadcastStart();
            SenseArMaterialService.shareInstance().configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster);
        }
    }

    //根据id查找对应的SenseAr素材
    public SenseArMaterial findSenseMaterial(KMCArMaterial material) {
        // Returns null for an id not seen in any successful fetch.
        if (materialMap.containsKey(material.id))
            return materialMap.get(material.id);
        return null;
    }

    /**
     * 判断素材是否已经下载
     *
     * @param context
     * @param material
     * @return
     */
    public boolean isMaterialDownloaded(Context context,
                                        KMCArMaterial material) {
        // Returns false both when not authorized and when the material is not cached, so false
        // does not tell the cases apart.
        if (!KMCAuthManager.getInstance().isAuthorized())
            return false;
        if (KMCAuthManager.getInstance().getAuthModule()
                .equals("SenseTime")) {
            SenseArMaterial senseArMaterial = findSenseMaterial(material);
            if (senseArMaterial != null)
                return SenseArMaterialService.shareInstance()
                        .isMaterialDownloaded(context, senseArMaterial);
            else
                return false;
        }
        return false;
    }

    public interface DownloadMaterialListener {
        /**
         * 下载素材成功回调
         *
         * @param material
         */
        void onSuccess(KMCArMaterial material);

        /**
         * 下载素材失败回调
         *
         * @param material  素材
         * @param errorCode 错误码
         * @param errorMsg  错误描述
         */
        void onFailure(KMCArMaterial material, int errorCode, String errorMsg);

        /**
         * 下载进度回调函数
         *
         * @param material 素材
         * @param progress 下载进度
         * @param state    下载状态
         */

        void onProgress(KMCArMaterial material, float progress, int state);
    }

    /**
     * 下载云端已有素材
     *
     * @param context
     * @param listener
     */
    public void downloadMaterial(Context context, KMCArMaterial material,
                                 final DownloadMaterialListener listener) {
        // As in fetchMaterials, the failure code is the auth state, and the listener must not be
        // null.
        if (!KMCAuthManager.getInstance().isAuthorized()) {
            listener.onFailure(material, KMCAuthManager.getInstance().getAuthState(),
                    "not authorized");
            return;
        }
        String authModule = KMCAuthManager.getInstance().getAuthModule();
        downloadListener = listener;
        if (authModule.equals("SenseTime")) {
            SenseArMaterial senseArMaterial = findSenseMaterial(material);
            // A material missing from materialMap fails with MATERIAL_NOT_IN_LIST.
            if (senseArMaterial != null) {
                SenseArMaterialService.shareInstance().downloadMaterial(context, senseArMaterial, new SenseArMaterialService.DownloadMaterialListener() {
                    @Override
                    public void onSuccess(SenseArMaterial senseArMaterial) {
                        // Each callback wraps the SDK object in a new KMCArMaterial, so listeners
                        // receive a different instance from the one passed to downloadMaterial.
                        if (downloadListener != null)
                            downloadListener.onSuccess(new KMCArMaterial(senseArMaterial));
                    }

                    @Override
                    public void onFailure(SenseArMaterial senseArMaterial, int errorCode, String errorMsg) {
                        if (downloadListener != null)
                            downloadListener.onFailure(new KMCArMaterial(senseArMaterial), errorCode, errorMsg);
                    }

                    @Override
                    public void onProgress(SenseArMaterial senseArMaterial, float progress, int state) {
                        if (downloadListener != null)
                            downloadListener.onProgress(new KMCArMaterial(senseArMaterial), progress, state);
                    }
                });
            } else {
                // Reported through the listener argument directly, not the stored field.
                listener.onFailure(material, Constants.MATERIAL_NOT_IN_LIST, "not in material list");
            }

        }

    }


}
