/*
 * Checks two things about KMCFilter. First, frames pass through its pin graph: a SrcPin feeds the
 * filter's sink pin 0, and an anonymous SinkPin on the filter's src pin records formats and
 * frames. Second, a material shows only while authorized, read through the MaterialResourceManager
 * singleton's showing path. The filter, pins and GLRender are built fresh per test. tearDown
 * releases both manager singletons and the renderer.
 */
package com.ksyun.media.kmcfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ksyun.media.kmcfilter.STFilter.MaterialResourceManager;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMCFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GLRender glRender = new GLRender();
    private final KMCFilter filter = new KMCFilter(app, glRender);
    private final SrcPin<ImgTexFrame> input = new SrcPin<>();
    private final List<Object> formats = new ArrayList<>();
    private final List<ImgTexFrame> frames = new ArrayList<>();
    /**
     * Records every format change and frame in arrival order. The tests assert on their count and
     * content.
     */
    private final SinkPin<ImgTexFrame> output = new SinkPin<ImgTexFrame>() {
        @Override
        public void onFormatChanged(Object format) {
            formats.add(format);
        }

        @Override
        public void onFrameAvailable(ImgTexFrame frame) {
            frames.add(frame);
        }
    };

    @After
    public void tearDown() {
        KMCFilterManager.getInstance().release();
        KMCAuthManager.getInstance().release();
        glRender.release();
    }

    /**
     * Both connections are made before the format and frame are pushed, so the recorder is
     * attached when they flow. The frame's texture is locked from the renderer's FBO manager at
     * the same 640x480 as its format, and pts is passed through so the output can be matched.
     */
    private void connectAndSend(long pts) {
        input.connect(filter.getSinkPin(0));
        filter.getSrcPin().connect(output);
        input.onFormatChanged(new ImgTexFormat(1, 640, 480));
        input.onFrameAvailable(new ImgTexFrame(new ImgTexFormat(1, 640, 480),
                glRender.getFboManager().getTextureAndLock(640, 480), null, pts));
    }

    @Test
    public void framesPassFromSinkPinToSrcPinThroughTheStickerFilter() {
        assertEquals(1, filter.getSinkPinNum());
        connectAndSend(40);
        assertEquals(1, formats.size());
        assertEquals(640, ((ImgTexFormat) formats.get(0)).width);
        assertEquals(1, frames.size());
        assertEquals(40, frames.get(0).pts);
        // A positive texture id shows that a real texture came out of the filter.
        assertTrue(frames.get(0).textureId > 0);

        filter.release();
        // Releasing the filter disconnects its src pin from the downstream sink.
        assertFalse(output.isConnected());
    }

    @Test
    public void materialReachesTheStickerFilterOnlyWhenAuthorized() throws Exception {
        ArTestSupport.writeCatalog(app);
        ArTestSupport.authorizeBehindCheck(app);
        final List<KMCArMaterial> fetched = new ArrayList<>();
        KMCFilterManager.getInstance().fetchMaterials(app, "high",
                new KMCFilterManager.FetchMaterialListener() {
                    @Override
                    public void onSuccess(List<KMCArMaterial> materials) {
                        fetched.addAll(materials);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                    }
                });
        KMCArMaterial cat = fetched.get(0);
        // A null listener is accepted; the material is read from disk afterwards without waiting.
        KMCFilterManager.getInstance().downloadMaterial(app, cat, null);

        // Authorization is dropped after the download, so the first show must leave no showing
        // path. Re-authorizing then lets the same material show.
        KMCAuthManager.getInstance().release();
        filter.startShowingMaterial(cat);
        assertNull(MaterialResourceManager.getInstance().getShowingPath());

        ArTestSupport.authorizeBehindCheck(app);
        filter.startShowingMaterial(cat);
        // The showing path is under sensear/materials/cat, not the ST201601 catalog directory the
        // zip was downloaded from.
        assertTrue(MaterialResourceManager.getInstance().getShowingPath()
                .endsWith("sensear/materials/cat"));
        // Frames still flow with a material showing, and pts 80 comes out unchanged.
        connectAndSend(80);
        assertEquals(80, frames.get(0).pts);

        // dog was never downloaded, so asking to show it clears the showing path to null.
        filter.startShowingMaterial(fetched.get(1));
        assertNull(MaterialResourceManager.getInstance().getShowingPath());
    }
}
