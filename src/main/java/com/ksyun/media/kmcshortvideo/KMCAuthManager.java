/*
 * Authorizes the short-video SDK against a license server using a caller-supplied token, then
 * fetches a license file and reports the outcome to registered listeners. authorize registers the
 * listener, stores the context and token, and runs checkAuth. checkAuth first trusts a cached,
 * unexpired license entry. If there is none, it sends a GET request whose answer CheckAuthResponse
 * parses, decrypts, caches and turns into a license download. Every result ends in onAuthorized or
 * setAuthError, which update authState and errorCode and fan out through notifyAuthListener.
 * licenseRequest is shared between checkAuth and the response handler to keep only one server
 * request in flight.
 */
package com.ksyun.media.kmcshortvideo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.kmcshortvideo.utils.AesUtils;
import com.ksyun.media.kmcshortvideo.utils.HashUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鉴权服务
 */
public class KMCAuthManager {
    private static final String TAG = "KMCAuthManager";
    private static String baseUrl = "https://license-api.example/";
    /**
     * State values exposed by getAuthState: 1 authorized, -1 failed, 0 expired.
     */
    private static int STATE_AUTHORIZED = 1;
    private static int STATE_FAILED = -1;
    private static int STATE_EXPIRED = 0;

    public static final int AUTHORIZE_ERROR_KEY_NOT_MATCHED = 1;
    public static final int AUTHORIZE_ERROR_NETWORK_NOT_AVAILABLE = 2;
    public static final int AUTHORIZE_ERROR_UNKNOWN = 3;

    private static KMCAuthManager instance;
    private String licenseFilePath = null;
    /**
     * Starts failed, so isAuthorized is false until onAuthorized runs.
     */
    private int authState = STATE_FAILED;
    /**
     * Passed to onFailure whenever listeners are notified while not authorized; it is only
     * replaced by setAuthError.
     */
    private int errorCode = Constants.AUTH_ERROR_UNKNOWN;
    /**
     * The list accepts duplicates, so a listener added twice is notified twice per result.
     */
    private List<AuthResultListener> listeners;
    private Context context;
    private String authToken;
    /**
     * Null until the first authorize; while null, isAuthorized depends on authState alone.
     */
    private PrivateDataStore licenseCache = null;
    private KMCHttpRequest.HttpResponseListener responseHandler;
    /**
     * Non-null while a server request is outstanding; checkAuth returns early in that case, and
     * each response path resets it to null.
     */
    private KMCHttpRequest licenseRequest;

    /**
     * 获取单例的鉴权管理
     *
     * @return 鉴权管理单例
     */
    public static KMCAuthManager getInstance() {
        // Double-checked creation under the class lock so concurrent first calls share one
        // instance.
        if (instance == null) {
            synchronized (KMCAuthManager.class) {
                if (instance == null) {
                    instance = new KMCAuthManager();
                }
            }
        }

        return instance;
    }

    private KMCAuthManager() {
        listeners = new LinkedList<AuthResultListener>();
    }

    /**
     * 释放鉴权管理资源
     */
    public void release() {
        // Only listeners, the response handler and the context are dropped; authState, the license
        // cache and the singleton itself survive, so a later authorize continues from the stored
        // state.
        removeAllAuthListeners();
        responseHandler = null;
        context = null;
    }

    /**
     * 添加鉴权结果监听器
     *
     * @param listener 鉴权结果监听器
     */
    public synchronized void addAuthResultListener(AuthResultListener listener) {
        listeners.add(listener);
    }

    /**
     * 删除鉴权结果监听器
     *
     * @param listener 鉴权结果监听器
     */
    public synchronized void removeAuthResultListener(AuthResultListener listener) {
        // Removal matches by equals and drops the first match only.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 清空鉴权结果监听器
     */
    public synchronized void removeAllAuthListeners() {
        listeners.clear();
    }

    /**
     * 通知鉴权结果监听器
     */
    public synchronized void notifyAuthListener() {
        // Runs under this object's monitor; isAuthorized is re-evaluated for every listener and
        // reloads the cache each time.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                if (isAuthorized()) {
                    listeners.get(i).onSuccess();
                } else {
                    listeners.get(i).onFailure(errorCode);
                }
            }
        }
    }

    private void onAuthorized() {
        authState = STATE_AUTHORIZED;
        notifyAuthListener();
    }

    private void setAuthError(int errorCode) {
        this.authState = STATE_FAILED;
        this.errorCode = errorCode;
        notifyAuthListener();
    }

    public int getAuthState() {
        return authState;
    }

    /**
     * 查询是否已鉴权
     *
     * @return 是否鉴权成功
     */
    public boolean isAuthorized() {
        // When the cache loads an entry whose isValid() is true, the state becomes STATE_EXPIRED
        // and false is returned; otherwise the answer comes from authState.
        if (licenseCache != null) {
            PrivateDataEntry entry = licenseCache.load();
            if (entry != null && entry.isValid()) {
                authState = STATE_EXPIRED;
                return false;
            }
        }

        return authState == STATE_AUTHORIZED;
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return false;
        }
        NetworkInfo.State state = activeNetInfo.getState();
        return state == NetworkInfo.State.CONNECTED
                || state == NetworkInfo.State.CONNECTING;
    }

    /**
     * 发起鉴权请求，结果通过AuthListener返回
     *
     * @param context     applicationContext
     * @param authToken   token字符串
     * @param listener 鉴权监听器
     */
    public void authorize(Context context, String
            authToken, AuthResultListener listener) {
        // Order matters: the listener must be in the list before checkAuth, because checkAuth may
        // notify synchronously, for example from a cached entry.
        addAuthResultListener(listener);
        setAuthInfo(context, authToken);
        checkAuth();
    }

    private void setAuthInfo(Context context, String authToken) {
        // Each call replaces the context, token and cache wrapper; the cache contents themselves
        // are loaded from that context.
        this.context = context;
        licenseCache = new PrivateDataStore(context);
        this.authToken = authToken;
    }

    /**
     * 根据获取到的Context和鉴权信息进行鉴权
     */
    private void checkAuth() {
        // Without a context or token nothing is sent; listeners just receive the current state,
        // normally onFailure with the stored error code.
        if (context == null) {
            Log.d(TAG, "must call setAuthInfo");
            notifyAuthListener();
            return;
        }

        if (TextUtils.isEmpty(authToken)) {
            Log.d(TAG, "must call setAuthInfo");
            notifyAuthListener();
            return;
        }

        // A second authorize during an outstanding request only adds its listener, which is then
        // notified when that request completes.
        if (licenseRequest != null) {
            Log.e(TAG, "now check auth info from server");
            return;
        }

        // An unexpired cached entry avoids the server. If the license file named by its URL is
        // already in the cache directory, that file is used at once; otherwise it is downloaded.
        // Either way, checkAuth returns here.
        if (licenseCache != null) {
            PrivateDataEntry entry = licenseCache.load();
            if (entry != null && !entry.isExpired()) {
                String fileUrl = entry.url;
                String filePath = buildLicensePath(context, fileUrl);
                File file = new File(filePath);
                if (file.exists()) {
                    licenseFilePath = filePath;
                    onAuthorized();
                } else {
                    downloadLicense(fileUrl);
                }
                return;
            }
        }

        // Already authorized with no usable cache entry: listeners are told of success again
        // without a new request.
        if (isAuthorized()) {
            Log.d(TAG, "auth success");
            notifyAuthListener();
            return;
        }

        if (responseHandler == null) {
            responseHandler = new CheckAuthResponse();
        }

        // The token and package name are appended without URL encoding, so any '&' or '=' in the
        // token changes the query.
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("?PackageName=");
        sb.append(context.getPackageName());
        sb.append("&Token=");
        sb.append(authToken);
        sb.append("&Action=GetAuthInfo");
        sb.append("&Version=2017-05-31");
        sb.append("&OS=Android");

        // Both timeouts are 5000 ms; licenseRequest is assigned before execute so the in-flight
        // guard is already set when the response arrives.
        licenseRequest = new KMCHttpRequest(responseHandler);
        licenseRequest.setConnectTimeout(5000);
        licenseRequest.setTimeout(5000);
        licenseRequest.addHostName(baseUrl);
        licenseRequest.execute(sb.toString());
    }

    /**
     * Handles the server answer. A 200 response is parsed into a cached entry plus a license
     * download. Codes above 500 fall back to the cache. Any other code is mapped from the body's
     * Error.Code to a Constants error.
     */
    public class CheckAuthResponse implements KMCHttpRequest.HttpResponseListener {
        @Override
        public void onHttpResponse(int httpCode, String data) {
            if (httpCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject subObject = jsonObject.getJSONObject("Data");
                    Integer Interval = subObject.getInt("Interval");
                    Integer Timeout = subObject.getInt("Timeout");
                    String userRefer = subObject.getString("UserRefer");
                    JSONArray moduleArray = subObject.getJSONArray("ModuleList");
                    // An empty module list counts as an unknown error; the early return still
                    // reaches the finally block, which also clears licenseRequest.
                    if (moduleArray.length() == 0) {
                        setAuthError(Constants.AUTH_ERROR_UNKNOWN);
                        licenseRequest = null;
                        return;
                    }
                    // Only the first module in the list is used.
                    JSONObject moduleObj = moduleArray.getJSONObject(0);
                    String AppId = null;
                    String AppKey = null;
                    String LicenseUrl = moduleObj.getString("LicenseUrl");
                    String Module = moduleObj.getString("Module");
                    String Tag = moduleObj.getString("Tag");
                    // The decryption key is the module Tag followed by characters 14 to 17 of
                    // HashUtils.hash applied to "CUBE" plus UserRefer.
                    String secretKey = appendHashSuffix(Tag, userRefer);
                    // 获取需要解密的参数列表
                    String KeyList = moduleObj.getString("KeyList");
                    // KeyList names which fields arrive encrypted, for example "AppId,LicenseUrl";
                    // names other than AppId, AppKey and LicenseUrl are ignored.
                    String[] keys = KeyList.split(",");
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        if (key.equals("AppId")) {
                            AppId = moduleObj.getString("AppId");
                            AppId = decryptValue(AppId, secretKey);
                        } else if (key.equals("AppKey")) {
                            AppKey = moduleObj.getString("AppKey");
                            AppKey = decryptValue(AppKey, secretKey);
                        } else if (key.equals("LicenseUrl")) {
                            LicenseUrl = decryptValue(LicenseUrl, secretKey);
                        }
                    }
                    // The entry is saved with the current time before any download, so a later
                    // checkAuth can take the cache path even if this download fails.
                    PrivateDataEntry entry = new PrivateDataEntry(LicenseUrl, Interval, Timeout);
                    entry.savedTime = System.currentTimeMillis();
                    licenseCache.save(entry);
                    // Only a URL starting with "http" is downloaded. A null URL from a failed
                    // decryption, or any other value, marks the state authorized with
                    // licenseFilePath unchanged.
                    if (LicenseUrl != null && LicenseUrl.startsWith("http")) {
                        downloadLicense(LicenseUrl);
                    } else {
                        onAuthorized();
                    }
                } catch (JSONException e) {
                    setAuthError(Constants.AUTH_ERROR_UNKNOWN);
                } finally {
                    licenseRequest = null;
                }
            } else {
                // The test is strictly greater than 500, so a 500 response goes to the error-body
                // branch instead.
                if (httpCode > 500) { // 服务端问题
                    if (licenseCache != null) {
                        PrivateDataEntry entry = licenseCache.load();
                        if (entry != null && !entry.isValid()) {
                            authToken = entry.url;
                            onAuthorized();
                            return;
                        }
                    }
                    // No usable cache entry: listeners receive the current state, and errorCode is
                    // left as it was.
                    notifyAuthListener();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject errorObject = jsonObject.getJSONObject("Error");
                        // org.json's getJSONObject throws instead of returning null, so a body
                        // without "Error" goes to the catch block.
                        if (errorObject != null) {
                            // 错误码
                            String code = errorObject.getString("Code");
                            // Each known server code maps to its own Constants value; an
                            // unrecognized code maps to AUTH_ERROR_KMCS_ERROR_UNKONWN.
                            if (code.equals("InvalidToken")) { // token值无效
                                setAuthError(Constants.AUTH_ERROR_TOKEN_NOT_VALID);
                            } else if (code.equals("TokenNotMatch")) {
                                setAuthError(Constants.AUTH_ERROR_TOKEN_NOT_MATCHED);
                            } else if (code.equals("ServiceTimeout")) { // token值超时
                                setAuthError(Constants.AUTH_ERROR_TOKEN_EXPIRED);
                            } else if (code.equals("ServiceException")) { // 服务器异常
                                setAuthError(Constants.AUTH_ERROR_SERVICE_EXCEPTION);
                            } else if (code.equals("InvalidParameters")) {
                                setAuthError(Constants.AUTH_ERROR_WRONG_PARAMETER);
                            } else {
                                setAuthError(Constants.AUTH_ERROR_KMCS_ERROR_UNKONWN);
                            }
                            licenseRequest = null;
                            return;
                        }
                    } catch (JSONException e) {
                        setAuthError(Constants.AUTH_ERROR_KMCS_ERROR_UNKONWN);
                    }
                    setAuthError(Constants.AUTH_ERROR_KMCS_ERROR_UNKONWN);
                }
                licenseRequest = null;
            }
        }
    }

    public interface AuthResultListener {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * Downloads into the file name derived by fileNameFromUrl. Success and failure both end in
     * onAuthorized; failure just leaves licenseFilePath null.
     */
    private void downloadLicense(String url) {
        ResourceDownloader rd = new ResourceDownloader(context);
        rd.setReadTimeout(5000);
        rd.setConnectTimeout(5000);
        rd.setUrl(url);
        rd.setFileName(fileNameFromUrl(url));
        rd.download(new ResourceDownloader.DownloadListener() {

            @Override
            public void onProgress(float fProgress, int totalSize) {
                // nothing to do
            }

            @Override
            public void onFailure(int error, String msg) {
                licenseFilePath = null;
                onAuthorized();
            }

            @Override
            public void onSuccess(String path) {
                licenseFilePath = path;
                onAuthorized();
            }
        });
    }

    /**
     * Places the license under the external cache directory. On IOException the path is "", which
     * is never an existing file, so checkAuth then downloads.
     */
    private String buildLicensePath(Context context, String mlicenseFilePath) {
        String path = null;
        try {
            File file = context.getExternalCacheDir();
            path = file.getCanonicalPath() + "/" + fileNameFromUrl(mlicenseFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }

    /**
     * Returns the part after the last '/' only when the last '.' follows that slash and at most
     * eight characters come after it. For "h/a/lic.dat" (length 11, dot at 7, 7+10 > 11), the
     * result is "lic.dat"; without such an extension it is "".
     */
    private String fileNameFromUrl(String url) {
        String result = "";
        int length = 8;
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        if (dotIndex != -1 && dotIndex > slashIndex && (dotIndex + length + 2) > url.length()) {
            result = url.substring(slashIndex + 1, url.length());
        }
        return result;
    }

    private String appendHashSuffix(String str, String userRefer) {
        String secret = HashUtils.hash("CUBE" + userRefer).substring(14, 18);
        return str + secret;
    }

    /**
     * Any of the listed crypto or encoding exceptions is printed and yields null, which callers
     * treat as a missing value.
     */
    private String decryptValue(String data, String secretKey) {
        String value = null;
        try {
            value = AesUtils.decrypt(data, secretKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Null before the first successful download, after a failed download, and whenever
     * authorization used no license file.
     */
    public String getLicenseFilePath() {
        return this.licenseFilePath;
    }
}
