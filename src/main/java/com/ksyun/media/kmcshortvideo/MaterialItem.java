/*
 * Plain data holder pairing a name and path with a KMCMaterial and a selected flag.
 */
package com.ksyun.media.kmcshortvideo;

public class MaterialItem {
    public String name;
    public String path;
    public KMCMaterial material;
    public boolean selected = false;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
