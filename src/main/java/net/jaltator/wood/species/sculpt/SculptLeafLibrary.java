package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.client.texture.LeafCard;
import net.jaltator.wood.client.texture.LeafImages;
import net.jaltator.wood.client.texture.LeafProfile;

/**
 * La bibliothèque des feuilles enregistrées : le disque (IO) ↔ l'interface ↔ le jeu.
 *
 * Chaque feuille enregistrée reçoit une vignette {@value #THUMB}² montée en texture.
 */
public final class SculptLeafLibrary {

    /**
     * Thumbnails are drawn at exactly this size, and the pixel copy in thumbnail() relies on that.
     */
    public static final int THUMB = 48;

    private SculptLeafLibrary() {}

    /** Une feuille de la bibliothèque : son nom, sa vignette, sa cible, si elle est active sur sa cible,
     *  et sinon le nom de celle qui l'emporte. */
    public record Entry(String name, Identifier preview, Identifier appliesTo, boolean active, String beatenBy) {}

    /**
     * One texture per leaf name, registered once and then refreshed in place.
     */
    private static final Map<String, DynamicTexture> TEXTURES = new HashMap<>();
    /**
     * Decoded source images stay cached and are never released. Only successful reads are stored.
     */
    private static final Map<Identifier, NativeImage> SOURCES = new HashMap<>();
    private static List<Entry> entries;
    private static NativeImage flatSource;

    /** Les feuilles enregistrées, recalculées à la demande après {@link #invalidate()}. */
    public static List<Entry> entries() {
        // The list, which reads every file, is rebuilt only after invalidate(). Save, delete and
        // release all call it.
        if (entries != null) return entries;
        List<String> names = SculptLeafIO.list();
        Map<String, Identifier> targets = new HashMap<>();
        // Parmi les feuilles visant une même cible, la plus récemment modifiée l'emporte.
        List<String> byAge = new ArrayList<>(names);
        // Sorted oldest first, so later puts into winner overwrite earlier ones and the newest
        // file wins its target. An unreadable date counts as 0 and loses. The sort is stable, so
        // files with equal dates keep name order and the last name wins.
        byAge.sort((a, b) -> Long.compare(modified(a), modified(b)));
        Map<Identifier, String> winner = new HashMap<>();
        for (String name : byAge) {
            Identifier t = targetOf(name);
            targets.put(name, t);
            if (t != null) winner.put(t, name);
        }
        List<Entry> out = new ArrayList<>();
        for (String name : names) {
            Identifier t = targets.get(name);
            String win = t == null ? null : winner.get(t);
            boolean active = name.equals(win);
            // beatenBy is null for the winner and for leaves with no target.
            out.add(new Entry(name, thumbnail(name), t, active, !active && t != null ? win : null));
        }
        entries = List.copyOf(out);
        return entries;
    }

    /** La cible lue du fichier, ou {@code null}. */
    private static Identifier targetOf(String name) {
        try { return LeafProfile.read(SculptLeafIO.file(name)).appliesTo(); }
        catch (Exception e) { return null; }
    }

    /** La date de modification du fichier, 0 s'il est illisible. */
    private static long modified(String name) {
        try { return Files.getLastModifiedTime(SculptLeafIO.file(name)).toMillis(); }
        catch (Exception e) { return 0L; }
    }

    /** Le nom de la feuille active sur {@code gameLeaf}, ou {@code null}. */
    public static String activeOn(Identifier gameLeaf) {
        for (Entry e : entries()) {
            // Only one leaf per target is marked active, so the first match is the only one.
            if (e.active() && gameLeaf.equals(e.appliesTo())) return e.name();
        }
        return null;
    }

    /**
     * Détache toutes les feuilles visant {@code game} : leur cible est effacée en réécrivant
     * le fichier, le look est conservé. Retourne le nombre de feuilles détachées.
     */
    public static int release(Identifier game) {
        int n = 0;
        for (Entry e : entries()) {
            if (!game.equals(e.appliesTo())) continue;
            SculptLeaf leaf = new SculptLeaf();
            try {
                LeafProfile p = SculptLeafIO.load(e.name(), leaf);
                // The profile is rewritten with the same source and look but no target. A failure
                // skips that leaf and the others still go through.
                SculptLeafIO.save(e.name(), leaf, p.source(), null, p.look()); // cible à null, look préservé
                n++;
            } catch (Exception ex) {
                TactileWood.LOGGER.warn("Tactile: Wood — could not detach ({}): {}", e.name(), ex.toString());
            }
        }
        // Until the list is rebuilt, the cached entries still show the old targets.
        invalidate();
        return n;
    }

    public static void invalidate() { entries = null; }

    public static boolean isEmpty() { return entries().isEmpty(); }

    /**
     * La carte d'une feuille à la taille demandée, en {@code NativeImage} indépendante du
     * cache de vignettes. {@code null} si la feuille ne se relit pas.
     */
    public static NativeImage card(String name, int size) {
        SculptLeaf leaf = new SculptLeaf();
        Identifier source;
        try { source = SculptLeafIO.load(name, leaf).source(); }
        catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — saved leaf unreadable ({}): {}", name, e.toString());
            return null;
        }
        var src = source == null ? null : sourceImage(source);
        // The frame is the smaller side of the source image. The flat fallback is 16 pixels wide.
        int frame = src == null ? 16 : Math.min(src.getWidth(), src.getHeight());
        // The returned image is separate from the caches, so the caller owns it.
        return LeafCard.draw(src == null ? flat() : src, leaf.toShape(), leaf.toStyle(), frame, size, 0x5EAF12L);
    }

    /**
     * La vignette d'une feuille, montée en texture sous un identifiant stable (le même nom
     * réutilise la même texture). Sans source lisible, la carte part du flat.
     */
    private static Identifier thumbnail(String name) {
        SculptLeaf leaf = new SculptLeaf();
        Identifier source;
        try { source = SculptLeafIO.load(name, leaf).source(); }
        catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — saved leaf unreadable ({}): {}", name, e.toString());
            return null;
        }
        var src = source == null ? null : sourceImage(source);
        int frame = src == null ? 16 : Math.min(src.getWidth(), src.getHeight());
        NativeImage card = LeafCard.draw(src == null ? flat() : src,
                leaf.toShape(), leaf.toStyle(), frame, THUMB, 0x5EAF12L);

        // The id is stable per name, so re-saving a leaf reuses the same texture.
        Identifier id = Identifier.fromNamespaceAndPath("tactilewood", "leaf_library/" + name);
        DynamicTexture tex = TEXTURES.get(name);
        if (tex == null) {
            // The new texture takes ownership of the card itself. Only on reuse is the card copied
            // into the existing pixels and then closed.
            tex = new DynamicTexture(() -> "tactilewood-leaf-" + name, card);
            TEXTURES.put(name, tex);
            Minecraft.getInstance().getTextureManager().register(id, tex);
        } else {
            NativeImage img = tex.getPixels();
            for (int y = 0; y < THUMB; y++) for (int x = 0; x < THUMB; x++) img.setPixel(x, y, card.getPixel(x, y));
            card.close();
        }
        tex.upload();
        return id;
    }

    /** L'image source d'une texture, mise en cache ; null si introuvable (la carte partira du flat). */
    private static NativeImage sourceImage(Identifier tex) {
        try {
            NativeImage cached = SOURCES.get(tex);
            if (cached != null) return cached;
            if (LeafImages.isImage(tex)) {
                // Une image propre : ouverte via LeafImages plutôt que depuis les ressources.
                NativeImage own = LeafImages.open(LeafImages.nameOf(tex));
                // A null result is not cached, so the next call tries again.
                if (own != null) SOURCES.put(tex, own);
                return own;
            }
            // For example, minecraft:block/oak_leaves is read from
            // minecraft:textures/block/oak_leaves.png.
            Identifier file = Identifier.fromNamespaceAndPath(tex.getNamespace(), "textures/" + tex.getPath() + ".png");
            try (InputStream in = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(file).open()) {
                NativeImage img = NativeImage.read(in);
                SOURCES.put(tex, img);
                return img;
            }
        } catch (Exception e) {
            // Any failure, including a missing resource, leads to the flat fallback.
            return null;
        }
    }

    /** Le flat 16² uni — la source de repli. */
    private static NativeImage flat() {
        // Built once and kept for reuse. It is never closed.
        if (flatSource == null) {
            flatSource = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
                flatSource.setPixel(x, y, 0xFF467046);
        }
        return flatSource;
    }

    /**
     * Enregistre la feuille courante avec la source sélectionnée.
     *
     * @param appliesTo la feuille du jeu visée (ou {@code null}).
     */
    public static boolean save(String name, SculptLeaf leaf, Identifier appliesTo) {
        try {
            SculptLeafIO.save(name, leaf, SculptLeafSource.selected(), appliesTo);
            invalidate();
            return true;
        } catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not save the leaf: {}", e.toString());
            return false;
        }
    }

    /** Charge une feuille, applique son look, sélectionne sa source et retourne sa cible ({@link #NONE} si aucune, null si illisible). */
    public static Identifier load(String name, SculptLeaf leaf) {
        try {
            LeafProfile p = SculptLeafIO.load(name, leaf);
            WoodLeafLook.apply(p.look());
            // If no catalogue entry matches the saved source, the current source selection stays
            // as it was.
            if (p.source() != null) for (SculptLeafSource.Entry e : SculptLeafSource.catalogue())
                if (e.texture().equals(p.source())) { SculptLeafSource.select(e, null); break; }
            // NONE keeps "no target" apart from null, which means the file could not be read.
            return p.appliesTo() == null ? NONE : p.appliesTo();
        } catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — leaf unreadable ({}): {}", name, e.toString());
            return null;
        }
    }

    /** Le retour de {@link #load} quand la feuille n'a pas de cible. */
    public static final Identifier NONE = Identifier.fromNamespaceAndPath("tactilewood", "none");

    public static boolean delete(String name) {
        boolean done = SculptLeafIO.delete(name);
        // The cache is dropped even when nothing was deleted.
        invalidate();
        return done;
    }
}
