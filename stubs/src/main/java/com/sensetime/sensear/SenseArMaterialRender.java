// Stand-in: replaces the AR engine SDK's render engine (SenseArMaterialRender), which can't be had.
// The real engine tracks faces with the action model and draws a material's stickers; this one
// keeps the model and material it is given and draws nothing.
package com.sensetime.sensear;

import java.io.File;

public class SenseArMaterialRender {
    private final String modelPath;
    private String materialPath;

    public SenseArMaterialRender(String modelPath) {
        this.modelPath = modelPath;
    }

    /** Sets the material package to draw, none with null; false when the package is missing. */
    public boolean setMaterial(String materialPath) {
        if (materialPath != null && !new File(materialPath).isFile()) {
            return false;
        }
        this.materialPath = materialPath;
        return true;
    }

    /** Draws the material's stickers for the frame in textureIn over the bound frame buffer. */
    public void renderMaterial(int textureIn, int width, int height) {
    }

    public void release() {
        materialPath = null;
    }
}
