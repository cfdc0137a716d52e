package com.ksyun.media.kmcfilter;

import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;

/**
 * AR滤镜的基类，可加入滤镜链并显示AR素材
 */
public abstract class BaseArFilter extends ImgFilterBase {
    /**
     * 开始显示素材
     *
     * @param material 已下载的素材
     */
    public abstract void startShowingMaterial(KMCArMaterial material);
}
