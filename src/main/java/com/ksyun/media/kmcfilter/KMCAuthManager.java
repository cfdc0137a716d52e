/*
 * Singleton that authorizes the SenseTime AR module and reports the result to one registered
 * listener. authorize stores the application context and listener, then hands off to the base
 * class. The overridden onAuthSettings reads AppId, AppKey and LicenseString, checks the context
 * and the network, and then activates the SDK. Activation copies the action model out of the
 * assets, validates or regenerates an activation code cached in SharedPreferences, and loads the
 * model. onAuthSuccess and onAuthFailure record authState and push it to the listener.
 * isAuthorized requires both that state and the base class's check for the module.
 */
package com.ksyun.media.kmcfilter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ksyun.media.kmcfilter.STFilter.ActionModelManager;
import com.ksyun.media.kmcfilter.base.BaseAuthManager;
import com.sensetime.sensear.SenseArMaterialService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class KMCAuthManager extends BaseAuthManager {
    private static final String TAG = "KMCAuthManager";
    private final static String SENSE_TIME_MODULE = "SenseTime";
    /**
     * Cleared by release, so the next getInstance builds a fresh manager whose authState is
     * AUTH_FAILED again.
     */
    private static KMCAuthManager instance = null;
    private Context appContext = null;
    private String appId = null;
    private String appKey = null;
    private String licenseString = null;
    private boolean sdkAuthorized = false;
    /**
     * Starts at AUTH_FAILED, so getAuthState and isAuthorized report failure until onAuthSuccess
     * runs.
     */
    private int authState = Constants.AUTH_FAILED;
    /**
     * Reported by notifyAuthListener when the state is failed but onAuthFailure has not yet
     * recorded a code.
     */
    private int errorCode = 1006;


    /**
     * Only one listener is held; each authorize call replaces the previous one.
     */
    private AuthResultListener resultListener = null;

    /**
     * 获取授权管理器实例
     *
     * @return
     */
    public static KMCAuthManager getInstance() {
        if (instance == null) {
            synchronized (KMCAuthManager.class) {
                if (instance == null) {
                    instance = new KMCAuthManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected int onAuthSettings(Map<String, String> setting, String packageName, String appSign) {
        // A missing key leaves the field null, and activate then rejects the settings with 1005.
        appId = setting.get("AppId");
        appKey = setting.get("AppKey");
        licenseString = setting.get("LicenseString");
        // Returns 0 once activation completes, otherwise the error code from checkEnvironment or
        // activate.
        return checkEnvironment();
    }

    /**
     * 释放授权管理器
     */
    @Override
    public void release() {
        super.release();
        resultListener = null;
        appContext = null;

        // Releases the shared action model that activate loaded, then drops the singleton.
        ActionModelManager.getInstance().release();
        instance = null;
    }

    private KMCAuthManager() {

    }

    /**
     * 统一授权授权成功/失败的回调，用户使用前请注册监听器
     */
    public interface AuthResultListener {
        /**
         * 授权成功通知
         */
        void onSuccess();

        /**
         * 授权失败通知
         *
         * @param errorCode 错误码
         */
        void onFailure(int errorCode);
    }

    /**
     * 删除注册过的回调
     *
     * @param listener
     */
    public void removeAuthResultListener(AuthResultListener listener) {
        // The argument is not compared: whatever listener is registered is cleared.
        resultListener = null;
    }

    /**
     * Reports the current state rather than a specific event: onSuccess when authState is
     * AUTH_SUCCESS, otherwise onFailure with the last recorded errorCode. Does nothing when no
     * listener is set.
     */
    public synchronized void notifyAuthListener() {
        if (resultListener != null) {
            if (authState == Constants.AUTH_SUCCESS)
                resultListener.onSuccess();
            else
                resultListener.onFailure(errorCode);
        }
    }

    @Override
    protected void onAuthSuccess() {
        authState = Constants.AUTH_SUCCESS;
        notifyAuthListener();
    }

    @Override
    protected void onAuthFailure(int errorCode){
        authState = Constants.AUTH_FAILED;
        this.errorCode = errorCode;
        notifyAuthListener();
    }

    /***
     * 授权结果，或者授权过程是否结束
     *
     * @return 1：授权成功，-1：未授权或授权失败
     */
    public int getAuthState() {
        return authState;
    }

    /***
     * 是否授权成功
     *
     * @return 返回是否授权成功
     */
    public boolean isAuthorized() {
        // Both the local result and the base class's check for the SenseTime module must pass.
        return (authState == Constants.AUTH_SUCCESS)
                && (super.isAuthorized(SENSE_TIME_MODULE));
    }

    /**
     * 获取授权使用的model
     *
     * @return
     */
    public String getAuthModule() {
        return SENSE_TIME_MODULE;
    }

    /**
     * 配置授权相关的参数并进行授权
     */
    public void authorize(Context context, String packageName, AuthResultListener listener) {
        // Set before startAuthorize because checkEnvironment, reached through onAuthSettings,
        // returns 1001 while the context is null.
        appContext = context.getApplicationContext();
        resultListener = listener;
        super.startAuthorize(context, packageName, SENSE_TIME_MODULE, null);
    }

    /**
     * 检查环境是否允许授权
     */
    private int checkEnvironment() {
        // A missing context returns 1001 without notifying the listener. No network both notifies
        // the listener through onAuthFailure(1009) and returns 1009.
        if (appContext == null) {
            return 1001;
        } else if (!isNetworkAvailable(appContext)) {
            Log.e(TAG, "network not available");
            onAuthFailure(1009);
            return 1009;
        }
        return activate();
    }

    private static final String ACTIVATE_CODE_FILE = "activate_code_file";
    private static final String ACTIVATE_CODE = "activate_code";

    private int activate() {
        // Missing settings and a rejected SDK authorization both give 1005.
        if (appId == null || appKey == null || licenseString == null) {
            return 1005;
        }
        // The service is initialized with the context before authorizeWithAppId is called.
        SenseArMaterialService.shareInstance().initialize(appContext);
        sdkAuthorized = authorizeSdk(appContext, appId, appKey, false);
        if (!sdkAuthorized)
            return 1005;

        // The copy result is ignored, so loadModel below runs even if the copy failed.
        copyModelFromAssets("action3.3.1.model");
        SharedPreferences sharedPreferences = appContext.getApplicationContext().getSharedPreferences(ACTIVATE_CODE_FILE,
                0);
        String str = sharedPreferences.getString(ACTIVATE_CODE, null);
        boolean valid = false;
        Integer expireTime = new Integer(-1);

        // A stored code is reused only if it passes the check against the license data. A missing
        // or rejected code falls through to generating a new one.
        if (str != null && SenseArMaterialService.checkActiveCodeWithLicenseData(str, licenseString.getBytes(), expireTime)) {
            valid = true;
        }

        if (!valid) {
            // When generation returns null nothing is stored, so the next activation tries again.
            // Activation still returns 0.
            String string = SenseArMaterialService.generateActiveCodeWithLicenseData(licenseString.getBytes(), expireTime);
            if (string != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString(ACTIVATE_CODE, string);
                // commit writes the preference synchronously before the model is loaded.
                edit.commit();
            }
        }
        // Loads from the same external path that copyModelFromAssets writes to.
        ActionModelManager.getInstance().loadModel(getModelPath("action3.3.1.model"), appContext);
        return 0;

    }

    private boolean authorizeSdk(Context context, String appId, String appKey, boolean reserved) {
        boolean isValid = SenseArMaterialService.shareInstance().authorizeWithAppId(appId, appKey);
        if (!isValid) {
            Log.e(TAG, "Application isSTParaValid failed ");
        }
        return isValid;

    }

    /**
     * Copies an asset into the external files directory only when no file of that name exists, so
     * a changed asset under the same name is not copied again. On an I/O error the streams are
     * closed, the partial file is deleted and false returned. Returns true when there is no
     * external directory.
     */
    private boolean copyModelFromAssets(String modelName) {
        String modelPath = getModelPath(modelName);
        if (modelPath != null) {
            File modelFile = new File(modelPath);
            if (!modelFile.exists()) {
                InputStream isInputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    if (modelFile.exists()) {
                        modelFile.delete();
                    }
                    modelFile.createNewFile();
                    isInputStream = appContext.getApplicationContext().getAssets().open(modelName);

                    if (isInputStream != null) {
                        fileOutputStream = new FileOutputStream(modelFile);
                        // Copies in 4096-byte chunks until read returns 0 or -1. A 10000-byte
                        // asset takes writes of 4096, 4096 and 1808.
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = isInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                        isInputStream.close();
                        fileOutputStream.close();
                    } else {
                        Log.e("copyMode", "the src is not existed");
                        return false;
                    }
                } catch (IOException e) {
                    try {
                        if (isInputStream != null)
                            isInputStream.close();
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                    modelFile.delete();
                    return false;
                }
            }
        }
        return true;
    }

    private String getModelPath(String modelName) {
        String modelPath = null;
        // getExternalFilesDir returns null when external storage is unavailable. The path is then
        // null, and copyModelFromAssets skips the copy.
        File file = appContext.getApplicationContext().getExternalFilesDir(null);
        if (file != null) {
            modelPath = file.getAbsolutePath() + File.separator + modelName;
        }
        return modelPath;
    }


    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, meaning none, counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }

        NetworkInfo.State networkState = networkInfo.getState();
        // A network that is still connecting also counts as available.
        if (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING) {
            return true;
        }

        return false;
    }
}
