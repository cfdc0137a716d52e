// Stand-in: replaces the AR engine SDK's material record (SenseArMaterial), which can't be had.
package com.sensetime.sensear;

/**
 * A material as listed by the stand-in {@link SenseArMaterialService}: its catalog entry and the
 * local file it is downloaded from.
 */
public class SenseArMaterial {
    public String id;
    public String name;
    public String thumbnail;
    /** Path of the material package in the local catalog. */
    public String materialUrl;
}
