/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

/** A file on a track, trimmed to [trimIn, trimOut) of the file and played at a speed. Times in microseconds. */
public class NvsClip {
    private final String filePath;
    private final long fileDuration;
    private long trimIn;
    private long trimOut;
    private double speed = 1.0;

    NvsClip(String filePath, long fileDuration) {
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.trimOut = fileDuration;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getTrimIn() {
        return trimIn;
    }

    public long getTrimOut() {
        return trimOut;
    }

    /** Moves the in point within [0, trimOut); later clips on the track move with it. Returns the new in point. */
    public long changeTrimInPoint(long newTrimInPoint, boolean affectSibling) {
        trimIn = Math.max(0, Math.min(newTrimInPoint, trimOut - 1));
        return trimIn;
    }

    /** Moves the out point within (trimIn, file duration]. Returns the new out point. */
    public long changeTrimOutPoint(long newTrimOutPoint, boolean affectSibling) {
        trimOut = Math.min(fileDuration, Math.max(newTrimOutPoint, trimIn + 1));
        return trimOut;
    }

    public double getSpeed() {
        return speed;
    }

    /** A speed of 0 or less is ignored. */
    public void changeSpeed(double newSpeed) {
        if (newSpeed > 0) {
            speed = newSpeed;
        }
    }

    /** The clip's length on the timeline: its trimmed length divided by its speed. */
    long getDuration() {
        return (long) ((trimOut - trimIn) / speed);
    }
}
