/*
 * Decides from a license string set by the app whether editing features may be used. One shared
 * instance comes from getInstance. setAuthInfo stores the string, and checkAuth parses it with
 * RsaCipher and then checks its channel, package, platform and expiry date in that order, storing
 * the outcome as an AuthResult. checkAuthFeature runs that check on demand and tests the requested
 * feature bits against the bitmask granted on success, while getAuthState and getAuthExpiredData
 * read the stored result.
 */
package com.ksyun.media.shortvideo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ksy.statlibrary.util.ContextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfoManager {
    private static final String TAG = "AuthInfoManager";
    public class AuthResult{
        protected int state = AUTH_FAILED;
        private String expiredDate = "";
        public int features = 0;

        /**
         * state stays AUTH_FAILED when Data or RetCode is missing, since the JSONException is only
         * printed.
         */
        public AuthResult(JSONObject jsonData) {
            try {
                JSONObject dataJsonObject = jsonData.getJSONObject("Data");
                if (dataJsonObject.getInt("RetCode") == 0){
                    state = AUTH_SUCCESS;
                }else{
                    state = AUTH_FAILED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        public AuthResult(int state) {
            this.state = state;
        }
        public AuthResult(int state, String expiredDate) {
            this.state = state;
            this.expiredDate = expiredDate;
        }
        public AuthResult(int state, String expiredDate, String features) {
            this.state = state;
            this.expiredDate = expiredDate;
            // The feature bitmask arrives as a decimal string; for example "14" grants
            // FEA_EDIT_BGM, FEA_EDIT_TEXT_BITMAP_STICKER and FEA_RECORD_MV.
            this.features = Integer.valueOf(features);
        }


    }
    /* authentication token information */

    public static int FEA_BASE = 1;                         // basic function

    /**
     * Each feature has its own bit, so several can be granted or requested together by OR-ing
     * them.
     */
    public static int FEA_EDIT_BGM = 1 <<1;                        // background music
    public static int FEA_EDIT_TEXT_BITMAP_STICKER = 1 <<2;         // text-bitmap sticker
    public static int FEA_RECORD_MV = 1 <<3;                        // mv
    public static int FEA_TRANSITION = 1 <<4;                       // transition
    public static int FEA_EDIT_SCALE = 1 <<5;                       // scale

    public static String FEA_FAILED_LOG = " you don't have permission to use this function, please connect us";

    public static int AUTH_SUCCESS = 1;
    public static int AUTH_FAILED = -1;
    /**
     * Only AUTH_SUCCESS makes getAuthState return true; expired and failed results are treated
     * alike by the feature check.
     */
    private static int AUTH_EXPIRED = 0;
    private static AuthInfoManager instance;

    private AuthResult authResult;

    /**
     * Captured when the instance is built and read for the app's package name during checkAuth;
     * release drops it.
     */
    private Context context = ContextUtil.getContext();

    private String authInfo;

    // singleton mode for AuthInfoManager
    public static AuthInfoManager getInstance(){
        // The fast path skips the lock once the instance exists; the second null test under the
        // lock stops two racing callers from building two instances.
        if (instance != null) return instance;
        synchronized (AuthInfoManager.class){
            if (instance == null){
                instance = new AuthInfoManager();
            }
        }
        return instance;
    }

    private AuthInfoManager(){
    }
    public void release(){
        context = null;
    }

    public void setAuthInfo(String AuthInfo){
        this.authInfo = AuthInfo;
    }

    // check auth token
    public void checkAuth(){
        // A stored success is kept as is; any other result is evaluated again from the current
        // authInfo.
        if (getAuthState()){
            Log.d(TAG, "auth success");
            return;
        }
        // With no license string set, authResult keeps its previous value, which may still be
        // null.
        if(!TextUtils.isEmpty(authInfo)){
            RsaCipher.AuthInfo auth = RsaCipher.parseAuthInfoOrJson(authInfo, "" +
                    "" +
                    "" +
                    "");
            if(auth != null){
                // The first check that fails sets AUTH_FAILED; the package may match either this
                // app or RsaCipher.DEFAULT_PLAT, and the platform either Android or that same
                // value.
                if(TextUtils.isEmpty(auth.channel) || !auth.channel.equals("KSYMediaEditorKit")){
                    Log.w(TAG, "channel error, auth failed");
                    authResult = new AuthResult(AUTH_FAILED);
                }else if(TextUtils.isEmpty(auth.pkg) || !(auth.pkg.equals(context.getPackageName()) || auth.pkg.equals(RsaCipher.DEFAULT_PLAT))){
                    Log.w(TAG, "package error, auth failed");
                    authResult = new AuthResult(AUTH_FAILED);
                }else if(TextUtils.isEmpty(auth.plat) || !(auth.plat.equals("Android") || auth.plat.equals(RsaCipher.DEFAULT_PLAT))){
                    Log.w(TAG, "plat error, auth failed");
                    authResult = new AuthResult(AUTH_FAILED);
                }else if(TextUtils.isEmpty(auth.exp)){
                    Log.w(TAG, "exp error, auth failed");
                    authResult = new AuthResult(AUTH_FAILED);
                }else{
                    if (!TextUtils.isEmpty(auth.exp)) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                        try {
                            // Both sides are parsed as yyyyMMdd, which drops the time of day, so
                            // the license is valid only while its expiry day is strictly after
                            // today; on the expiry day itself it counts as expired.
                            if (df.parse(auth.exp).compareTo(df
                                    .parse(df.format(new Date()))) > 0) {
                                Log.d(TAG, "auth success");
                                authResult = new AuthResult(AUTH_SUCCESS, auth.exp, auth.fea);
                            } else {
                                Log.w(TAG, "expired, auth failed");
                                // Expired results keep the date so getAuthExpiredData can still
                                // report it, but they carry no features.
                                authResult = new AuthResult(AUTH_EXPIRED, auth.exp);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Log.w(TAG, "exp error, auth failed");
                            authResult = new AuthResult(AUTH_FAILED);
                        }
                    } else {
                        Log.w(TAG, "auth failed");
                        authResult = new AuthResult(AUTH_FAILED);
                    }
                }
            }else{
                Log.w(TAG, "auth failed");
                authResult = new AuthResult(AUTH_FAILED);
            }
        }
    }

    // get authentication token
    public AuthResult getAuthInfo(){
        return authResult;
    }

    // check feature with the specific id
    public boolean checkAuthFeature(int features){
        if(!getAuthState()){
            checkAuth();
        }
        // no auth info has been set, so nothing was checked
        if (authResult == null) {
            return false;
        }
        // All requested bits must be granted: asking for FEA_EDIT_BGM | FEA_RECORD_MV (10) passes
        // with features 14, since 14 & 10 is 10, but fails with 6, since 6 & 10 is 2.
        if( (authResult.features & features) == features ){
            return true;
        }
        return false;
    }

    // check authentication state
    public boolean getAuthState(){
        if (authResult != null && authResult.state == AUTH_SUCCESS){
            return true;
        }
        return false;
    }

    // get token expire date
    public String getAuthExpiredData(){
        if(authResult != null){
            return authResult.expiredDate;
        }
        // Empty when no check has produced a result; failed results also carry an empty date.
        return "";
    }
}
