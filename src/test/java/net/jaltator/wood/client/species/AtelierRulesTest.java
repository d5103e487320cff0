/*
 * Tests for the pack and filter rules behind the atelier. The pack tests cover how the selection
 * follows a rename, what a delete drops, and how a repeated create keeps a pack's identity. The
 * filter test covers how search text and kept mods combine, and the export test covers the folder,
 * zip and version count it writes. fresh() runs before and after every test. It resets the packs,
 * selection, species, leaves and export folders, the filter state and the author, so that each
 * test starts from no packs and no search.
 */
package net.jaltator.wood.client.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.species.SpeciesCases;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.SpeciesPack;
import net.jaltator.wood.species.WoodAuthor;
import net.jaltator.wood.species.WoodPacks;

/** The rules under the atelier's jobs: the pack selection through renames and deletes, search and mod filter, the export's layout. */
class AtelierRulesTest {

    /**
     * Two vanilla log ids. The filter test tells them apart by search text and by kept mod, and
     * the export test keys one species model of each.
     */
    private static final Identifier BIRCH = Identifier.fromNamespaceAndPath("minecraft", "birch_log");
    private static final Identifier OAK = Identifier.fromNamespaceAndPath("minecraft", "oak_log");

    @BeforeEach
    @AfterEach
    void fresh() throws IOException {
        // The game is sent to the title screen first, so the deletes and wipes below run with no
        // world open.
        GameHost.run("title");
        for (String p : WoodPacks.list()) WoodPacks.delete(p);
        // Selecting null leaves no pack selected. The delete test later expects current() to be
        // null in exactly that state.
        WoodPacks.select(null);
        GameHost.wipe(WoodPaths.species());
        GameHost.wipe(WoodPaths.leaves());
        GameHost.wipe(WoodPaths.export());
        SpeciesFilter.clear();
        // With no kept mods and an empty search, showSpecies starts each test unfiltered.
        SpeciesFilter.setSearch("");
        // Reloading after the wipes keeps models read from an earlier test's folders out of
        // SpeciesModels.all().
        SpeciesModels.reload();
        // The export test reads this name back from pack.json as its author.
        WoodAuthor.set("Ana");
    }

    /**
     * The selection is persisted in packs.json under the wood root. The rename and delete checks
     * look for the pack name in its raw text.
     */
    private static String saved() throws IOException { return Files.readString(WoodPaths.file("packs.json")); }

    @Test
    void theSelectionFollowsARenameAndGoesWithADelete() throws IOException {
        AtelierJobsTest.savedBeforePacks();
        assertTrue(WoodPacks.create("First"));
        assertTrue(WoodPacks.create("Second"));
        WoodPacks.select("First");
        // Two models are in view with the new pack selected. The rename below must keep that
        // count.
        assertEquals(2, SpeciesModels.all().size());
        // renaming another pack leaves the selection alone
        assertTrue(WoodPacks.rename("Second", "Other"));
        assertEquals("First", WoodPacks.current());
        // renaming the selected one moves the selection and keeps its trees in view
        assertTrue(WoodPacks.rename("First", "Woods"));
        assertEquals("Woods", WoodPacks.current());
        assertTrue(saved().contains("\"Woods\""));
        // The species folder path moves with the selected pack, here to Packs/Woods/species.
        assertEquals(WoodPaths.root().resolve("Packs/Woods/species"), WoodPaths.species());
        assertEquals(2, SpeciesModels.all().size());
        // Renaming onto a name another pack already holds is refused.
        assertFalse(WoodPacks.rename("Woods", "Other"));
        // deleting another pack keeps it; deleting the selected one drops it and its trees
        assertTrue(WoodPacks.delete("Other"));
        assertEquals("Woods", WoodPacks.current());
        assertTrue(WoodPacks.delete("Woods"));
        assertNull(WoodPacks.current());
        assertFalse(saved().contains("Woods"));
        assertTrue(SpeciesModels.all().isEmpty());
    }

    @Test
    void creatingAnExistingPackKeepsItsIdentity() {
        assertTrue(WoodPacks.create("Trees"));
        // A non-default version gives the identity something that a recreate would lose if it
        // reset it.
        WoodPacks.setVersion(3);
        WoodPacks.Identity kept = WoodPacks.identity();
        // Creating a pack whose name exists still returns true, but the identity, version 3
        // included, compares equal afterwards.
        assertTrue(WoodPacks.create("Trees"));
        assertEquals(kept, WoodPacks.identity());
    }

    @Test
    void searchFoldsCaseAndAccentsAndNarrowsWhatTheModsKeep() throws IOException {
        SpeciesCases.index(IntegratedServer.registries());
        AtelierJobsTest.savedBeforePacks();
        SpeciesModels.reload();
        SpeciesFilter.setSearch("BÍRCH");
        assertTrue(SpeciesFilter.showSpecies(BIRCH));
        assertFalse(SpeciesFilter.showSpecies(OAK));
        // kept mods add up; the search only narrows what they keep
        SpeciesFilter.setSearch("");
        // Keeping only UNKNOWN shows oak and hides birch. Keeping minecraft as well adds birch, so
        // kept mods add up rather than replace each other.
        SpeciesFilter.toggle(SpeciesFilter.UNKNOWN);
        assertTrue(SpeciesFilter.showSpecies(OAK));
        assertFalse(SpeciesFilter.showSpecies(BIRCH));
        SpeciesFilter.toggle("minecraft");
        assertTrue(SpeciesFilter.showSpecies(BIRCH));
        SpeciesFilter.toggle("minecraft");
        // Only UNKNOWN is kept again and the search is "birch". Oak fails the search and birch is
        // not kept, so neither is shown.
        SpeciesFilter.setSearch("birch");
        assertFalse(SpeciesFilter.showSpecies(OAK) || SpeciesFilter.showSpecies(BIRCH));
    }

    @Test
    void exportLaysOutThePackAndItsZipAndCountsVersions() throws IOException {
        AtelierJobsTest.savedBeforePacks();
        assertTrue(WoodPacks.create("Trees"));
        // The display name "My trees!" gives the folder "My trees_". The '!' becomes '_' while the
        // space stays.
        Path dir = SpeciesPack.export(Set.of(SpeciesPack.key(BIRCH, 1)), "My trees!");
        assertEquals(WoodPaths.export().resolve("My trees_"), dir);
        JsonObject pack = JsonParser.parseString(Files.readString(dir.resolve("pack.json"))).getAsJsonObject();
        assertEquals(WoodPacks.identity().id(), pack.get("id").getAsString());
        assertEquals("Ana", pack.get("author").getAsString());
        // On the first export the version is 1, and one model and one leaves file are counted.
        assertEquals(1, pack.get("version").getAsInt());
        assertEquals(1, pack.get("models").getAsInt());
        assertEquals(1, pack.get("leaves").getAsInt());
        assertEquals("Paper birch", pack.getAsJsonArray("contents").get(0).getAsJsonObject().getAsJsonArray("models").get(0).getAsString());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(WoodPaths.export().resolve("My trees_.zip")))) {
            // Entry names are collected in the order the zip stores them.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Each entry lies under the export folder's name. A species file is stored as
        // namespace.path/variant.json, so key(BIRCH, 1) becomes minecraft.birch_log/1.json.
        assertEquals(List.of("My trees_/leaves/paper_birch.json", "My trees_/pack.json", "My trees_/species/minecraft.birch_log/1.json"), entries);
        // the next export replaces the folder and counts one more version
        SpeciesPack.export(Set.of(SpeciesPack.key(OAK, 1)), "My trees!");
        // The birch species folder is gone after an export of oak only, so the folder is replaced
        // rather than merged. The identity's version goes from 1 to 2.
        assertFalse(Files.exists(dir.resolve("species/minecraft.birch_log")));
        assertEquals(2, WoodPacks.identity().version());
    }
}
