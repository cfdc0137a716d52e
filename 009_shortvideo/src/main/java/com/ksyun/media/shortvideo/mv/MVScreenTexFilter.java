/*
 * Blends a second video over the main input using a screen blend. The main frame arrives through
 * the base filter's usual pin, and the latest texture id from a separate V sink pin is bound as a
 * second sampler on each draw. Each channel becomes 1 - (1 - screen)(1 - video), so 0.5 over 0.5
 * gives 1 - 0.25 = 0.75. For inputs in 0 to 1 the result is never darker than either input.
 */
package com.ksyun.media.shortvideo.mv;

import android.opengl.GLES20;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

public class MVScreenTexFilter extends ImgTexFilter {
    // Screen blend of the main texture with the second texture.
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
    // vTexture
    private int vTextureLocation;
    /**
     * -1 means no second frame has been received.
     */
    private int[] screenTextureId = new int[]{-1};
    /**
     * Returned by getVSinkPin; a producer connects to it to supply the screen texture.
     */
    private SinkPin<ImgTexFrame> vSinkPin;

    public MVScreenTexFilter(GLRender glRender) {
        super(glRender,
                "uniform mat4 uTexMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = aPosition;\n" +
                        "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                FRAGMENT_SHADER);
        vSinkPin = new VImgTexFilterSinkPin();
    }

    public SinkPin<ImgTexFrame> getVSinkPin(){
        return vSinkPin;
    }

    public void onInitialized() {
        // Looked up once after the program is built and reused on every draw.
        vTextureLocation = getUniformLocation("vTexture");
    }

    public void onDrawArraysPre() {
        // The screen texture goes on unit 2, and the sampler uniform is given that same unit
        // number, so the two values must change together.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextureId[0]);
        GLES20.glUniform1i(vTextureLocation, 2);
    }

    public void onDrawArraysAfter() {
        // Unbinds unit 2 after the draw so the screen texture is not left attached for later
        // draws.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onRelease() {
        super.onRelease();

        // The texture belongs to the producer on the V pin, so releasing only forgets its id.
        screenTextureId[0] = -1;
    }

    private class VImgTexFilterSinkPin extends SinkPin<ImgTexFrame> {
        public void onFormatChanged(Object format) {
            // A new format makes the old id stale, so it is dropped until the next frame arrives.
            screenTextureId[0] = -1;
        }

        @Override
        public void onFrameAvailable(ImgTexFrame frame) {
            if (frame != null) {
                // Only the id of the newest frame is kept, and the draw samples whatever that
                // texture holds at draw time.
                screenTextureId[0] = frame.textureId;
            }
        }

        public void onDisconnect(boolean recursive) {
            // After a disconnect no producer supplies the texture, so its id is forgotten.
            screenTextureId[0] = -1;
        }
    }
}
