// Stand-in for the streaming SDK's frame buffer manager (com.ksyun.media.streamer.util.gles), which cannot be had.
// Renderer stand-in: hands out texture and frame buffer ids with lock counts; no GL objects exist.
package com.ksyun.media.streamer.util.gles;

import java.util.HashMap;
import java.util.Map;

/**
 * A texture is free for reuse (by a request of the same size) when its lock count is 0.
 * Ids it did not hand out (for example OES textures) are ignored.
 */
public class FboManager {
    private static final class Entry {
        final int width;
        final int height;
        final int framebuffer;
        int locks;

        Entry(int width, int height, int framebuffer) {
            this.width = width;
            this.height = height;
            this.framebuffer = framebuffer;
        }
    }

    private final Map<Integer, Entry> mEntries = new HashMap<>();

    public synchronized int getTextureAndLock(int width, int height) {
        for (Map.Entry<Integer, Entry> e : mEntries.entrySet()) {
            Entry entry = e.getValue();
            if (entry.locks == 0 && entry.width == width && entry.height == height) {
                entry.locks = 1;
                return e.getKey();
            }
        }
        Entry entry = new Entry(width, height, GlUtil.newTextureId());
        entry.locks = 1;
        int texture = GlUtil.newTextureId();
        mEntries.put(texture, entry);
        return texture;
    }

    public synchronized int getFramebuffer(int texture) {
        Entry entry = mEntries.get(texture);
        return entry == null ? -1 : entry.framebuffer;
    }

    /**
     * Returns the new lock count, or -1 for an id it does not manage.
     */
    public synchronized int lock(int texture) {
        Entry entry = mEntries.get(texture);
        return entry == null ? -1 : ++entry.locks;
    }

    public synchronized int unlock(int texture) {
        Entry entry = mEntries.get(texture);
        if (entry == null) {
            return -1;
        }
        if (entry.locks > 0) {
            entry.locks--;
        }
        return entry.locks;
    }

    synchronized void release() {
        mEntries.clear();
    }
}
