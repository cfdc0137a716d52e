package com.ksyun.media.kmcfilter;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.TexTransformUtil;

import java.nio.FloatBuffer;

/**
 * Draws textures through the inherited ImgTexFilter using vertically flipped texture coordinates.
 * The buffer is fetched once in the constructor and returned on every getTexCoords call.
 */
public class ImgYFlipFilter extends ImgTexFilter{

    private FloatBuffer mTexCoordsBuf;

    public ImgYFlipFilter(GLRender glRender) {
        super(glRender);
        mTexCoordsBuf = TexTransformUtil.getVFlipTexCoordsBuf();
    }

    protected FloatBuffer getTexCoords() {
        return mTexCoordsBuf;
    }

}
