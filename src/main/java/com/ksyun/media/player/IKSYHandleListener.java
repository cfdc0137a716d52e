/*
 * Adds a completion callback to the error callback for paired registration.
 */
package com.ksyun.media.player;

public interface IKSYHandleListener extends IKSYErrorListener{
    void onCompletion();
}
