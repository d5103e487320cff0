package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.util.ARGB;
import net.jaltator.wood.client.texture.FruitPaint;
import net.jaltator.wood.client.texture.FruitShape;
import net.jaltator.wood.client.texture.LeafShape;
import net.jaltator.wood.client.texture.LeafStyle;

/**
 * Le brouillon de forme de feuille, copie MUTABLE du {@link LeafShape}/{@link LeafStyle} figé.
 *
 * Façonne la masse ({@link LeafShape}) ET le dessin ({@link LeafStyle}) : l'interface écrit
 * dedans, puis {@link #toShape()} / {@link #toStyle()} figent le brouillon.
 */
public final class SculptLeaf {

    // ===================== La masse (LeafShape) =====================
    public float area = 3.0f, elongation = 1.6f, angleDeg = 0f;
    public float coherence = 0.4f, coverage = 0.35f, contrast = 0.1f;
    public float value = 0.55f, hue = 110f, sat = 0.5f; // teinte en HSV (degrés 0..360, saturation, valeur)

    // ===================== Le dessin (LeafStyle) =====================
    public float belly = 0.42f, taper = 0.35f;
    public float serration = 0f;
    public int   teeth = 5;

    /** Courbure du limbe — 0 droit. */
    public float bend = 0f;
    public float roughness = 0.15f;
    public float density = 1.0f;
    public float spread = 0.5f;
    public float disorder = 0.0f;
    public float sizeJitter = 0.25f;

    // ===================== Les fruits (FruitShape) =====================
    // Une LISTE de formes de fruit ; chaque forme a ses éléments. On édite le fruit
    // courant (index {@link #fruit}) et son élément courant (index {@link #element}).

    /** Un élément de fruit, éditable, figé en {@link FruitShape.Part} par {@link #freeze()}. */
    public static final class Element {
        // PLACEMENT
        public float x = 0.55f;
        public float y  = 0;
        public float rot = 0;
        // CORPS
        public float scale = 0.42f;
        public float elongation = 2;
        public float hue = 320f, sat = 0.6f, val = 0.85f; // teinte HSV
        // FORME
        public int   depth    = 0;
        public float belly    = 0.45f;
        public float taper    = 0.5f;
        public float bend     = 0;
        public float roughness = 0.25f;
        // RÉPÉTITION
        public int    repeat = 1;
        public FruitShape.Repeat mode = FruitShape.Repeat.UNIQUE;
        public float spread = 0f;
        /** L'irrégularité — 0 régulier, 1 désordonné. */
        public float jitter = 0.15f;
        // ORNEMENT PEINT — le motif, sa teinte relative à celle du corps et son étendue.
        public FruitPaint.Motif motif = FruitPaint.Motif.UNI;
        public float motifAmount = 0.6f;
        public float motifHue = 0f;    // écart de teinte ajouté à hue
        public float motifVal = 0.55f; // facteur appliqué à val
        public float motifExtent = 0.35f;

        public float pivotX = 0;
        public float pivotY = 0;
        public float pivotAngle = 90;

        /** Fige cet élément en {@link FruitShape.Part}. */
        public FruitShape.Part freeze() {
            // Only the frozen copy is clamped. The draft keeps whatever the interface wrote, so
            // out-of-range values survive until the next freeze. The motif colour reuses the body
            // saturation, shifts the hue by motifHue and scales the value: val 0.85 with motifVal
            // 0.55 gives 0.4675.
            return new FruitShape.Part(x, y, rot, Math.max(0.02f, scale),
                    Math.max(0.2f, elongation), hsv(hue, sat, val),
                    depth, clamp01(belly), clamp01(taper), bend, clamp01(roughness),
                    Math.max(1, repeat), mode, Math.max(0f, spread), clamp01(jitter),
                    pivotX, pivotY, pivotAngle,
                    new FruitPaint(motif, clamp01(motifAmount),
                            hsv(hue + motifHue, sat, clamp01(val * motifVal)), Math.max(0.05f, motifExtent)));
        }

        /** Reconstruit l'élément éditable depuis un {@link FruitShape.Part} figé. */
        public static Element of(FruitShape.Part p) {
            Element e = new Element();
            e.x = p.x(); e.y = p.y(); e.rot = p.rot(); e.scale = p.scale();
            // Hue and saturation come back through an 8-bit colour, so they can drift slightly
            // from the values that were frozen.
            e.elongation = p.elongation(); float[] h = toHsv(p.color()); e.hue = h[0]; e.sat = h[1]; e.val = h[2];
            e.depth = p.depth(); e.belly = p.belly(); e.taper = p.taper();
            e.bend = p.bend(); e.roughness = p.roughness();
            e.repeat = p.repeat(); e.mode = p.mode();
            e.spread = p.spread(); e.jitter = p.jitter();
            e.pivotX = p.pivotX(); e.pivotY = p.pivotY(); e.pivotAngle = p.pivotAngle();
            e.motif = p.paint().motif(); e.motifAmount = p.paint().amount(); e.motifExtent = p.paint().extent();
            // color2 redonne motifHue (écart de teinte signé) et motifVal (rapport des valeurs).
            float[] second = toHsv(p.paint().color2());
            // The difference is signed and can fall outside 0..360, and hsv() wraps it. The
            // saturation of color2 is never read back, because freeze() always reuses the body
            // saturation.
            e.motifHue = second[0] - e.hue;
            // Below 0.01 the ratio would divide by almost zero, so it falls back to 1.
            e.motifVal = e.val < 0.01f ? 1f : second[2] / e.val;
            return e;
        }
    }

    /** Une forme de fruit : un nom et ses éléments. */
    public static final class Fruit {
        public String name = "fleur";
        public final List<Element> parts = new ArrayList<>();
    }

    /** Les fruits de la feuille, le fruit courant et son élément courant. */
    public final List<Fruit> fruits = new ArrayList<>();
    public int fruit = 0;   // le fruit ACTIF
    public int element = 0; // l'élément ACTIF du fruit

    /** L'élément sélectionné du fruit courant, ou {@code null}. */
    public Element selected() {
        Fruit f = current();
        // This class never keeps either index in range, so expect null after fruits or parts
        // change.
        return f == null || element < 0 || element >= f.parts.size() ? null : f.parts.get(element);
    }

    /** Le fruit ACTIF, ou {@code null} si aucun. */
    public Fruit current() {
        return fruit < 0 || fruit >= fruits.size() ? null : fruits.get(fruit);
    }

    // ===================== SÉLECTION MULTIPLE =====================

    /** Les index des éléments sélectionnés du fruit courant. {@link #element} reste l'élément ACTIF,
     *  compté comme sélectionné par {@link #isPicked}. */
    public final LinkedHashSet<Integer> picked = new LinkedHashSet<>();

    /** Les éléments sélectionnés du fruit courant, l'élément actif inclus. */
    public List<Element> chosen() {
        Fruit f = current();
        if (f == null) return List.of();
        List<Element> out = new ArrayList<>();
        // Indices come out in insertion order. Those past the current fruit's parts are skipped,
        // not removed.
        for (int i : picked)
            if (i >= 0 && i < f.parts.size()) out.add(f.parts.get(i));
        Element active = selected();
        // This comparison is by identity, since Element does not override equals. The active
        // element is appended last.
        if (active != null && !out.contains(active)) out.add(active);
        return out;
    }

    /** Sélectionne UNIQUEMENT `i`, qui devient aussi l'élément actif. */
    public void pickOnly(int i) { picked.clear(); picked.add(i); element = i; }

    /** Ajoute ou retire `i` de la sélection. Retirer l'élément actif le reporte sur le premier sélectionné restant, sinon 0. */
    public void pickToggle(int i) {
        // Adding also makes i active. Removing the active element hands activity to the oldest
        // remaining pick, or to 0 even when the fruit has no parts.
        if (!picked.remove(i)) { picked.add(i); element = i; }
        else if (element == i) element = picked.isEmpty() ? 0 : picked.iterator().next();
    }

    /** `true` si `i` est sélectionné ou est l'élément actif. */
    public boolean isPicked(int i) { return picked.contains(i) || i == element; }

    /** Sème les fruits sur la feuille (repris par {@link LeafStyle}). */
    public boolean sowFruits = false;

    /** Fige le dessin en {@link LeafStyle}. */
    public LeafStyle toStyle() {
        // Only teeth, density, spread, disorder and sizeJitter are bounded here. Belly, taper,
        // serration, bend and roughness pass through as they stand.
        return new LeafStyle(belly, taper, serration, Math.max(0, teeth),
                bend, roughness, Math.max(0.05f, density),
                Math.max(0.05f, spread), clamp01(disorder), clamp01(sizeJitter), sowFruits);
    }

    /** Remet le dessin aux valeurs par défaut. */
    public void resetDrawing() { fromStyle(new SculptLeaf().toStyle()); }

    /** Recharge les curseurs de dessin depuis un style figé. */
    public void fromStyle(LeafStyle st) {
        this.belly = st.belly(); this.taper = st.taper(); this.serration = st.serration();
        this.teeth = st.teeth();
        this.bend = st.bend(); this.roughness = st.roughness(); this.density = st.density();
        this.spread = st.spread(); this.disorder = st.disorder();
        this.sizeJitter = st.sizeJitter();
        this.sowFruits = st.sowAccents();
    }

    /** Fige la masse et les fruits en {@link LeafShape}. */
    public LeafShape toShape() {
        List<FruitShape> acc = new ArrayList<>(fruits.size());
        for (Fruit f : fruits) {
            List<FruitShape.Part> parts = new ArrayList<>(f.parts.size());
            for (Element e : f.parts) parts.add(e.freeze());
            acc.add(new FruitShape(f.name, parts));
        }
        // The value is stored twice, inside the tint and on its own, so fromShape can restore it
        // without 8-bit rounding. The angle is stored in radians, so 90° becomes about 1.5708.
        return new LeafShape(
                Math.max(0.5f, area), Math.max(0.2f, elongation), (float) Math.toRadians(angleDeg),
                clamp01(coherence), clamp01(coverage), Math.max(0, contrast),
                hsv(hue, sat, value), clamp01(value), acc);
    }

    /** Recharge la masse et les fruits depuis une forme figée. */
    public void fromShape(LeafShape s) {
        this.area = s.area(); this.elongation = s.elongation();
        this.angleDeg = (float) Math.toDegrees(s.angle());
        this.coherence = s.coherence(); this.coverage = s.coverage(); this.contrast = s.contrast();
        // Value is restored from its own field, not from the tint. When the tint is black (value
        // 0), toHsv gives hue and saturation 0, so those two settings are lost on reload.
        this.value = s.value(); float[] hsvLeaf = toHsv(s.tint()); this.hue = hsvLeaf[0]; this.sat = hsvLeaf[1];
        fruits.clear();
        for (FruitShape fs : s.accents()) {
            Fruit f = new Fruit();
            f.name = fs.name();
            for (FruitShape.Part p : fs.parts()) f.parts.add(Element.of(p));
            fruits.add(f);
        }
        // Old indices would point into the previous fruit list, so selection restarts at the first
        // fruit and element.
        this.fruit = 0; this.element = 0;
        this.picked.clear(); // la sélection repart de zéro
    }

    /** HSV → ARGB opaque (h en degrés, s/v en [0..1]). */
    private static int hsv(float h, float s, float v) {
        // Wraps any angle into [0, 360), negatives included: -30 becomes 330.
        h = ((h % 360f) + 360f) % 360f;
        // Worked example with the default leaf tint (h 110, s 0.5, v 0.55): c = 0.275, x ≈ 0.046,
        // m = 0.275. This gives r ≈ 82, g = 140, b ≈ 70.
        float c = v * s, x = c * (1f - Math.abs((h / 60f) % 2f - 1f)), m = v - c;
        float r, g, b;
        if (h < 60) { r = c; g = x; b = 0; }
        else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; }
        else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        // ch rounds each channel and clamps it to 0..255.
        return ARGB.color(255, ch((r + m) * 255f), ch((g + m) * 255f), ch((b + m) * 255f));
    }

    /** ARGB → {h degrés, s, v} (inverse de {@link #hsv}). */
    private static float[] toHsv(int argb) {
        float r = ARGB.red(argb) / 255f, g = ARGB.green(argb) / 255f, b = ARGB.blue(argb) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min, h = 0f;
        if (d > 1e-5f) {
            // % keeps the sign of (g - b), so this sector can give a negative hue. The final wrap
            // turns -30 into 330.
            if (max == r) h = 60f * (((g - b) / d) % 6f);
            else if (max == g) h = 60f * ((b - r) / d + 2f);
            else h = 60f * ((r - g) / d + 4f);
        }
        // Grey and black give hue 0. Black also gives saturation 0 instead of dividing by zero.
        return new float[]{(h + 360f) % 360f, max < 1e-5f ? 0f : d / max, max};
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static int ch(float v) { return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v)); }
}
