/*
 * Checks the file-type and deletion helpers of FileUtils, using real files in a temporary folder.
 */
package com.ksyun.media.shortvideo.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void supportedFilesGoByExtension() {
        // Support goes by the extension alone, in any letter case, and the file need not exist; a
        // name with no extension is refused.
        assertTrue(FileUtils.isSupportedFile("/sdcard/Clip.MP4"));
        assertTrue(FileUtils.isSupportedFile("/none/a.3gp"));
        assertFalse(FileUtils.isSupportedFile("/sdcard/a.gif"));
        assertFalse(FileUtils.isSupportedFile("/sdcard/noext"));
        // Only the last dot counts, and null gives null.
        assertEquals(".gz", FileUtils.getExtension("a.tar.gz"));
        assertNull(FileUtils.getExtension(null));
        // An upper-case mime type is refused.
        assertFalse(FileUtils.isSupportedMimeType("VIDEO/MP4"));
    }

    @Test
    public void deletesOnlyFiles() throws Exception {
        File file = folder.newFile("a.mp4");
        // Deleting succeeds once, fails when the file is already gone, and fails on a directory.
        assertTrue(FileUtils.deleteFile(file.getPath()));
        assertFalse(file.exists());
        assertFalse(FileUtils.deleteFile(file.getPath()));
        assertFalse(FileUtils.deleteFile(folder.getRoot().getPath()));
    }
}
