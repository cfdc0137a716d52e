/*
 * Holds a URL with the time it was saved and two lifetimes in seconds, and checks those lifetimes
 * against the current clock in milliseconds.
 */
package com.ksyun.media.kmcshortvideo;

public class PrivateDataEntry {
    public String url;
    public long savedTime;
    public long expireSeconds;
    public long validSeconds;

    /**
     * Leaves every field at its default so PrivateDataStore.load can fill them from stored JSON.
     */
    PrivateDataEntry() {
    }

    public PrivateDataEntry(String url, long expire, long valid) {
        this.url = url;
        this.savedTime = System.currentTimeMillis();
        this.expireSeconds = expire;
        this.validSeconds = valid;
    }

    public boolean isExpired() {
        // Saved at t with expireSeconds 60, the entry counts as expired from t+60000 ms onward.
        if (savedTime + this.expireSeconds * 1000 > System.currentTimeMillis()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isValid() {
        if (savedTime + this.validSeconds * 1000 > System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }
}
