package net.jaltator.wood.client.texture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.species.SpeciesAddons;

/**
 * The leaf profiles loaded on the client, keyed by the leaf texture they apply to and by name. Each name is also given
 * a numeric id, handed out in first-come order.
 */
public final class WoodLeafProfiles {
    private WoodLeafProfiles() {}

    /**
     * Immutable snapshots, replaced whole on each reload.
     */
    private static Map<Identifier, LeafProfile> byTexture = Map.of();
    /** The same profiles by name. */
    private static Map<String, LeafProfile> byName = Map.of();

    public static Path dir() {
        return WoodPaths.leaves();
    }

    public static void reload() {
        Map<Identifier, LeafProfile> index = new HashMap<>();
        Map<String, LeafProfile> named = new HashMap<>();
        Path d = dir();
        // Files are read oldest first, so the most recently modified profile wins a texture. With
        // no folder, only the add-ons' leaves are loaded.
        try (Stream<Path> files = Files.isDirectory(d) ? Files.list(d) : Stream.empty()) {
            List<Path> sorted = new ArrayList<>(files
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .toList());
            // A file whose time cannot be read counts as 0, so it is read first and loses to any
            // dated file.
            sorted.sort(Comparator.comparingLong(WoodLeafProfiles::modified));
            for (Path f : sorted) {
                try {
                    LeafProfile p = LeafProfile.read(f);
                    // Named even when it applies to no texture.
                    named.put(p.name(), p);
                    if (p.appliesTo() == null) continue;
                    LeafProfile previous = index.put(p.appliesTo(), p);
                    if (previous != null)
                        TactileWood.LOGGER.info(
                                "Tactile: Wood — {} takes the place of {} on {}.", p.name(), previous.name(), p.appliesTo());
                } catch (Exception e) {
                    TactileWood.LOGGER.warn("Tactile: Wood — leaf profile unreadable ({}): {}", f.getFileName(), e.toString());
                }
            }
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — leaf folder unreadable: {}", e.toString());
        }
        // Leaves shipped by species addons are named too, replacing any file of the same name.
        for (Map.Entry<String, LeafProfile> e : SpeciesAddons.leaves().entrySet()) named.put(e.getKey(), e.getValue());
        byTexture = Map.copyOf(index);
        byName = Map.copyOf(named);
        // Give every loaded name its id now.
        for (String n : named.keySet()) idOf(n);
        if (!named.isEmpty())
            TactileWood.LOGGER.info("Tactile: Wood — {} authored leaf/leaves applied.", named.size());
    }

    private static long modified(Path f) {
        try {
            return Files.getLastModifiedTime(f).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, and 0 is kept for no profile.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /** The id this profile name travels as; 0 for a null or blank name. */
    public static int idOf(String profileName) {
        if (profileName == null || profileName.isBlank()) return 0;
        // computeIfAbsent on the concurrent map gives one id per name even when called
        // concurrently.
        return IDS.computeIfAbsent(profileName, n -> NEXT.getAndIncrement());
    }

    /** The profile a received id means, or null when this client has no such leaf. */
    public static LeafProfile byId(int id) {
        if (id <= 0) return null;
        // Scans every id. An id whose name is no longer loaded gives null.
        for (Map.Entry<String, Integer> e : IDS.entrySet()) {
            if (e.getValue() == id) return byName.get(e.getKey());
        }
        return null;
    }

    /** The name an id was handed out for, or null for an id nobody gave out. */
    public static String nameOf(int id) {
        for (Map.Entry<String, Integer> e : IDS.entrySet()) {
            if (e.getValue() == id) return e.getKey();
        }
        return null;
    }

    /** The profiles by name from the last reload. */
    public static Map<String, LeafProfile> named() {
        return byName;
    }

    /** The profile with this name, or null. */
    public static LeafProfile byName(String name) {
        return name == null ? null : byName.get(name);
    }

    public static LeafProfile forTexture(Identifier textureId) {
        return byTexture.get(textureId);
    }

    public static int count() {
        // Counts texture bindings only, not named profiles.
        return byTexture.size();
    }
}
