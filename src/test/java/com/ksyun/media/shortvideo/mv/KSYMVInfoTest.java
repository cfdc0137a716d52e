/*
 * Checks that KSYMVInfo loads an MV template folder from its config file. It covers the top-level
 * fields, movie and music paths resolved inside the folder, the filter list and the animation
 * frames. A folder with no config must leave the fields null instead of throwing. A config that
 * lacks a later key must keep what was read before that key. Each test writes its own config into
 * a new temporary folder through template().
 */
package com.ksyun.media.shortvideo.mv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KSYMVInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two filters used by both configs: fid 3 has a fragment declaring timeInfo, and fid 4 has a
     * dotted name and empty shaders.
     */
    private static final String FILTERS = "\"filters\":["
            + "{\"vertex\":\"\",\"fragment\":\"uniform float timeInfo;\",\"name\":\"glow\",\"fid\":3},"
            + "{\"vertex\":\"\",\"fragment\":\"\",\"name\":\"a.b.Filter\",\"fid\":4}]";

    @Test
    public void readsTemplateFolder() throws Exception {
        File dir = template("{\"ver\":\"1.0\",\"loop\":true,\"plat\":\"android\","
                + "\"movie\":\"movie.mp4\",\"music\":\"music.mp3\"," + FILTERS + ","
                + "\"animations\":{\"frames\":["
                + "{\"eid\":1,\"fid\":3,\"t\":0,\"vtrack\":\"a\",\"fs\":true},"
                + "{\"eid\":1,\"fid\":3,\"t\":1500,\"vtrack\":\"b\",\"fs\":false}]}}");
        KSYMVInfo info = new KSYMVInfo(dir.getPath());

        assertEquals("1.0", info.ver);
        assertTrue(info.loop);
        assertEquals("android", info.plat);
        // Relative file names in the config are joined to the folder path with the platform
        // separator.
        assertEquals(dir.getPath() + File.separator + "movie.mp4", info.movieInfo.path);
        assertEquals(dir.getPath() + File.separator + "music.mp3", info.musicInfo.path);
        // With the top-level loop set to true, movie and music must both loop.
        assertTrue(info.movieInfo.loop && info.musicInfo.loop);

        assertEquals(2, info.filters.size());
        assertEquals("uniform float timeInfo;", info.filters.get(0).fragment);
        assertEquals("a.b.Filter", info.filters.get(1).name);
        assertEquals(4, info.filters.get(1).fid);

        assertEquals(2, info.frames.size());
        KSYMVFrameInfo second = info.frames.get(1);
        assertEquals(1, second.eid);
        assertEquals(3, second.fid);
        assertEquals(1500, second.t);
        // vtrack "b" must read as FILTER_VTRACK_VALUE_MOVIE.
        assertEquals(KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE, second.vtrack);
        assertFalse(second.fs);
        // Loading alone leaves the frame's filter null, even though fid 3 names a loaded filter.
        assertNull(second.filter);
    }

    @Test
    public void folderWithoutConfigReadsAsNull() throws Exception {
        File dir = folder.newFolder("empty");
        // Reading the config path directly gives null when the file is absent.
        assertNull(new KSYMVInfo().getMVConfigString(
                dir.getPath() + File.separator + KSYMVInfo.CONFIG_FILE_NAME));
        // loading such a folder leaves the fields unset instead of throwing
        KSYMVInfo info = new KSYMVInfo(dir.getPath());
        assertNull(info.ver);
        assertNull(info.frames);
    }

    @Test
    public void missingKeyStopsReadingThere() throws Exception {
        // no "animations": what comes before it is kept, frames stay unset
        File dir = template("{\"ver\":\"2\",\"loop\":false,\"plat\":\"android\","
                + "\"movie\":\"m.mp4\",\"music\":\"s.mp3\"," + FILTERS + "}");
        KSYMVInfo info = new KSYMVInfo(dir.getPath());
        assertEquals("2", info.ver);
        assertEquals(2, info.filters.size());
        // Both filters read before the missing key are kept, and frames stays null.
        assertNull(info.frames);
    }

    private File template(String json) throws Exception {
        File dir = folder.newFolder();
        // Written as UTF-8 under the file name the loader reads.
        FileOutputStream out = new FileOutputStream(new File(dir, KSYMVInfo.CONFIG_FILE_NAME));
        out.write(json.getBytes("UTF-8"));
        out.close();
        return dir;
    }
}
