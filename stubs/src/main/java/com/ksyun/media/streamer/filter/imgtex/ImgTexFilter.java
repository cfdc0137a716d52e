// Stand-in for the streaming SDK's shader filter (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
// Renderer stand-in: the program is an id from GlUtil and uniform locations are the order of the
// uniforms declared in the shader sources; the hooks run as they would around a real draw.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.util.gles.GLProgramLoadException;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.GlUtil;
import com.ksyun.media.streamer.util.gles.TexTransformUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the main input with a vertex shader and a fragment shader body; the body samples the
 * input as sTexture, declared by the header that fits the input (2D or external OES texture).
 * Per frame: onInitialized once the program exists, then onDrawArraysPre, the draw,
 * onDrawArraysAfter; onRelease when released.
 */
public class ImgTexFilter extends ImgTexFilterBase {
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_BODY =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    private static final String HEADER_2D = "uniform sampler2D sTexture;\n";
    private static final String HEADER_OES = "#extension GL_OES_EGL_image_external : require\n" +
            "uniform samplerExternalOES sTexture;\n";
    private static final Pattern UNIFORM =
            Pattern.compile("uniform\\s+(?:\\w+\\s+)?\\w+\\s+(\\w+)\\s*(?:\\[[^\\]]*\\])?\\s*;");

    protected String mVertexShader;
    protected String mFragmentShaderBody;
    private String mFragmentShader;
    private int mProgramId;
    private List<String> mUniforms;

    public ImgTexFilter(GLRender glRender) {
        this(glRender, VERTEX_SHADER, FRAGMENT_SHADER_BODY);
    }

    public ImgTexFilter(GLRender glRender, String vertex, String fragmentBody) {
        super(glRender);
        init(vertex, fragmentBody);
    }

    /**
     * Sets the shaders; the program is built again before the next draw.
     */
    protected synchronized void init(String vertex, String fragmentBody) {
        mVertexShader = vertex;
        mFragmentShaderBody = fragmentBody;
        mProgramId = 0;
    }

    protected FloatBuffer getTexCoords() {
        return TexTransformUtil.getTexCoordsBuf();
    }

    protected int getUniformLocation(String name) {
        int location = mUniforms == null ? -1 : mUniforms.indexOf(name);
        GlUtil.checkLocation(location, name);
        return location;
    }

    protected void onInitialized() {
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    @Override
    public void onFormatChanged(int sinkIndex, ImgTexFormat format) {
        if (sinkIndex == mMainSinkPinIndex) {
            synchronized (this) {
                mProgramId = 0;
            }
        }
    }

    @Override
    protected void onDraw(ImgTexFrame[] frames) {
        boolean created = false;
        synchronized (this) {
            if (mProgramId == 0) {
                ImgTexFormat in = getInputFormat(mMainSinkPinIndex);
                String header = (in != null && in.colorFormat == 3) ? HEADER_OES : HEADER_2D;
                mFragmentShader = mFragmentShaderBody == null ? null
                        : header + mFragmentShaderBody;
                mProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);
                if (mProgramId == 0) {
                    throw new GLProgramLoadException("Unable to create program");
                }
                mUniforms = new ArrayList<>();
                for (String source : new String[]{mVertexShader, mFragmentShader}) {
                    Matcher m = UNIFORM.matcher(source);
                    while (m.find()) {
                        if (!mUniforms.contains(m.group(1))) {
                            mUniforms.add(m.group(1));
                        }
                    }
                }
                created = true;
            }
        }
        if (created) {
            onInitialized();
        }
        onDrawArraysPre();
        onDrawArraysAfter();
    }

    @Override
    protected void onRelease() {
        synchronized (this) {
            mProgramId = 0;
        }
    }
}
