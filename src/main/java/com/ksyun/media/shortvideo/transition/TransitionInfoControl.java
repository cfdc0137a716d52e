/*
 * For each transition, configFilter makes an ImgEffectFilterBase whose fragment shader and
 * gradient kind follow type. configFilterTime sets the ms window of the current clip in which the
 * effect runs. updateFilterGradientValue maps each video pts in that window to the filter's
 * gradient. The kit reads and writes the public fields between these calls.
 */
package com.ksyun.media.shortvideo.transition;

import com.ksyun.media.shortvideo.filter.ImgEffectFilterBase;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * The transition into one clip of a join. Entry j of the map given to TransitionKit describes the
 * cut from clip j - 1 (paths[0]) to clip j (paths[1]); entry 0 has no transition. Times are in ms.
 * Without overlap the effect takes the last time / 2 of the clip before the cut and the first
 * time / 2 of the clip after it. With overlap both clips play together for time_overlap, so the
 * output is shorter by that much, and the effect runs over that shared part.
 */
public class TransitionInfoControl {
    public static final int TYPE_NONE = 0;
    /**
     * Fade to black and back.
     */
    public static final int TYPE_FADE = 1;
    /**
     * The clip before the cut dissolves into the one after it (needs overlap).
     */
    public static final int TYPE_DISSOLVE = 2;
    /**
     * The clip after the cut wipes in from the left (needs overlap).
     */
    public static final int TYPE_WIPE = 3;

    private static final String HEADER =
            "precision mediump float;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform float gradient;\n" +
            "varying vec2 vTextureCoord;\n";
    /**
     * Uses only the main input: the picture darkens toward black as gradient nears 1.
     */
    private static final String FADE = HEADER +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    gl_FragColor = vec4(color.rgb * (1.0 - gradient), color.a);\n" +
            "}\n";
    private static final String DISSOLVE = HEADER +
            "void main() {\n" +
            "    gl_FragColor = mix(texture2D(sTexture, vTextureCoord),\n" +
            "            texture2D(vTexture, vTextureCoord), gradient);\n" +
            "}\n";
    /**
     * step gives 1 where x is at most gradient, so at gradient 0.3 the left 30% shows vTexture and
     * the rest shows sTexture.
     */
    private static final String WIPE = HEADER +
            "void main() {\n" +
            "    gl_FragColor = mix(texture2D(sTexture, vTextureCoord),\n" +
            "            texture2D(vTexture, vTextureCoord), step(vTextureCoord.x, gradient));\n" +
            "}\n";

    public String[] paths = new String[2];
    public int type = TYPE_NONE;
    public long time;
    public long time_overlap;

    /**
     * Set by configFilter, configFilterTime and the kit while the join runs.
     */
    public ImgEffectFilterBase filter;
    /**
     * Set only by the before-cut branch of configFilterTime.
     */
    public long first_media_duration;
    public long start_filter_time;
    public long stop_filter_time;
    /**
     * True selects the after-cut window in configFilterTime.
     */
    public boolean is_trans_switching;

    public void copy(TransitionInfoControl other) {
        // The paths array is cloned so the two objects do not share it; the filter and window
        // fields are not copied.
        paths = other.paths.clone();
        type = other.type;
        time = other.time;
        time_overlap = other.time_overlap;
    }

    public boolean isTransferEnable() {
        return type != TYPE_NONE && time > 0;
    }

    public boolean isOverlap() {
        return time_overlap > 0;
    }

    /**
     * Makes the effect filter for the type, drawn by glRender.
     */
    public void configFilter(GLRender glRender) {
        // An unknown type or TYPE_NONE leaves filter null, which makes updateFilterGradientValue
        // return -1.
        switch (type) {
            case TYPE_FADE:
                filter = new ImgEffectFilterBase(glRender, FADE,
                        ImgEffectFilterBase.GRADIENT_FACTOR_SYMMETRIC);
                break;
            case TYPE_DISSOLVE:
                filter = new ImgEffectFilterBase(glRender, DISSOLVE,
                        ImgEffectFilterBase.GRADIENT_FACTOR_FALL);
                break;
            case TYPE_WIPE:
                filter = new ImgEffectFilterBase(glRender, WIPE,
                        ImgEffectFilterBase.GRADIENT_FACTOR_RISE);
                break;
            default:
                filter = null;
                break;
        }
    }

    /**
     * Sets the effect window for the clip at url, of the given duration, that has just started:
     * the end of the clip before the cut, or, once the cut has passed, the start of the one after.
     */
    public void configFilterTime(String url, long duration) {
        if (is_trans_switching) {
            start_filter_time = 0;
            // Example: time 1000 gives the window from 0 to 500 ms of the clip after the cut.
            stop_filter_time = time / 2;
        } else {
            first_media_duration = duration;
            // Example: a 5000 ms clip with time 1000 runs the effect from 4500 to 5000; with
            // time_overlap 800 it runs from 4200 instead.
            start_filter_time = duration - (isOverlap() ? time_overlap : time / 2);
            stop_filter_time = duration;
        }
    }

    /**
     * Sets the filter's gradient for a video pts and returns it, or -1 outside the window. The
     * gradient runs from 0 to 1 through the window; a symmetric one runs back from 1 to 0 in the
     * window that starts the clip after the cut.
     */
    public float updateFilterGradientValue(long pts) {
        // The window is half-open, so a pts equal to stop_filter_time lies outside it.
        if (filter == null || pts < start_filter_time || pts >= stop_filter_time) {
            return -1;
        }
        // Example: a window of 4500 to 5000 and pts 4750 give (4750 - 4500) / 500 = 0.5.
        float value = (float) (pts - start_filter_time) / (stop_filter_time - start_filter_time);
        // A window starting at 0 marks the clip after the cut. For FADE, pts 100 in a window of 0
        // to 500 turns from 0.2 into 0.8, so the picture brightens back.
        if (filter.getGradientFactorType() == ImgEffectFilterBase.GRADIENT_FACTOR_SYMMETRIC
                && start_filter_time == 0) {
            value = 1 - value;
        }
        filter.setGradient(value);
        return value;
    }
}
