/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

/** A clip effect: a name and its float parameters. Built-in effects start from neutral values. */
public class NvsVideoFx {
    private final NvsFxDescription description;
    private final Map<String, Double> floatVals = new HashMap<>();

    NvsVideoFx(String name) {
        description = new NvsFxDescription(name);
    }

    /** A built-in effect with its neutral parameters, or null for an unknown name. */
    static NvsVideoFx builtin(String name) {
        NvsVideoFx fx = new NvsVideoFx(name);
        if ("Color Property".equals(name)) {
            fx.floatVals.put("Brightness", 1.0);
            fx.floatVals.put("Contrast", 1.0);
            fx.floatVals.put("Saturation", 1.0);
        } else if ("Transform 2D".equals(name)) {
            fx.floatVals.put("Rotation", 0.0);
            fx.floatVals.put("Scale X", 1.0);
            fx.floatVals.put("Scale Y", 1.0);
        } else {
            return null;
        }
        return fx;
    }

    public NvsFxDescription getDescription() {
        return description;
    }

    /** The parameter's value, 0 for a parameter the effect does not have. */
    public double getFloatVal(String name) {
        Double val = floatVals.get(name);
        return val == null ? 0 : val;
    }

    public void setFloatVal(String name, double val) {
        if (floatVals.containsKey(name)) {
            floatVals.put(name, val);
        }
    }
}
