// Stand-in for NeoForge's ModList: only what the mod calls, plain host behaviour.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The mods the start loaded, in load order. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Called by the start for each mod it loads. */
    public void add(ModContainer container) { mods.add(container); }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(c -> c.getModInfo().getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() { return mods.stream().map(ModContainer::getModInfo).toList(); }
}
