// Stand-in for the streaming SDK's shader program error (com.ksyun.media.streamer.util.gles), which cannot be had.
package com.ksyun.media.streamer.util.gles;

public class GLProgramLoadException extends RuntimeException {
    public GLProgramLoadException(String message) {
        super(message);
    }
}
