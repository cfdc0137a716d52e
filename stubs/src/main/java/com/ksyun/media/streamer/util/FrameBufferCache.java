// Stand-in for the streaming SDK's buffer pool (com.ksyun.media.streamer.util), which cannot be had.
package com.ksyun.media.streamer.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * A pool of at most count direct buffers. poll hands one out (grown when too small) or null
 * when all are out; offer takes one back.
 */
public class FrameBufferCache {
    private final int mCount;
    private final int mSize;
    private final ArrayDeque<ByteBuffer> mFree = new ArrayDeque<>();
    private int mOut;

    public FrameBufferCache(int count, int size) {
        mCount = count;
        mSize = size;
    }

    public synchronized ByteBuffer poll(int size) {
        ByteBuffer buf = mFree.poll();
        if (buf == null) {
            if (mOut >= mCount) {
                return null;
            }
        }
        if (buf == null || buf.capacity() < size) {
            buf = ByteBuffer.allocateDirect(Math.max(size, mSize)).order(ByteOrder.nativeOrder());
        }
        mOut++;
        buf.clear();
        buf.limit(size);
        return buf;
    }

    public synchronized void offer(ByteBuffer buf) {
        if (buf != null && mOut > 0) {
            mOut--;
            mFree.push(buf);
        }
    }

    public synchronized void clear() {
        mFree.clear();
        mOut = 0;
    }
}
