// Stand-in: replaces the streaming SDK's LibraryLoader, which loads the SDK's own native library.
// The stand-in SDK is pure Java, so it has no library of its own to load.
package com.ksyun.media.streamer.util;

public class LibraryLoader {
    public static void load() {
    }
}
