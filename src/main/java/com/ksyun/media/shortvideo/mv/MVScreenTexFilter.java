/*
 * Blends two textures with the screen blend mode, each channel being 1 - (1 - screen) * (1 -
 * video), where video comes from the main sink pin and the screen layer from pin 1 (getVSinkPin).
 * onDraw records pin 1's latest texture id; onDrawArraysPre binds it to texture unit 2 and points
 * vTexture there, and onDrawArraysAfter unbinds it. Example: video 0.5 and screen 0.5 give 1 - 0.5
 * * 0.5 = 0.75, so the result is never darker than either input.
 */
package com.ksyun.media.shortvideo.mv;

import android.opengl.GLES20;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

public class MVScreenTexFilter extends ImgTexFilter {

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
            "uniform sampler2D vTexture; //screen\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 video = texture2D(sTexture, vTextureCoord);\n" +
            "    vec4 screen = texture2D(vTexture, vTextureCoord);\n" +
            "    mediump vec4 whiteColor = vec4(1.0);\n" +
            "    gl_FragColor = whiteColor - ((whiteColor - screen) * (whiteColor - video));\n" +
            "}";

    /**
     * -1 means no screen frame has arrived yet.
     */
    private int[] screenTextureId = {-1};

    /**
     * Location of the vTexture uniform, looked up in onInitialized.
     */
    private int screenLocation;

    public MVScreenTexFilter(GLRender glRender) {
        super(glRender, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public SinkPin<ImgTexFrame> getVSinkPin() {
        return getSinkPin(1);
    }

    /**
     * Two inputs: the video on pin 0 and the screen layer on pin 1.
     */
    public int getSinkPinNum() {
        return 2;
    }

    public void onInitialized() {
        screenLocation = getUniformLocation("vTexture");
    }

    public void onDrawArraysPre() {
        //bind the screen texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextureId[0]);
        // The sampler gets unit index 2, matching the unit activated above.
        GLES20.glUniform1i(screenLocation, 2);
    }

    @Override
    public void onDraw(ImgTexFrame[] samples) {
        // If pin 1 has no frame this draw, the previous id is kept, so the screen layer holds its
        // last frame.
        if (samples[1] != null) {
            screenTextureId[0] = samples[1].textureId;
        }
        super.onDraw(samples);
    }

    public void onDrawArraysAfter() {
        //unbind the screen texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The texture belongs to the producer on pin 1, so the id is only reset: a later draw
        // binds -1 until pin 1 delivers a new frame.
        screenTextureId[0] = -1;
    }
}
