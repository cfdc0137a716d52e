/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import android.content.Context;
import android.view.View;

/** The preview view a timeline is connected to; nothing is drawn into it. */
public class NvsLiveWindow extends View {
    public NvsLiveWindow(Context context) {
        super(context);
    }
}
