// Stand-in for the streaming SDK's filter chain (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
package com.ksyun.media.streamer.filter.imgtex;

import android.content.Context;

import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.PinAdapter;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters between a fixed sink pin and a fixed source pin; with no filter, frames pass
 * straight through.
 */
public class ImgTexFilterMgt {
    private final PinAdapter<ImgTexFrame> mInput = new PinAdapter<>();
    private final PinAdapter<ImgTexFrame> mOutput = new PinAdapter<>();
    private List<ImgFilterBase> mFilters = new ArrayList<>();

    public ImgTexFilterMgt(Context context) {
        mInput.mSrcPin.connect(mOutput.mSinkPin);
    }

    public SinkPin<ImgTexFrame> getSinkPin() {
        return mInput.mSinkPin;
    }

    public SrcPin<ImgTexFrame> getSrcPin() {
        return mOutput.mSrcPin;
    }

    /**
     * The filters in chain order (a copy).
     */
    public synchronized List<ImgFilterBase> getFilter() {
        return new ArrayList<>(mFilters);
    }

    public synchronized void addFilter(ImgFilterBase filter) {
        List<ImgFilterBase> filters = new ArrayList<>(mFilters);
        filters.add(filter);
        setChain(filters);
    }

    /**
     * Puts newFilter in oldFilter's place (a null newFilter removes oldFilter); with release set,
     * the removed filter is released.
     */
    public synchronized void replaceFilter(ImgFilterBase oldFilter, ImgFilterBase newFilter,
                                           boolean release) {
        List<ImgFilterBase> filters = new ArrayList<>(mFilters);
        int index = filters.indexOf(oldFilter);
        if (index < 0) {
            return;
        }
        if (newFilter != null) {
            filters.set(index, newFilter);
        } else {
            filters.remove(index);
        }
        setChain(filters);
        if (release) {
            oldFilter.release();
        }
    }

    private void setChain(List<ImgFilterBase> filters) {
        mInput.mSrcPin.disconnect(false);
        for (ImgFilterBase filter : mFilters) {
            filter.getSrcPin().disconnect(false);
        }
        mFilters = filters;
        SrcPin<ImgTexFrame> last = mInput.mSrcPin;
        for (ImgFilterBase filter : filters) {
            last.connect(filter.getSinkPin());
            last = filter.getSrcPin();
        }
        last.connect(mOutput.mSinkPin);
    }
}
