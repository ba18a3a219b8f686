/*
 * Exercises BuildUploadArchive.main, which packs the directory given by the "basedir" system
 * property into an upload archive named after the "participant" property. A fixture tree holds
 * content that should be archived next to entries that must not be. Each test first sets the
 * properties, and the @Before/@After pair returns them to their earlier state.
 */
package com.zenrenor.codingcontest.cc20150306.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildUploadArchiveTest {

    /**
     * Each test gets its own temporary root, which is also where the archive is expected to
     * appear.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String basedir;
    private String participant;

    /**
     * Records the incoming values so that restoreProperties can undo the changes the tests make.
     */
    @Before
    public void saveProperties() {
        basedir = System.getProperty("basedir");
        participant = System.getProperty("participant");
    }

    @After
    public void restoreProperties() {
        restore("basedir", basedir);
        restore("participant", participant);
    }

    /**
     * Clearing on null keeps an absent property absent; System.setProperty would throw on a null
     * value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void archivesBasedirExceptExcludedFiles() throws Exception {
        File root = tmp.getRoot();
        Files.writeString(new File(tmp.newFolder("src", "pkg"), "Main.java").toPath(), "class Main {}");
        tmp.newFolder("empty");
        Files.writeString(new File(tmp.newFolder("META-INF"), "MANIFEST.MF").toPath(), "x");
        // An earlier upload zip and the tool's own jar in basedir must not end up inside the new
        // archive.
        tmp.newFile("upload-x.zip");
        tmp.newFile("build-upload-archive.jar");
        System.setProperty("basedir", root.getPath());
        // "Jörg Weiß-Müller !" is expected to become "Joerg_Weisz-Mueller_", with the umlauts and
        // ß spelled out and the trailing " !" reduced to one underscore.
        System.setProperty("participant", "J\u00f6rg Wei\u00df-M\u00fcller !");

        BuildUploadArchive.main();

        File archive = new File(root, "upload-Joerg_Weisz-Mueller_.zip");
        assertTrue(archive.isFile());
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(Set.of("empty/", "src/", "src/pkg/", "src/pkg/Main.java"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
            // Checks that the content was stored as well as the entry name.
            assertEquals("class Main {}", new String(zip.getInputStream(zip.getEntry("src/pkg/Main.java")).readAllBytes()));
        }
    }

    @Test
    public void takesParticipantFromPropertiesFile() throws Exception {
        System.setProperty("basedir", tmp.getRoot().getPath());
        // With the property cleared, main has to find the participant name somewhere other than
        // the system properties.
        System.clearProperty("participant");

        BuildUploadArchive.main();

        assertTrue(new File(tmp.getRoot(), "upload-Max_Mustermann.zip").isFile());
    }
}
