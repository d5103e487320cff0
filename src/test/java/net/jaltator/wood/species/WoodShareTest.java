package net.jaltator.wood.species;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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

/** Publishing an exported pack: what the mod makes of a refused post and of no site at all. */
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

    @Test
    void refusedPostEndsNotOk() throws Exception {
        // A preview that is no PNG: the site refuses the whole submission.
        Path fake = pack.resolveSibling("trees-preview-0.png");
        Files.writeString(fake, "not an image");
        WoodShare.Result r = WoodShare.send(pack, "trees", "Broken preview.", List.of(fake)).get(20, TimeUnit.SECONDS);
        assertFalse(r.ok());
        assertTrue(r.message().contains("not a PNG"), r.message());
    }

    @Test
    void unreachableSiteEndsNotOk() throws Exception {
        site.stop();
        WoodShare.Result r = WoodShare.send(pack, "trees", "Nobody home.", List.of()).get(30, TimeUnit.SECONDS);
        assertFalse(r.ok());
    }
}
