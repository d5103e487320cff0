// Stand-in for NeoForge's ModContainer: only what the mod calls, plain host behaviour.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its metadata and the extensions it registered (e.g. its config screen). */
public class ModContainer {
    private final IModInfo modInfo;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(IModInfo modInfo) { this.modInfo = modInfo; }

    public IModInfo getModInfo() { return modInfo; }

    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensions.get(point))); }
}
