/*
 * Checks ZipExtractor.extractAll on archives built in a temporary folder. A map directory holding
 * a map file and a graph file must come out intact when the target is named through a symbolic
 * link. An entry whose name climbs out of the target must make the call throw IOException, with
 * nothing written outside the target.
 */
package com.beldarel.andreuccicodrive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unpacking an offline-map archive into the maps directory, as MapDownloadTask.unzipMap does. */
@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    /**
     * Holds the archive, the target directory and the link, and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes entry names and texts in pairs; a null text writes an entry with no data, used for
     * directory entries ending in "/". The archive file name is fixed, so each test can call this
     * only once.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File f = tmp.newFile("map-latest.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void unpacksMapAndGraphUnderTheMapsDirectory() throws IOException {
        File archive = zip("italy/", null, "italy/italy.map", "map data", "italy/graph-data.osm-gh/nodes", "graph");
        // Canonical, so the files read back below are found by their resolved path, not through
        // the link.
        File maps = tmp.newFolder("maps").getCanonicalFile();
        // named through a link, as a device names the app's data directory (/data/user/0 links to /data/data)
        File link = Files.createSymbolicLink(new File(tmp.getRoot(), "user0").toPath(), tmp.getRoot().toPath()).toFile();

        ZipExtractor.extractAll(archive.getPath(), new File(link, "maps").getPath());

        assertEquals("map data", new String(Files.readAllBytes(new File(maps, "italy/italy.map").toPath()), StandardCharsets.UTF_8));
        assertEquals("graph", new String(Files.readAllBytes(new File(maps, "italy/graph-data.osm-gh/nodes").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAnEntryThatLeavesTheTargetDirectory() throws IOException {
        // The single entry's name starts with "..", which places it in the parent of the target
        // directory.
        File archive = zip("../evil.txt", "x");
        File maps = tmp.newFolder("maps").getCanonicalFile();
        try {
            ZipExtractor.extractAll(archive.getPath(), maps.getAbsolutePath());
            fail("entry outside the target was written");
        } catch (IOException expected) {
            // The file must not exist in the parent of maps, where that entry name would have put
            // it.
            assertFalse(new File(maps.getParentFile(), "evil.txt").exists());
        }
    }
}
