/*
 * Persists a single PrivateDataEntry as one JSON string under one key of a FileSharedPreferences
 * store and reads it back. save overwrites any earlier entry, load parses the string into a new
 * entry, and clear removes it so that load returns null again.
 */
package com.ksyun.media.kmcshortvideo;

import android.content.Context;
import android.content.SharedPreferences;

import com.ksyun.media.kmcshortvideo.utils.FileSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateDataStore {
    private static final String PREFS_NAME = "kmc_private";
    private static final String PREFS_FILE_NAME = "kmc_private_data.xml";
    private static final String KEY_DATA = "private_data";
    private static final String KEY_URL = "private_data_url";
    private static final String KEY_TIME = "private_data_time";
    private static final String KEY_INTERVAL = "private_data_interval";
    private SharedPreferences prefs;
    private Context context;

    PrivateDataStore(Context context) {
        this.context = context;
        this.prefs = new FileSharedPreferences(context, PREFS_NAME, PREFS_FILE_NAME);
    }

    private void saveData(String data) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DATA, data);
            editor.apply();
        }
    }

    private String loadData() {
        if (prefs != null) {
            return prefs.getString(KEY_DATA, null);
        } else {
            return null;
        }
    }

    public void save(PrivateDataEntry entry) {
        JSONObject item = new JSONObject();
        try {
            // A null url is stored as an empty string, so a reloaded entry has a non-null url
            // unless parsing fails first.
            String url = entry.url == null ? "" : entry.url;
            item.put(KEY_URL, url);
            item.put(KEY_TIME, entry.savedTime);
            // validSeconds is not written, so a loaded entry has validSeconds 0 and its isValid()
            // returns false.
            item.put(KEY_INTERVAL, entry.expireSeconds);
            saveData(item.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PrivateDataEntry load() {
        String data = loadData();
        if (data != null) {
            // On a JSONException this entry is still returned, holding whatever fields were read
            // before the failure and defaults for the rest.
            PrivateDataEntry entry = new PrivateDataEntry();
            try {
                JSONObject item = new JSONObject(data);
                entry.url = item.getString(KEY_URL);
                entry.savedTime = item.getLong(KEY_TIME);
                entry.expireSeconds = item.getLong(KEY_INTERVAL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return entry;
        } else {
            // null means nothing has been saved yet or the entry was cleared.
            return null;
        }
    }

    public void clear() {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(KEY_DATA);
            edit.apply();
        }
    }
}
