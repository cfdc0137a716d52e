/*
 * Wraps an ImgStickerFilter between two pin adapters. Frames entering the input adapter's sink pin
 * pass through the sticker filter and leave through the output adapter's source pin. Callers
 * connect only to the adapters, so the inner filter is wired once in the constructor. Material
 * display is refused unless KMCAuthManager reports authorization.
 */
package com.ksyun.media.kmcfilter;

import android.content.Context;

import com.ksyun.media.kmcfilter.STFilter.ImgStickerFilter;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.PinAdapter;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

public class KMCFilter extends BaseArFilter {
    private static final String TAG = "KMCFilter";
    private final Context context;
    private final GLRender glRender;

    private PinAdapter<ImgTexFrame> inputAdapter;
    private PinAdapter<ImgTexFrame> outputAdapter;

    private ImgStickerFilter stickerFilter;

    public KMCFilter(Context context, GLRender glRender) {
        this.context = context;
        this.glRender = glRender;
        inputAdapter = new PinAdapter<>();
        outputAdapter = new PinAdapter<>();
        stickerFilter = new ImgStickerFilter(this.glRender);
        // Wiring order: input adapter to sticker sink, then sticker source to output adapter.
        inputAdapter.mSrcPin.connect(stickerFilter.getSinkPin());
        stickerFilter.getSrcPin().connect(outputAdapter.mSinkPin);
    }


    public int getSinkPinNum() {
        if (stickerFilter != null) {
            return stickerFilter.getSinkPinNum();
        }
        return 1;
    }

    /**
     * The index is ignored; every index returns the same single input pin.
     */
    public SinkPin<ImgTexFrame> getSinkPin(final int index) {
        return inputAdapter.mSinkPin;
    }

    public SrcPin<ImgTexFrame> getSrcPin() {
        return outputAdapter.mSrcPin;
    }

    @Override
    public void startShowingMaterial(KMCArMaterial material) {
        // Returns silently when not authorized, so the current material stays unchanged and the
        // caller gets no error.
        if (!KMCAuthManager.getInstance().isAuthorized()) {
            return;
        }
        stickerFilter.startShowingMaterial(material);
    }

    public void release() {
        // Disconnects the input adapter from the sticker filter, which stops frames from reaching
        // it.
        inputAdapter.mSrcPin.disconnect(true);
    }



}
