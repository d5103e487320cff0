/*
 * Tests SculptIO's specimen files and placement. Save writes the tree and SculptSession's foliage
 * under a file name derived from the display name. loadSpecimen reads both back, or returns null
 * for a file it cannot use. placedAt moves a tree so its root sits at a given point, and turns it
 * by quarter turns.
 */
package net.jaltator.wood.species.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import net.jaltator.wood.GameHost;

/** A specimen written to its file and read back. */
class SculptIOTest {

    /**
     * The node ids 0, 1 and 4 have a gap, so the test can check that new bones continue from the
     * highest id rather than the count. Role -1 is automatic.
     */
    private static final List<SculptTree.Node> NODES = List.of(
            new SculptTree.Node(0, -1, 10.5f, 64f, -3.5f, 0.5f, -1),
            new SculptTree.Node(1, 0, 10.5f, 69f, -3.5f, 0.3f, 0),
            new SculptTree.Node(4, 1, 12.25f, 71.5f, -2f, 0.18f, 2));

    @Test
    void specimenRoundTrip() throws Exception {
        GameHost.run();
        SculptTree tree = new SculptTree(NODES);
        SculptSession.adopt(tree, null, "Big Oak #2");
        SculptSession.foliage().add(4, new SculptFoliage.Cell(0, 1, 0));
        SculptSession.foliage().add(4, new SculptFoliage.Cell(-1, 0, 2));
        SculptSession.foliage().add(1, new SculptFoliage.Cell(1, 0, 0));
        // Added then removed, node 1's tuft ends empty, so only node 4's tuft is written (one
        // foliage entry).
        SculptSession.foliage().remove(1, new SculptFoliage.Cell(1, 0, 0));
        var file = SculptIO.save(SculptSession.name(), tree);
        // Here "Big Oak #2" becomes "big-oak-2": lower case, with the space and "#" turned into
        // single hyphens.
        assertEquals("big-oak-2.json", file.getFileName().toString());
        assertTrue(SculptIO.list().contains("big-oak-2"));
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(1, json.get("format_version").getAsInt());
        // an automatic role is left out, and so is a bare tuft
        assertFalse(json.getAsJsonArray("nodes").get(0).getAsJsonObject().has("role"));
        assertEquals(1, json.getAsJsonArray("foliage").size());

        // The display name is given, not the file name, and it resolves to the same file.
        SculptIO.Specimen back = SculptIO.loadSpecimen("Big Oak #2");
        assertEquals(NODES, back.tree().nodes());
        assertEquals(Set.of(new SculptFoliage.Cell(0, 1, 0), new SculptFoliage.Cell(-1, 0, 2)), back.foliage().tuft(4));
        assertTrue(back.foliage().tuft(1).isEmpty());
        // a loaded tree grows new bones after its highest id, with nothing selected
        assertTrue(back.tree().selection().isEmpty());
        back.tree().select(4);
        // The highest id is 4, so the new bone gets 5.
        assertEquals(5, back.tree().addBone(0f, 90f, 1f, 0.1f));
    }

    @Test
    void unusableFilesLoadAsNothing() throws Exception {
        GameHost.run();
        Files.createDirectories(SculptIO.dir());
        // Neither an empty node list nor a node with only an id makes a tree. A missing file is
        // also null rather than an exception.
        Files.writeString(SculptIO.dir().resolve("empty.json"), "{\"nodes\":[]}");
        Files.writeString(SculptIO.dir().resolve("broken.json"), "{\"nodes\":[{\"id\":0}]}");
        assertNull(SculptIO.loadSpecimen("empty"));
        assertNull(SculptIO.loadSpecimen("broken"));
        assertNull(SculptIO.loadSpecimen("missing"));
    }

    @Test
    void placedAtMovesTheRootAndTurnsByQuarters() {
        // The root moves from (10.5, 64, -3.5) to (0.5, 70, 0.5), a shift of (-10, +6, +4), so
        // node 1's y goes from 69 to 75.
        SculptTree moved = SculptIO.placedAt(new SculptTree(NODES), 0.5f, 70f, 0.5f, 1);
        assertEquals(new SculptTree.Node(0, -1, 0.5f, 70f, 0.5f, 0.5f, -1), moved.node(0));
        assertEquals(75f, moved.node(1).y(), 1e-5f);
        // the offset (1.75, 1.5) from the root turns a quarter to (-1.5, 1.75)
        assertEquals(-1f, moved.node(4).x(), 1e-5f);
        // Adding the turned offset back to the root gives x = 0.5 - 1.5 = -1 and z = 0.5 + 1.75 =
        // 2.25. The forced role of 2 survives the move.
        assertEquals(2.25f, moved.node(4).z(), 1e-5f);
        assertEquals(2, moved.node(4).role());
    }
}
