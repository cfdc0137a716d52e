/*
 * Serializable record for one material: display and thumbnail names, content, thumbnail and
 * license URLs, an id and an integer type.
 */
package com.ksyun.media.kmcshortvideo;

import java.io.Serializable;

public class KMCMaterial implements Serializable {
    public String materialName;
    public String thumbnailName;
    public String materialURL;
    public String thumbnailURL;
    public String id;
    public String licenseURL;
    public int type;
}
