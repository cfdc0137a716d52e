// Stand-in: replaces the AR engine SDK's client profile (SenseArClient), which can't be had.
package com.sensetime.sensear;

/**
 * A client profile handed to {@link SenseArMaterialService#configureClientWithType}.
 */
public class SenseArClient {
    public enum Type {
        Broadcaster
    }

    public String id;
}
