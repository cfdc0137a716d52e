package com.ksyun.media.shortvideo.mv;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MV config info.
 * Init some basic information.
 */
public class KSYMVInfo {
    // The filters information
    public ArrayList<KSYMVFilterInfo> filters;
    // The main resource file path.
    public String path;
    /**
     * Leaves every field null; fill them through the full constructor or configMVFrom.
     */
    public KSYMVInfo(){};
    /**
     * Initialization the MV info
     * @param path The MV resource path.
     */
    public KSYMVInfo(String path) {
        this.path = path;
        // Reading config file to set config info
        // Generate related object.
        configMVFrom(this.path);
    }

    /**
     * Initialization the MV info
     * @param ver Resource version
     * @param loop Is looping MV
     * @param plat The resource platform
     * @param movieInfo The movie information
     * @param musicInfo The music information
     * @param filters The filters information
     * @param frames The Key frames information
     */
    public KSYMVInfo(String ver, boolean loop, String plat, KSYMVAVInfo movieInfo, KSYMVAVInfo musicInfo, ArrayList<KSYMVFilterInfo> filters, ArrayList<KSYMVFrameInfo> frames) {
        this.ver = ver;
        this.loop = loop;
        this.plat = plat;
        this.movieInfo = movieInfo;
        this.musicInfo = musicInfo;
        this.filters = filters;
        this.frames = frames;
    }
    // Resource version
    public String ver;
    // Is looping MV
    public boolean loop;
    // The resource platform
    public String plat;
    // The movie information
    public KSYMVAVInfo movieInfo;
    // The music information
    public KSYMVAVInfo musicInfo;
    // The key frames information
    public ArrayList<KSYMVFrameInfo> frames;
    // The MV length in milliseconds, 0 when the template gives none
    public long duration;

    // Key list
    public static String VER_KEY = "ver";
    public static String LOOP_KEY = "loop";
    public static String DURATION_KEY = "duration";
    public static String PLAT_KEY = "plat";
    public static String MUSIC_KEY = "music";
    public static String MOVIE_KEY = "movie";
    public static String ANIMATION_KEY = "animations";
    public static String FRAMES_KEY = "frames";
    public static String FRAMES_EID_KEY = "eid";
    public static String FRAMES_T_KEY = "t";
    public static String FRAMES_VTRACK_KEY = "vtrack";
    public static String FRAMES_FID_KEY = "fid";
    public static String FRAMES_FS_KEY = "fs";
    public static String FRAMES_FDUR_KEY = "fdur";
    public static String FILTERS_KEY = "filters";
    public static String FILTERS_VERTEX_KEY = "vertex";
    public static String FILTERS_FRAGMENT_KEY = "fragment";
    public static String FILTERS_NAME_KEY = "name";
    public static String FILTERS_FID_KEY = "fid";

    /**
     * vtrack values: "a" routes a frame's filter to the origin track, "b" to the movie track;
     * MVManager ignores any other value.
     */
    public static String FILTER_VTRACK_VALUE_ORIGIN = "a";
    public static String FILTER_VTRACK_VALUE_MOVIE = "b";

    /**
     * The config is read from <MV path>/config.json.
     */
    public static String CONFIG_FILE_NAME = "config.json";

    /**
     * Generate the MV info from config file.
     * @param configPath The path of entire MV
     */
    public void configMVFrom(String configPath) {
        // A null or empty path leaves all fields unset.
        if (TextUtils.isEmpty(configPath)) {
            return;
        }
        // Get json file and change to string
        String configString = getMVConfigString(configPath + File.separator + CONFIG_FILE_NAME);
        // A folder without a config file leaves all fields unset too.
        if (configString == null) {
            return;
        }
        // Change string to json object
        // Extract info form json object
        try {
            // A missing key or wrong type throws JSONException, which is only printed. Fields set
            // before the failure keep their values, and later ones stay unset.
            JSONObject configObject = new JSONObject(configString);
            if (configObject != null) {
                ver = configObject.getString(VER_KEY);
                loop = configObject.getBoolean(LOOP_KEY);
                plat = configObject.getString(PLAT_KEY);
                duration = configObject.optLong(DURATION_KEY, 0);

                // Movie and music names are relative to the MV directory. Both players take the
                // MV-wide loop flag.
                String movieFileName = configPath + File.separator + configObject.getString(MOVIE_KEY);
                String musicFileName = configPath + File.separator + configObject.getString(MUSIC_KEY);
                movieInfo = new KSYMVAVInfo(movieFileName, loop);
                musicInfo = new KSYMVAVInfo(musicFileName, loop);

                // Get filters
                JSONArray filterArray = configObject.getJSONArray(FILTERS_KEY);
                // filters and frames stay null when their arrays are empty, so code that iterates
                // them must handle null.
                if (filterArray != null && filterArray.length() > 0) {
                    filters = new ArrayList<KSYMVFilterInfo>();
                    int len = filterArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = filterArray.getJSONObject(i);
                        if (object != null) {
                            // All four keys are required on every filter entry, so a class-name
                            // filter still needs an empty fragment.
                            KSYMVFilterInfo filter = new KSYMVFilterInfo(object.getString(FILTERS_VERTEX_KEY), object.getString(FILTERS_FRAGMENT_KEY), object.getString(FILTERS_NAME_KEY), object.getInt(FILTERS_FID_KEY));
                            filters.add(filter);
                        }
                    }
                }
                // Get frames
                // Get animation
                JSONObject animationObject = configObject.getJSONObject(ANIMATION_KEY);
                // Get frames array
                JSONArray framesArray = animationObject.getJSONArray(FRAMES_KEY);
                if (framesArray != null && framesArray.length() > 0) {
                    frames = new ArrayList<KSYMVFrameInfo>();
                    int len = framesArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = framesArray.getJSONObject(i);
                        if (object != null) {
                            // t is read with getInt, so key-frame times must fit an int; in
                            // milliseconds, 2147483647 is about 24 days.
                            KSYMVFrameInfo frame = new KSYMVFrameInfo(object.getInt(FRAMES_EID_KEY), object.getInt(FRAMES_FID_KEY), object.getInt(FRAMES_T_KEY), object.getString(FRAMES_VTRACK_KEY), object.getBoolean(FRAMES_FS_KEY));
                            frame.fdur = object.optInt(FRAMES_FDUR_KEY, 0);
                            frames.add(frame);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Change config or other json file to json string.
     * @param filePath The json file path
     */
    public String getMVConfigString(String filePath) {
        // Returns the whole text with each line ending in "\n", or null when the file does not
        // exist. A read error mid-way returns what was read so far.
        String result = "";
        try {
            FileInputStream fin = new FileInputStream(filePath);
            InputStreamReader in = null;

            try {
                in = new InputStreamReader(fin, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            BufferedReader reader = new BufferedReader(in);

            StringBuilder tempStringbuilder = new StringBuilder("");
            String tempString = null;

            try {
                // readLine strips line terminators and "\n" is added back, so CRLF input comes
                // back as LF.
                while ((tempString = reader.readLine()) != null) {
                    tempStringbuilder.append(tempString);
                    tempStringbuilder.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Closing the reader closes the file too.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = tempStringbuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
