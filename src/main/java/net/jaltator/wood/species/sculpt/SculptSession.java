package net.jaltator.wood.species.sculpt;

/** The one tree the local player is authoring, held on the client until discarded or replaced. */
public final class SculptSession {

    private SculptSession() {}

    private static volatile SculptTree current;
    /** Foliage tufts of the current tree; reset when a new tree is begun. */
    private static volatile SculptFoliage foliage = new SculptFoliage();
    /** Leaf settings of the current tree; reset when a new tree is begun. */
    private static volatile SculptLeaf leaf = new SculptLeaf();
    private static volatile String name = "specimen";

    public static SculptFoliage foliage() { return foliage; }

    public static SculptLeaf leaf() { return leaf; }

    public static SculptTree current() { return current; }
    public static boolean open() { return current != null; }
    public static String name() { return name; }

    public static void name(String value) {
        // A null or blank name falls back to "specimen". Anything else is trimmed.
        name = value == null || value.isBlank() ? "specimen" : value.trim();
    }

    /** A fresh tree rooted at the given position. Starting over wipes the tufts and leaf settings. */
    public static SculptTree begin(float x, float y, float z, float radius) {
        SculptTree t = new SculptTree(x, y, z, radius);
        current = t;
        foliage = new SculptFoliage();
        leaf = new SculptLeaf();
        name = "specimen";
        return t;
    }

    /** Adopt a saved tree as the one being authored, replacing whatever was open. Missing tufts
     * become an empty foliage. */
    public static void adopt(SculptTree tree, SculptFoliage tufts, String fileName) {
        current = tree;
        // Leaf settings are not reset here. They carry over from whatever was open before.
        foliage = tufts == null ? new SculptFoliage() : tufts;
        name(fileName);
    }

    public static void discard() {
        // Only the tree is cleared. Foliage, leaf settings and name stay until the next begin or
        // adopt.
        current = null;
    }
}
