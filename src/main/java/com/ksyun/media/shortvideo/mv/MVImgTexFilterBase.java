package com.ksyun.media.shortvideo.mv;

import android.opengl.GLES20;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Use for render a frame image.
 */

public class MVImgTexFilterBase extends ImgTexFilter{

	// Default vertex shader
    private static final String DEFAULT_VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    textureCoordinate = " +
            "(uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    // Extension header
    private static final String EXTENSION_HEADER =
            "#extension GL_OES_EGL_image_external : require\n";
    private String vertexShader = DEFAULT_VERTEX_SHADER;
    private String fragmentShader;

    /**
     * Ticks every 20 ms, so by default timeInfo steps 0, 0.02 … 0.98 and wraps once per second.
     */
    private static int TIMER_PERIOD = 20;           // The interval between uploading time
    private static int TIME_RANGE = 1000;           // The range of uploading time.
    /**
     * 1000 / 20 = 50 steps per cycle.
     */
    private static int FRAME_COUNT = TIME_RANGE / TIMER_PERIOD;

    private int timeInfoLocation = -1;
    private float timeInfo = 0.f;

    private int frameIndex;
    private int effectDuration = TIME_RANGE;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * setVertex and setFragment each call init again, so a new shader takes effect as soon as it
     * is set.
     */
    public MVImgTexFilterBase(GLRender glRender) {
        super(glRender);
        init(vertexShader, fragmentShader);
    }

    // Set vertex for the filter.
    public void setVertex(String vertex) {
        vertexShader = vertex;
        init(vertexShader, fragmentShader);
    }
    // Set fragment for the filter.
    public void setFragment(String fragment) {
        fragmentShader = fragment;
        init(vertexShader, fragmentShader);
    }
    // Set time information for shader
    public void setTimeInfo(float t) {
        timeInfo = t;
    }
    // Whether or not to supporting time information for shader
    public boolean effectTimeInfo() {
        return (timeInfoLocation >= 0);
    }

    // Set the length in ms of one round of time information, from 0 up to 1.
    public void setTimeInfoEffectDuration(int duration) {
        effectDuration = duration;
    }

    // Start to send current time to shader which can be assist with rendering the frame image.
    public void startFilterTime() {
        // A timer still running is stopped first, so starting again restarts the cycle.
        stopFilterTime();
        // Each tick sets timeInfo = frameIndex / frameCount; with the default 50, index 25 gives 0.5.
        final int frameCount = Math.max(effectDuration / TIMER_PERIOD, 1);
        final float timeStep = 1.0f / frameCount;
        frameIndex = 0;
        timerTask = new TimerTask() {

            @Override
            public void run() {
                setTimeInfo(timeStep * frameIndex);
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                }
            }
        };
        timer = new Timer();
        // The first tick fires at once, then every 20 ms on the Timer thread.
        timer.schedule(timerTask, 0, TIMER_PERIOD);
    }

    // Remove the time timer.
    public void stopFilterTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Resetting to 0 makes a restarted effect begin from its first step.
            setTimeInfo(0.f);
            frameIndex = 0;
        }
    }

    @Override
    public void onFormatChanged(int sinkIndex, ImgTexFormat format) {
        super.onFormatChanged(sinkIndex, format);
        if (sinkIndex == mMainSinkPinIndex) {
            // 3: external OES texture input
            if (format.colorFormat == 3) {
                // The OES extension header must come before the body for an external texture to
                // compile; other formats use the body alone.
                fragmentShader = EXTENSION_HEADER + mFragmentShaderBody;
            } else {
                fragmentShader = mFragmentShaderBody;
            }
        }
    }

    public void onDrawArraysPre() {
        // -1 means the shader has no timeInfo uniform, so nothing is uploaded.
        if (timeInfoLocation >= 0)
            GLES20.glUniform1f(timeInfoLocation, timeInfo);
    }

    public void onInitialized() {
        try {
            // A shader without a timeInfo uniform can make the lookup throw. The exception is
            // swallowed, so the location stays -1 and time uploads are skipped.
            timeInfoLocation = getUniformLocation("timeInfo");
        } catch (RuntimeException e) {
        }
    }
}
