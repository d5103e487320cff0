// Stand-in for Minecraft's ResourceManager: only what the mod calls, plain host behaviour.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The files of the loaded packs by id ("ns:textures/block/x.png"). */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file under dir, in all namespaces, whose id passes the filter. */
    Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter);

    /** The file id in every pack that has it, first pack first. */
    default List<Resource> getResourceStack(Identifier id) { return getResource(id).stream().toList(); }

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException { return getResourceOrThrow(id).open(); }
}
