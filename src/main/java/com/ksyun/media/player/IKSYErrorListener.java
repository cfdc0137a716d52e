/*
 * Player error callback taking two int codes, returning a boolean result.
 */
package com.ksyun.media.player;

public interface IKSYErrorListener {
    boolean onError(int what, int extro);
}
