package net.jaltator.wood.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import showcase.ShowcaseSite;

/** Publishing an exported pack to the showcase stand-in. */
class WoodShareTest {

    @TempDir
    Path tmp;

    private ShowcaseSite site;
    private Path pack;

    @BeforeEach
    void setUp() throws IOException {
        site = ShowcaseSite.start(tmp.resolve("site"), 0);
        System.setProperty("tactilewood.showcase", site.address());
        // An exported pack as SpeciesPack leaves it: the folder and its zip beside it.
        pack = Files.createDirectories(tmp.resolve("Export").resolve("trees"));
        Files.writeString(pack.resolve("pack.json"), "{\"format_version\":1}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(SpeciesPack.archiveOf(pack)))) {
            zip.putNextEntry(new ZipEntry("trees/pack.json"));
            zip.write("{\"format_version\":1}".getBytes());
            zip.closeEntry();
        }
    }

    @AfterEach
    void tearDown() {
        site.stop();
        System.clearProperty("tactilewood.showcase");
    }

    private Path png(String name) throws IOException {
        Path p = pack.resolveSibling(name);
        try (OutputStream out = Files.newOutputStream(p)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0});
        }
        return p;
    }

    @Test
    void publishedPackGetsANumberAndIsStored() throws Exception {
        WoodShare.Result r = WoodShare.send(pack, "trees", "Two oaks and a birch.", List.of(png("trees-preview-0.png")))
                .get(20, TimeUnit.SECONDS);
        assertTrue(r.ok(), r.message());
        assertEquals(1, r.number());
        Path stored = tmp.resolve("site").resolve("1");
        assertTrue(Files.isRegularFile(stored.resolve("pack.zip")));
        assertTrue(Files.isRegularFile(stored.resolve("images").resolve("trees-preview-0.png")));
        assertTrue(Files.readString(stored.resolve("submission.json")).contains("Two oaks and a birch."));
        // The next one gets the next number, also without images.
        assertEquals(2, WoodShare.send(pack, "trees", "Again.", List.of()).get(20, TimeUnit.SECONDS).number());
    }

    @Test
    void refusedPostEndsNotOk() throws Exception {
        // A preview that is no PNG: the site refuses the whole submission.
        Path fake = pack.resolveSibling("trees-preview-0.png");
        Files.writeString(fake, "not an image");
        WoodShare.Result r = WoodShare.send(pack, "trees", "Broken preview.", List.of(fake)).get(20, TimeUnit.SECONDS);
        assertFalse(r.ok());
        assertTrue(r.message().contains("not a PNG"), r.message());
        assertFalse(Files.exists(tmp.resolve("site").resolve("1")));
    }

    @Test
    void unreachableSiteEndsNotOk() throws Exception {
        site.stop();
        WoodShare.Result r = WoodShare.send(pack, "trees", "Nobody home.", List.of()).get(30, TimeUnit.SECONDS);
        assertFalse(r.ok());
    }
}
