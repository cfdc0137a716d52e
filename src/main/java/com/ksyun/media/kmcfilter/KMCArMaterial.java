/*
 * Copies the id, name and thumbnail of a SenseAr material into a plain object that callers can
 * read.
 */
package com.ksyun.media.kmcfilter;

import com.sensetime.sensear.SenseArMaterial;

/**
 * 对外提供的AR素材，由SenseAr素材映射而来
 */
public class KMCArMaterial {
    public String id;
    public String name;
    public String thumbnail;

    public KMCArMaterial(SenseArMaterial material) {
        id = material.id;
        name = material.name;
        thumbnail = material.thumbnail;
    }
}
