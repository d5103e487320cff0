/*
 * Runs SculptTree's snapshot history through undo, redo and new edits, checking the node list and
 * the selection after each step. Most tests start from trunk(), which leaves two nodes: the one
 * the constructor makes and one added bone.
 */
package net.jaltator.wood.species.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The sculpt's undo stack. */
class SculptTreeTest {

    private static SculptTree trunk() {
        SculptTree t = new SculptTree(0.5f, 64f, 0.5f, 0.5f);
        t.addBone(0f, 90f, 2f, 0.3f);
        return t;
    }

    @Test
    void undoAndRedoWalkTheSnapshots() {
        SculptTree t = trunk();
        List<SculptTree.Node> one = t.nodes();
        t.addBone(0f, 0f, 1f, 0.2f);
        List<SculptTree.Node> two = t.nodes();
        assertTrue(t.undo());
        assertEquals(one, t.nodes());
        assertTrue(t.undo());
        // Two undos remove both added bones, leaving only the constructor's node.
        assertEquals(1, t.nodes().size());
        // past the bottom: nothing
        assertFalse(t.undo());
        assertTrue(t.redo());
        assertTrue(t.redo());
        assertEquals(two, t.nodes());
        assertFalse(t.redo());
    }

    @Test
    void aNewEditDropsWhatCouldBeRedone() {
        SculptTree t = trunk();
        t.undo();
        t.select(0);
        t.addBone(90f, 0f, 1f, 0.2f);
        // The new bone discarded the redo step, and with trunk's bone undone there are two nodes:
        // the first one and the new bone.
        assertFalse(t.redo());
        assertEquals(2, t.nodes().size());
    }

    @Test
    void theHistoryKeepsSixtyFourSteps() {
        SculptTree t = new SculptTree(0.5f, 64f, 0.5f, 0.5f);
        for (int i = 0; i < 70; i++) t.addBone(0f, 90f, 1f, 0.2f);
        int undone = 0;
        while (t.undo()) undone++;
        assertEquals(64, undone);
        // Seventy bones on the first node make 71 nodes, the cap stops undo after 64 steps, and 71
        // - 64 leaves 7.
        assertEquals(7, t.nodes().size());
    }

    @Test
    void undoForgetsSelectedBonesThatAreGone() {
        SculptTree t = trunk();
        assertEquals(Set.of(1), t.selection());
        t.undo();
        assertTrue(t.selection().isEmpty());
        assertEquals(-1, t.selected());
    }

    @Test
    void aCancelledGestureDropsTheStepItPushed() {
        SculptTree t = trunk();
        t.pushUndo();
        t.dropUndo();
        t.undo();
        // dropUndo removes the snapshot that pushUndo added, so the next undo goes back past
        // trunk's bone to the lone first node.
        assertEquals(1, t.nodes().size());
    }
}
