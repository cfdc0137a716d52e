/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** Video and audio tracks, a theme and its title; the timeline is as long as its longest video track. */
public class NvsTimeline {
    final NvsVideoResolution videoRes;
    final NvsRational fps;
    final NvsAudioResolution audioRes;
    private final NvsAssetPackageManager assets;
    private final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    private final List<NvsAudioTrack> audioTracks = new ArrayList<>();
    private String themeId;
    private String themeTitle;
    long position; // where playback stopped or a seek went, microseconds

    NvsTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes, NvsAssetPackageManager assets) {
        this.videoRes = videoRes;
        this.fps = fps;
        this.audioRes = audioRes;
        this.assets = assets;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack(assets);
        videoTracks.add(track);
        return track;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack();
        audioTracks.add(track);
        return track;
    }

    public long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : videoTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        return duration;
    }

    /** Applies an installed theme package; false for an id not installed as a theme. */
    public boolean applyTheme(String themeId) {
        if (!assets.isInstalled(themeId, NvsAssetPackageManager.ASSET_PACKAGE_TYPE_THEME)) {
            return false;
        }
        this.themeId = themeId;
        return true;
    }

    public void removeCurrentTheme() {
        themeId = null;
        themeTitle = null;
    }

    public String getCurrentThemeId() {
        return themeId;
    }

    public String getThemeTitleCaptionText() {
        return themeTitle;
    }

    /** The title shows only while a theme is applied. */
    public void setThemeTitleCaptionText(String text) {
        if (themeId != null) {
            themeTitle = text;
        }
    }
}
