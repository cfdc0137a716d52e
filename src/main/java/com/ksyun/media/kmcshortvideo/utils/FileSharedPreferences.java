/*
 * Implements SharedPreferences over java.util.Properties. The constructor loads the XML file once,
 * and getString reads from memory. Each edit collects puts and removes; commit applies them to the
 * in-memory properties and then writes all of them back as the whole file. Reads and commits lock
 * the same object, so a reader never sees a commit half applied.
 */
package com.ksyun.media.kmcshortvideo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * String preferences kept in one XML properties file, {@code fileName} in the app's private
 * folder {@code name}. Only string values are stored; members the library does not use throw.
 */
public class FileSharedPreferences implements SharedPreferences {
    private final File file;
    private final Properties props = new Properties();

    public FileSharedPreferences(Context context, String name, String fileName) {
        // getDir creates the folder when it is missing.
        file = new File(context.getDir(name, Context.MODE_PRIVATE), fileName);
        // A missing file leaves the preferences empty; a read error is only printed.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException("not used");
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        // Returns defValue when the key was never stored or was removed.
        return props.getProperty(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        throw new UnsupportedOperationException("not used");
    }

    @Override
    public Editor edit() {
        // Each editor starts empty; getString sees its changes only after commit or apply.
        return new FileEditor();
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        throw new UnsupportedOperationException("only strings are stored");
    }

    @Override
    public int getInt(String key, int defValue) {
        throw new UnsupportedOperationException("only strings are stored");
    }

    @Override
    public long getLong(String key, long defValue) {
        throw new UnsupportedOperationException("only strings are stored");
    }

    @Override
    public float getFloat(String key, float defValue) {
        throw new UnsupportedOperationException("only strings are stored");
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        throw new UnsupportedOperationException("only strings are stored");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("no change listeners");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("no change listeners");
    }

    private class FileEditor implements Editor {
        /**
         * The editor keeps its changes after commit, so committing it again writes them again.
         */
        private final Map<String, String> puts = new HashMap<>();
        private final Set<String> removes = new HashSet<>();

        @Override
        public Editor putString(String key, String value) {
            // A null value removes the key, as SharedPreferences editors do.
            if (value == null) {
                return remove(key);
            }
            // A put undoes an earlier remove of the same key in this editor, and remove undoes a
            // put, so a key is never in both collections.
            removes.remove(key);
            puts.put(key, value);
            return this;
        }

        @Override
        public Editor remove(String key) {
            puts.remove(key);
            removes.add(key);
            return this;
        }

        @Override
        public Editor clear() {
            throw new UnsupportedOperationException("not used");
        }

        @Override
        public boolean commit() {
            synchronized (FileSharedPreferences.this) {
                // Since the two collections never share a key, applying removes before puts gives
                // the same result as the other order.
                for (String key : removes) {
                    props.remove(key);
                }
                props.putAll(puts);
                // The whole file is rewritten from all properties on every commit.
                try (OutputStream out = new FileOutputStream(file)) {
                    props.storeToXML(out, null, "UTF-8");
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed write the in-memory properties keep the changes, so getString
                    // returns values that the file does not hold.
                    return false;
                }
            }
        }

        @Override
        public void apply() {
            // Writes on the calling thread, as commit does.
            commit();
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException("only strings are stored");
        }

        @Override
        public Editor putInt(String key, int value) {
            throw new UnsupportedOperationException("only strings are stored");
        }

        @Override
        public Editor putLong(String key, long value) {
            throw new UnsupportedOperationException("only strings are stored");
        }

        @Override
        public Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException("only strings are stored");
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException("only strings are stored");
        }
    }
}
