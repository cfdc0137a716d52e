/*
 * Each frame, the base filter draws the input. Then, on the GL thread, the AR engine is created
 * once, its material is synced with the path the MaterialResourceManager holds, and it renders
 * over the main input. onRelease tears the engine down.
 */
package com.ksyun.media.kmcfilter.STFilter;

import com.ksyun.media.kmcfilter.KMCArMaterial;
import com.ksyun.media.kmcfilter.KMCFilterManager;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilter;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.sensetime.sensear.SenseArMaterialRender;

/**
 * Draws the input, then has the AR engine draw the showing material's stickers over it. The
 * material comes from the MaterialResourceManager; the engine is made on the first draw with the
 * loaded action model.
 */
public class ImgStickerFilter extends ImgTexFilter {
    private SenseArMaterialRender render = null;
    private String renderMaterialPath = null;

    public ImgStickerFilter(GLRender glRender) {
        super(glRender);
    }

    /**
     * Shows the material from the next frame on. A material that was not fetched or is not
     * downloaded stops the showing.
     */
    public void startShowingMaterial(KMCArMaterial material) {
        // A null material passes null, which clears the showing path.
        MaterialResourceManager.getInstance().startShowing(material == null ? null
                : KMCFilterManager.getInstance().findSenseMaterial(material));
    }

    @Override
    protected void onDraw(ImgTexFrame[] frames) {
        super.onDraw(frames);
        // The model path is read only when the engine is made, so a model loaded later is used
        // only after a release.
        if (render == null) {
            render = new SenseArMaterialRender(ActionModelManager.getInstance().getModelPath());
        }
        String path = MaterialResourceManager.getInstance().getShowingPath();
        // Null-safe change test: setMaterial runs only when the path differs, including a change
        // to or from null.
        if (path == null ? renderMaterialPath != null : !path.equals(renderMaterialPath)) {
            render.setMaterial(path);
            renderMaterialPath = path;
        }
        // With no material set, the frame is only the input drawn above.
        if (renderMaterialPath != null) {
            ImgTexFormat format = getSrcPinFormat();
            render.renderMaterial(frames[mMainSinkPinIndex].textureId, format.width,
                    format.height);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (render != null) {
            render.release();
            render = null;
            // Cleared with the engine so that the next engine gets setMaterial on its first draw.
            renderMaterialPath = null;
        }
    }
}
