/*
 * Wraps a fragment shader that blends two textures. onDraw keeps the texture id of the second
 * input. Right before the draw call, the gradient is passed to the shader and that texture is
 * bound on unit 1; afterwards unit 1 is cleared. The gradient can be set from any thread and is
 * read at each draw.
 */
package com.ksyun.media.shortvideo.filter;

import android.opengl.GLES20;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * A transition effect: draws the main input (the clip now playing, sTexture) together with an
 * optional second clip (vTexture, fed on getVSinkPin(0)) by a gradient value in [0, 1].
 * The gradient factor type tells how the gradient runs and how the sound follows it.
 */
public class ImgEffectFilterBase extends ImgTexFilter {
    /**
     * The current picture gives way as the gradient rises, so its sound falls.
     */
    public static final int GRADIENT_FACTOR_FALL = 1;
    /**
     * The coming picture shows as the gradient rises, so its sound rises.
     */
    public static final int GRADIENT_FACTOR_RISE = 2;
    /**
     * The gradient rises to 1 at the cut and falls back after it (fade through a colour).
     */
    public static final int GRADIENT_FACTOR_SYMMETRIC = 3;

    /**
     * Passes positions through and maps texture coordinates by uTexMatrix into vTextureCoord,
     * which the fragment body reads.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private final int gradientFactorType;
    /**
     * Volatile, so a value set on another thread is seen by the next draw.
     */
    private volatile float gradient;
    private int gradientLocation;
    private int secondLocation;
    /**
     * Kept between frames, so when the second pin brings no new frame its last texture is drawn
     * again.
     */
    private int secondTextureId = -1;

    /**
     * @param fragmentBody samples sTexture and vTexture and reads the uniform float gradient
     */
    public ImgEffectFilterBase(GLRender glRender, String fragmentBody, int gradientFactorType) {
        super(glRender, VERTEX_SHADER, fragmentBody);
        this.gradientFactorType = gradientFactorType;
    }

    public int getGradientFactorType() {
        return gradientFactorType;
    }

    public void setGradient(float gradient) {
        this.gradient = gradient;
    }

    public float getGradient() {
        return gradient;
    }

    /**
     * Extra input pins after the main one: index 0 takes the second clip.
     */
    public SinkPin<ImgTexFrame> getVSinkPin(int index) {
        // Extra index 0 is pin 1, the pin that onDraw reads as frames[1].
        return getSinkPin(index + 1);
    }

    @Override
    public int getSinkPinNum() {
        return 2;
    }

    @Override
    protected void onInitialized() {
        // Looked up once the program exists; the fragment body must declare uniforms named
        // gradient and vTexture.
        gradientLocation = getUniformLocation("gradient");
        secondLocation = getUniformLocation("vTexture");
    }

    @Override
    protected void onDraw(ImgTexFrame[] frames) {
        if (frames[1] != null) {
            secondTextureId = frames[1].textureId;
        }
        super.onDraw(frames);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(gradientLocation, gradient);
        // The second texture goes on unit 1, and the vTexture sampler is set to 1 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
        GLES20.glUniform1i(secondLocation, 1);
    }

    @Override
    protected void onDrawArraysAfter() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Unbinding keeps the second clip's texture off unit 1 for the draws that follow.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
