/*
 * Callback contract that receives an error as two integer codes and returns a boolean.
 */
package com.ksyun.media.player;

public interface IMyOnErrorListener {
    boolean onError(int what, int extra);
}
