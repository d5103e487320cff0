// Stand-in for Minecraft's Identifier: only what the mod calls, plain host behaviour.
package net.minecraft.resources;

/** A namespaced id "namespace:path"; namespace [a-z0-9_.-], path [a-z0-9_.-/]. */
public final class Identifier {
    private final String namespace, path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        // This throws IllegalArgumentException, while vanilla throws its own identifier exception
        // type.
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-/] character in identifier: " + namespace + ":" + path);
        return id;
    }

    /** Parses "ns:path", or "path" in the minecraft namespace; throws on bad characters. */
    public static Identifier parse(String s) {
        Identifier id = tryParse(s);
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + s);
        return id;
    }

    public static Identifier tryParse(String s) {
        if (s == null) return null;
        int c = s.indexOf(':');
        return c < 0 ? tryBuild("minecraft", s) : tryBuild(c == 0 ? "minecraft" : s.substring(0, c), s.substring(c + 1));
    }

    private static Identifier tryBuild(String ns, String path) {
        return ns != null && path != null && valid(ns, false) && valid(path, true) ? new Identifier(ns, path) : null;
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '_' || ch == '.' || ch == '-' || path && ch == '/')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
