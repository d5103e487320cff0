// Stand-in for NeoForge's BakedNormals: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.model.quad;

/** A quad's per-corner normals; UNSPECIFIED: taken from its face. */
public final class BakedNormals {
    public static final BakedNormals UNSPECIFIED = new BakedNormals();

    private BakedNormals() {}
}
