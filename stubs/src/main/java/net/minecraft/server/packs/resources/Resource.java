// Stand-in for Minecraft's Resource: only what the mod calls, plain host behaviour.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a pack; each open() gives a fresh stream. */
public class Resource {
    private final Opener opener;

    public Resource(Opener opener) { this.opener = opener; }

    public InputStream open() throws IOException { return opener.open(); }

    public interface Opener {
        InputStream open() throws IOException;
    }
}
