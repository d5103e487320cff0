package net.jaltator.wood.species.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.client.texture.LeafProfile;
import net.jaltator.wood.client.texture.WoodLeafProfiles;

/**
 * Les feuilles enregistrées sur DISQUE, dans le dossier {@link WoodLeafProfiles#dir()}.
 * Un fichier = une feuille ({@link LeafProfile}).
 */
public final class SculptLeafIO {

    private SculptLeafIO() {}

    /** Le dossier des feuilles — alias de {@link WoodLeafProfiles#dir()}. */
    public static Path dir() { return WoodLeafProfiles.dir(); }

    /** Noms des feuilles enregistrées, triés par nom sans tenir compte de la casse. */
    public static List<String> list() {
        Path d = dir();
        // A missing folder means an empty library, not an error.
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> files = Files.list(d)) {
            // Copied into an ArrayList because Stream.toList() is unmodifiable and the list is
            // sorted next. The 5 strips ".json".
            List<String> out = new ArrayList<>(files
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .filter(n -> n.equals(sanitize(n)))
                    .toList());
            out.sort(String::compareToIgnoreCase);
            return out;
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — leaf library unreadable: {}", e.toString());
            return List.of();
        }
    }

    /** Le fichier d'une feuille (le nom est assaini — pas d'évasion de chemin). */
    public static Path file(String name) { return dir().resolve(sanitize(name) + ".json"); }

    /** Assainit un nom choisi par l'interface : minuscules, lettres, chiffres, '_' et '-'. Jamais vide. */
    public static String sanitize(String name) {
        String s = name == null ? "" : name.trim().toLowerCase();
        // Everything outside a-z, 0-9, space, '_' and '-' is dropped, including '.', '/' and '\',
        // so resolve() stays inside dir(). "My Leaf!" becomes "my_leaf".
        s = s.replaceAll("[^a-z0-9 _-]", "").replace(' ', '_');
        // A null name, or one made only of dropped characters, falls back to "feuille".
        return s.isEmpty() ? "feuille" : s;
    }

    /** Un nom LIBRE dérivé de `base` : s'il existe déjà → {@code base_2}, {@code base_3}… */
    public static String freeName(String base) {
        String root = sanitize(base);
        if (!Files.exists(file(root))) return root;
        // Suffixed names go through sanitize() again in file(), and digits and '_' survive it
        // unchanged.
        for (int i = 2; i < 999; i++) if (!Files.exists(file(root + "_" + i))) return root + "_" + i;
        return root + "_999";
    }

    /**
     * Écrit la feuille courante avec le look actuel.
     * @param appliesTo la feuille du jeu visée (ou {@code null}).
     * @throws IOException si l'écriture échoue.
     */
    public static void save(String name, SculptLeaf leaf, Identifier source, Identifier appliesTo) throws IOException {
        save(name, leaf, source, appliesTo, WoodLeafLook.snapshot());
    }

    /** Écrit une feuille avec le look fourni. */
    public static void save(String name, SculptLeaf leaf, Identifier source, Identifier appliesTo,
                            Map<String, Object> look) throws IOException {
        // The same sanitized name is used for the file and for the profile, so the two always
        // match.
        LeafProfile.write(file(name),
                new LeafProfile(sanitize(name), appliesTo, source, leaf.toShape(), leaf.toStyle(), look));
    }

    /** Lit une feuille et, si {@code leaf} n'est pas null, la charge dedans. @return le profil lu. */
    public static LeafProfile load(String name, SculptLeaf leaf) throws IOException {
        LeafProfile p = LeafProfile.read(file(name));
        // Shape and style set separate fields, so their order does not matter.
        if (leaf != null) { leaf.fromShape(p.shape()); leaf.fromStyle(p.style()); } // null = simple lecture
        return p;
    }

    /** Supprime une feuille. {@code true} si quelque chose a été effacé. */
    public static boolean delete(String name) {
        Path f = file(name);
        try {
            boolean gone = Files.deleteIfExists(f);
            // A missing file returns false rather than throwing.
            if (!gone) TactileWood.LOGGER.warn("Tactile: Wood — nothing to delete at {}", f);
            return gone;
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not delete ({}): {}", f, e.toString());
            return false;
        }
    }
}
