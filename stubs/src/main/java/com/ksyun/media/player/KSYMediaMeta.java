// Stand-in for the player SDK's KSYMediaMeta, which cannot be had (see the class comment below).
package com.ksyun.media.player;

import android.os.Bundle;

/**
 * Stand-in for the player SDK's stream metadata: the video stream's values that the code reads
 * ("fps_num", "fps_den"), filled by the player stand-in from the file. Null when there is no video.
 */
public class KSYMediaMeta {
    public Bundle mVideoStream;
}
