/*
 * Builds a fixed, ordered table of in-game tuning controls and applies a player's step or slider
 * change to one of them. Each control binds a display label to live static fields of the shape,
 * root, foliage, texture, felling, adoption and debug parameter classes. The table is built once
 * when the class initialises. knobs() filters it by each control's visibility condition, tabs()
 * derives the tab order from that filtered list, and nudgeAt() takes an index into that same
 * filtered list. After a change, the tree cache is refreshed, and leaf models and render sections
 * are rebuilt when fluffy rendering is involved; applyOption() also saves the settings.
 */
package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.tree.AdoptParams;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.VariationParams;
import net.jaltator.wood.tree.WoodShapeParams;

/** Outil de reglage temps reel : tous les reglages modifiables en jeu, SANS recompilation. */
public final class WoodTuner {

    /**
     * One control. tab groups it and name labels it. value renders the current setting as text,
     * nudge receives a step direction, and active decides whether the control is listed. position
     * and seek map the setting to and from a 0..1 slider fraction. When position is null there is
     * no slider and the control is driven only by + and -. In every factory below, seek is set
     * exactly when position is set.
     */
    public record Knob(String tab, String name, Supplier<String> value, IntConsumer nudge, String help,
                       BooleanSupplier active,
                       Supplier<Float> position, Consumer<Float> seek) {
        /**
         * Used by the boolean and action factories: the control is always listed and has no
         * slider, so isToggle() reports true.
         */
        public Knob(String tab, String name, Supplier<String> value, IntConsumer nudge, String help) {
            this(tab, name, value, nudge, help, () -> true, null, null);
        }

        /**
         * Used by the numeric factories: the control has a slider and is listed unconditionally
         * unless it is later wrapped by onlyWhen.
         */
        public Knob(String tab, String name, Supplier<String> value, IntConsumer nudge, String help,
                    Supplier<Float> position, Consumer<Float> seek) {
            this(tab, name, value, nudge, help, () -> true, position, seek);
        }

        /** Meme bouton, masque selon une condition (ex : reglages de texture selon le mode dessine). */
        Knob onlyWhen(BooleanSupplier when) {
            // Records are immutable, so this returns a new record. Every other component, slider
            // included, is carried over unchanged; only the visibility condition is replaced.
            return new Knob(tab, name, value, nudge, help, when, position, seek);
        }

        /** Sans position : bouton ou bascule, manipule au + / -. */
        public boolean isToggle() { return position == null; }

    }

    /**
     * Built once when the class is first loaded. The lambdas inside read and write the parameter
     * fields on every call, so values changed elsewhere, such as by loaded settings, appear
     * without rebuilding the table.
     */
    private static final List<Knob> KNOBS = build();

    /**
     * The order of the add calls is the display order within a tab, and first appearance fixes the
     * order of the tabs. Float entries are f(tab, name, getter, setter, step, min, max, help). Int
     * entries are i(tab, name, getter, setter, min, max, optional step, help). Toggles are b(tab,
     * name, getter, setter, help).
     */
    private static List<Knob> build() {
        List<Knob> k = new ArrayList<>();

        // --- Arbre global ---
        k.add(f("Shape", "Thickness falloff", () -> WoodShapeParams.carryExponent, v -> WoodShapeParams.carryExponent = v,
                0.05f, 0.05f, 2f, "comment l'epaisseur diminue vers le haut : bas = regulier ; haut = marches brutales aux fourches"));
        // Steps by 0.01 inside 0.02..0.5. From 0.02, one press of - computes 0.01, which the clamp
        // lifts back to 0.02.
        k.add(f("Shape", "Tip fineness", () -> WoodShapeParams.branchTip, v -> WoodShapeParams.branchTip = v, 0.01f, 0.02f, 0.5f,
                "epaisseur la plus fine, au bout des brindilles"));
        // Integer knob with unit step. The range 0..20 gives 21 possible thresholds, written
        // straight into the scanner's static field.
        k.add(i("Shape", "Twig cleanup", () -> TreeScanner.branchMinCarried, v -> TreeScanner.branchMinCarried = v, 0, 20,
                "efface les brindilles collees au tronc plus petites que ce seuil (fut plus propre)"));
        // Step 0.05 on 0..1 gives 21 stops. The example value 0.35 is reached from 0 after seven
        // presses of +, and the two-decimal display hides any float drift in the sum.
        k.add(f("Shape", "Share of trees changed", () -> GrowthParams.growChance, v -> GrowthParams.growChance = v, 0.05f, 0f, 1f,
                "fraction d'arbres qui recoivent branches/croissance (0.35 = 1 sur 3) ; le reste garde sa forme vanilla"));
        // Reads and writes a nested static field of SpeciesModels.GrowthSelection directly.
        // Nothing in this class resets it, so a value raised for inspection stays where it was
        // left.
        k.add(f("Shape", "Free model chance", () -> SpeciesModels.GrowthSelection.freeChance,
                v -> SpeciesModels.GrowthSelection.freeChance = v, 0.05f, 0f, 1f,
                "part des arbres qui recoivent un modele LIBRE (hors case). Bas par nature : c'est l'exception remarquable. Monter a 1 pour VOIR le sien tout de suite, puis redescendre"));
        // Seed 0..99 in unit steps. Dragging the slider to its middle computes 0 + 0.5 × 99 =
        // 49.5, which the int cast truncates to 49.
        k.add(i("Shape", "Seed (variant)", () -> ProcParams.visualSeed, v -> ProcParams.visualSeed = v, 0, 99,
                "change TOUT l'alea (branches/racines/feuillage/ondulation) sur les MEMES arbres, sans replanter"));
        // 0 lies inside the range, so the lowest slider position stores the off value.
        k.add(i("Shape", "Thin out nearby trees", () -> GrowthParams.thinDistance, v -> GrowthParams.thinDistance = v, 0, 8,
                "a la generation, deux arbres a moins de N blocs -> un seul (evite l'arbre nu et les amas de feuilles). 0 = off. Effet sur NOUVEAUX chunks."));

        // --- Racines ---
        k.add(b("Roots", "Enabled", () -> ProcParams.rootsEnabled, v -> ProcParams.rootsEnabled = v,
                "active/desactive les racines"));
        // The floor is 1, not 0, so nudging down stops at one tier.
        k.add(i("Roots", "Branching levels", () -> ProcParams.rootTiers, v -> ProcParams.rootTiers = v, 1, 8,
                "1 = grosses racines seules ; plus = plus de radicelles fines"));
        // Min and max of a pair are separate knobs, each clamped only to its own 0..6 range.
        // Nothing in this class keeps the min at or below the max.
        k.add(i("Roots", "Stump spread min", () -> ProcParams.stumpExtendMin, v -> ProcParams.stumpExtendMin = v, 0, 6,
                "allonge le tronc vers le bas → cache les bases de racines (fourchette)"));
        k.add(i("Roots", "Stump spread max", () -> ProcParams.stumpExtendMax, v -> ProcParams.stumpExtendMax = v, 0, 6,
                "allonge le tronc vers le bas → cache les bases de racines (fourchette)"));
        // Degrees with step 15 over 0..360 give 25 stops. Both 0 and 360 are reachable as distinct
        // stored values.
        k.add(f("Roots", "Global rotation", () -> ProcParams.rootRotation, v -> ProcParams.rootRotation = v, 15f, 0f, 360f,
                "orientation d'ensemble (degres)"));
        k.add(f("Roots", "Curve smoothness", () -> ProcParams.rootSegLen, v -> ProcParams.rootSegLen = v, 0.1f, 0.2f, 1.5f,
                "longueur d'un troncon : petit = courbe plus fine, plus de detail"));
        // The stored factor stays within 0.2..0.95 whichever way it is set here, by + / - or by
        // the slider.
        k.add(f("Roots", "Length falloff per level", () -> ProcParams.rootLenFalloff, v -> ProcParams.rootLenFalloff = v, 0.05f, 0.2f, 0.95f,
                "les radicelles sont plus courtes que leur parent"));
        k.add(f("Roots", "Thickness falloff per level", () -> ProcParams.rootThickFalloff, v -> ProcParams.rootThickFalloff = v, 0.05f, 0.2f, 0.95f,
                "les radicelles sont plus fines que leur parent"));
        // Step 1 on a float range 0..40. The value still shows two decimals, for example 12.00,
        // and the slider can land between whole numbers.
        k.add(f("Roots", "Scale with tree size", () -> ProcParams.rootSizeRef, v -> ProcParams.rootSizeRef = v, 1f, 0f, 40f,
                "hauteur de tronc pour un systeme racinaire plein ; un petit arbre en a moins"));
        k.add(f("Roots", "Gravity", () -> ProcParams.rootGravity, v -> ProcParams.rootGravity = v, 0.05f, 0.02f, 1.5f,
                "vitesse de chute d'une racine en l'air"));
        k.add(i("Roots", "Free segments at start", () -> ProcParams.rootFreeSegments, v -> ProcParams.rootFreeSegments = v, 0, 8,
                "1ers troncons qui s'evasent librement avant que la physique prenne"));
        k.add(i("Roots", "Snap range", () -> ProcParams.rootAttachRadius, v -> ProcParams.rootAttachRadius = v, 1, 6,
                "jusqu'ou une racine cherche une paroi proche a longer"));
        // Probability-style knobs on 0..1 with step 0.05 all share the same 21 stops.
        k.add(f("Roots", "Snap chance", () -> ProcParams.rootAttachChance, v -> ProcParams.rootAttachChance = v, 0.05f, 0f, 1f,
                "pres d'une surface : proba de la LONGER plutot que de chuter"));
        // Both ends of the main-count pair use the identical 0..14 range. The same holds for the
        // child-count pair on 0..8.
        k.add(i("Roots", "Main count min", () -> ProcParams.mainCountMin, v -> ProcParams.mainCountMin = v, 0, 14, "fourchette"));
        k.add(i("Roots", "Main count max", () -> ProcParams.mainCountMax, v -> ProcParams.mainCountMax = v, 0, 14, "fourchette"));
        k.add(i("Roots", "Child count min", () -> ProcParams.childCountMin, v -> ProcParams.childCountMin = v, 0, 8, "enfants par racine"));
        k.add(i("Roots", "Child count max", () -> ProcParams.childCountMax, v -> ProcParams.childCountMax = v, 0, 8, "enfants par racine"));
        // Length bounds step by 0.25 blocks between 0.5 and 8, which is 31 stops.
        k.add(f("Roots", "Length min", () -> ProcParams.lenMin, v -> ProcParams.lenMin = v, 0.25f, 0.5f, 8f, "blocs"));
        k.add(f("Roots", "Length max", () -> ProcParams.lenMax, v -> ProcParams.lenMax = v, 0.25f, 0.5f, 8f, "blocs"));
        // Thickness range 0.1..1.3 in 0.05 steps gives 25 stops.
        k.add(f("Roots", "Thickness min", () -> ProcParams.thickMin, v -> ProcParams.thickMin = v, 0.05f, 0.1f, 1.3f, "x demi-largeur base"));
        k.add(f("Roots", "Thickness max", () -> ProcParams.thickMax, v -> ProcParams.thickMax = v, 0.05f, 0.1f, 1.3f, "x demi-largeur base"));
        k.add(f("Roots", "Dip min", () -> ProcParams.diveMin, v -> ProcParams.diveMin = v, 0.05f, 0f, 1f,
                "plongee de DEPART : 0 = s'evase a plat puis courbe"));
        k.add(f("Roots", "Dip max", () -> ProcParams.diveMax, v -> ProcParams.diveMax = v, 0.05f, 0f, 1f,
                "plongee de DEPART : 0 = s'evase a plat puis courbe"));
        k.add(f("Roots", "Taper min", () -> ProcParams.taperMin, v -> ProcParams.taperMin = v, 0.05f, 0f, 1f, "taille perdue du depart a la pointe"));
        k.add(f("Roots", "Taper max", () -> ProcParams.taperMax, v -> ProcParams.taperMax = v, 0.05f, 0f, 1f, "taille perdue du depart a la pointe"));
        // Gnarl tops out at 1.5 rather than 1, unlike the neighbouring 0..1 fractions.
        k.add(f("Roots", "Gnarl min", () -> ProcParams.noiseMin, v -> ProcParams.noiseMin = v, 0.05f, 0f, 1.5f, "serpentement hasardeux des racines"));
        k.add(f("Roots", "Gnarl max", () -> ProcParams.noiseMax, v -> ProcParams.noiseMax = v, 0.05f, 0f, 1.5f, "serpentement hasardeux des racines"));
        // Rootlet angles step 5 degrees over 0..90, which is 19 stops.
        k.add(f("Roots", "Rootlet spread min", () -> ProcParams.branchAngleMin, v -> ProcParams.branchAngleMin = v, 5f, 0f, 90f,
                "angle d'une radicelle par rapport a sa racine (degres)"));
        k.add(f("Roots", "Rootlet spread max", () -> ProcParams.branchAngleMax, v -> ProcParams.branchAngleMax = v, 5f, 0f, 90f,
                "angle d'une radicelle par rapport a sa racine (degres)"));

        // --- Protuberances (moignons de branches) ---
        k.add(b("Burls", "Enabled", () -> ProcParams.protEnabled, v -> ProcParams.protEnabled = v, "active/desactive"));
        k.add(f("Burls", "Density", () -> ProcParams.protDensity, v -> ProcParams.protDensity = v, 0.05f, 0f, 1f,
                "proba par niveau de tronc nu"));
        // Integer heights 0..30. A slider fraction of 0.5 seeks 0 + 0.5 × 30 = 15.
        k.add(i("Burls", "Minimum height", () -> ProcParams.protMinHeight, v -> ProcParams.protMinHeight = v, 0, 30,
                "pas de moignon sous cette hauteur"));
        k.add(i("Burls", "Distance from branch", () -> ProcParams.protGapFromBranch, v -> ProcParams.protGapFromBranch = v, 0, 5,
                "distance mini d'une vraie branche"));
        k.add(i("Burls", "Count min", () -> ProcParams.protCountMin, v -> ProcParams.protCountMin = v, 0, 5, "par niveau (fourchette)"));
        k.add(i("Burls", "Count max", () -> ProcParams.protCountMax, v -> ProcParams.protCountMax = v, 0, 5, "par niveau (fourchette)"));
        // Length min and max share 0.1..3 with step 0.1. As with every pair, each end is clamped
        // separately.
        k.add(f("Burls", "Length min", () -> ProcParams.protLenMin, v -> ProcParams.protLenMin = v, 0.1f, 0.1f, 3f, "au-dela de la surface (blocs)"));
        k.add(f("Burls", "Length max", () -> ProcParams.protLenMax, v -> ProcParams.protLenMax = v, 0.1f, 0.1f, 3f, "au-dela de la surface (blocs)"));
        k.add(f("Burls", "Thickness min", () -> ProcParams.protThickMin, v -> ProcParams.protThickMin = v, 0.05f, 0.05f, 1f, "x largeur du tronc local"));
        k.add(f("Burls", "Thickness max", () -> ProcParams.protThickMax, v -> ProcParams.protThickMax = v, 0.05f, 0.05f, 1f, "x largeur du tronc local"));
        // This is the only burl range that goes below zero. Slider fraction 0.5 seeks -90 + 0.5 ×
        // 180 = 0 degrees.
        k.add(f("Burls", "Tilt min", () -> ProcParams.protPitchMin, v -> ProcParams.protPitchMin = v, 5f, -90f, 90f, "degres (- bas, + haut)"));
        k.add(f("Burls", "Tilt max", () -> ProcParams.protPitchMax, v -> ProcParams.protPitchMax = v, 5f, -90f, 90f, "degres (- bas, + haut)"));
        k.add(f("Burls", "Gnarl min", () -> ProcParams.protNoiseMin, v -> ProcParams.protNoiseMin = v, 0.05f, 0f, 1.5f, "irregularite du moignon"));
        k.add(f("Burls", "Gnarl max", () -> ProcParams.protNoiseMax, v -> ProcParams.protNoiseMax = v, 0.05f, 0f, 1.5f, "irregularite du moignon"));
        k.add(f("Burls", "Taper min", () -> ProcParams.protTaperMin, v -> ProcParams.protTaperMin = v, 0.05f, 0f, 1f, "vers la pointe cassee"));
        k.add(f("Burls", "Taper max", () -> ProcParams.protTaperMax, v -> ProcParams.protTaperMax = v, 0.05f, 0f, 1f, "vers la pointe cassee"));

        // --- Variation de forme ---
        k.add(b("Variation", "Enabled", () -> VariationParams.variationEnabled, v -> VariationParams.variationEnabled = v, "active/desactive"));
        k.add(f("Variation", "Variation strength", () -> VariationParams.variationAmount, v -> VariationParams.variationAmount = v, 0.05f, 0f, 1f,
                "dose TOUTE la variation de forme ; 0 = forme pure identique pour tous"));
        // The waviness pair runs 0..4 in 0.1 steps, which is 41 stops.
        k.add(f("Variation", "Waviness min", () -> VariationParams.curveMin, v -> VariationParams.curveMin = v, 0.1f, 0f, 4f,
                "amplitude d'ondulation du tronc, tiree PAR ARBRE (blocs)"));
        k.add(f("Variation", "Waviness max", () -> VariationParams.curveMax, v -> VariationParams.curveMax = v, 0.1f, 0f, 4f,
                "amplitude d'ondulation du tronc, tiree PAR ARBRE (blocs)"));
        // The floor of 1 means the wavelength cannot be stepped or dragged down to zero.
        k.add(f("Variation", "Waviness wavelength", () -> VariationParams.curveWavelength, v -> VariationParams.curveWavelength = v, 0.5f, 1f, 16f,
                "blocs entre deux ondulations ; petit = serre, grand = molles"));
        // Thin and thick factors have ranges that meet at 1 (0.3..1 and 1..2.5), so a factor of
        // exactly 1 is reachable from both knobs.
        k.add(f("Variation", "Thickness min (slender)", () -> VariationParams.sizeThin, v -> VariationParams.sizeThin = v, 0.05f, 0.3f, 1f,
                "certains arbres plus fins / elances"));
        k.add(f("Variation", "Thickness max (stocky)", () -> VariationParams.sizeThick, v -> VariationParams.sizeThick = v, 0.05f, 1f, 2.5f,
                "certains arbres plus epais / trapus"));
        k.add(f("Variation", "Colour variation", () -> VariationParams.colorVariation, v -> VariationParams.colorVariation = v, 0.05f, 0f, 1f,
                "dose la derive de couleur PAR ARBRE (feuilles + ecorce) ; 0 = off"));
        k.add(f("Variation", "Colour hue", () -> VariationParams.colorHue, v -> VariationParams.colorHue = v, 1f, 0f, 30f,
                "\u00b1 degres autour de la couleur de biome (jaune <-> bleu-vert)"));
        k.add(f("Variation", "Colour saturation", () -> VariationParams.colorSat, v -> VariationParams.colorSat = v, 0.02f, 0f, 0.5f,
                "\u00b1 saturation (pale <-> vif)"));
        k.add(f("Variation", "Colour brightness", () -> VariationParams.colorVal, v -> VariationParams.colorVal = v, 0.02f, 0f, 0.5f,
                "\u00b1 luminosite du feuillage (sombre <-> clair)"));
        k.add(f("Variation", "Bark colour", () -> VariationParams.colorBark, v -> VariationParams.colorBark = v, 0.02f, 0f, 0.4f,
                "\u00b1 luminosite de l'ecorce par arbre"));

        // --- Croissance ---
        k.add(b("Branching", "Enabled", () -> GrowthParams.growthEnabled, v -> GrowthParams.growthEnabled = v, "active/desactive"));
        // Range 0..3 in 0.05 steps gives 61 stops. The paired max knob uses the same bounds.
        k.add(f("Branching", "Height growth min", () -> GrowthParams.heightPctMin, v -> GrowthParams.heightPctMin = v, 0.05f, 0f, 3f,
                "hauteur ajoutee, en proportion de la hauteur de base (0.4 = +40 %), tiree par arbre"));
        k.add(f("Branching", "Height growth max", () -> GrowthParams.heightPctMax, v -> GrowthParams.heightPctMax = v, 0.05f, 0f, 3f,
                "hauteur ajoutee, en proportion de la hauteur de base (0.4 = +40 %), tiree par arbre. Haut = houppier + ecarte/troue"));
        k.add(f("Branching", "Trunk taper", () -> GrowthParams.heightTaper, v -> GrowthParams.heightTaper = v, 0.05f, 0f, 1f,
                "affine l'extension du tronc (bas = reste bien epais)"));
        k.add(f("Branching", "Height budget (trunk share)", () -> GrowthParams.trunkGrowthShare, v -> GrowthParams.trunkGrowthShare = v, 0.05f, 0f, 1f,
                "partage du budget d'agrandissement : 1 = tout en hauteur de tronc (cou de girafe), plus bas = moins haut mais + large et + dense (largeur et densite suivent le budget plein)"));
        k.add(f("Branching", "Gnarl", () -> GrowthParams.branchGnarl, v -> GrowthParams.branchGnarl = v, 0.05f, 0f, 1.5f,
                "irregularite/serpentement des branches"));
        k.add(f("Branching", "Branch taper", () -> GrowthParams.branchTaper, v -> GrowthParams.branchTaper = v, 0.05f, 0f, 1f,
                "affinement vers la pointe"));

        // A boolean knob: + turns it on and - turns it off. Pressing the same sign twice does not
        // flip it back.
        k.add(b("Branching", "Auto branches", () -> GrowthParams.scaffoldEnabled, v -> GrowthParams.scaffoldEnabled = v,
                "LE systeme de branchage : charpente depuis le tronc ET les pointes des vraies branches, bornee par la silhouette"));
        k.add(i("Branching", "Starts min", () -> GrowthParams.scaffoldCountMin, v -> GrowthParams.scaffoldCountMin = v, 0, 24,
                "nombre de branches qui partent du tronc (densite de la charpente)"));
        k.add(i("Branching", "Starts max", () -> GrowthParams.scaffoldCountMax, v -> GrowthParams.scaffoldCountMax = v, 0, 24,
                "nombre de branches qui partent du tronc (densite de la charpente)"));
        k.add(f("Branching", "Segment length min", () -> GrowthParams.scaffoldSegLenMin, v -> GrowthParams.scaffoldSegLenMin = v, 0.1f, 0.2f, 4f,
                "longueur d'UN segment de branche (blocs)"));
        // Segment lengths move in 0.1 steps from 0.2 to 4 blocks, which is 39 stops.
        k.add(f("Branching", "Segment length max", () -> GrowthParams.scaffoldSegLenMax, v -> GrowthParams.scaffoldSegLenMax = v, 0.1f, 0.2f, 4f,
                "longueur d'UN segment de branche (blocs)"));
        k.add(i("Branching", "Segments min", () -> GrowthParams.scaffoldSegsMin, v -> GrowthParams.scaffoldSegsMin = v, 1, 10,
                "nombre de segments par branche"));
        k.add(i("Branching", "Segments max", () -> GrowthParams.scaffoldSegsMax, v -> GrowthParams.scaffoldSegsMax = v, 1, 10,
                "nombre de segments par branche"));
        // Children may go to 0 here, unlike segments and generations, whose ranges start at 1.
        k.add(i("Branching", "Children min", () -> GrowthParams.scaffoldChildMin, v -> GrowthParams.scaffoldChildMin = v, 0, 8,
                "sous-branches par branche (noeuds repartis)"));
        k.add(i("Branching", "Children max", () -> GrowthParams.scaffoldChildMax, v -> GrowthParams.scaffoldChildMax = v, 0, 8,
                "sous-branches par branche (noeuds repartis)"));
        // Both generation knobs have a floor of 1, so neither end of this pair can be set to 0
        // through the tuner.
        k.add(i("Branching", "Generations min", () -> GrowthParams.scaffoldGenMin, v -> GrowthParams.scaffoldGenMin = v, 1, 6,
                "repetitions d'enfants sur les enfants (effet fourche) : 3+ = ramure de vieux chene"));
        k.add(i("Branching", "Generations max", () -> GrowthParams.scaffoldGenMax, v -> GrowthParams.scaffoldGenMax = v, 1, 6,
                "repetitions d'enfants sur les enfants (effet fourche) : 3+ = ramure de vieux chene"));
        // Both ends of the droop pair are clamped to 0.3..0.9.
        k.add(f("Branching", "Droop min", () -> GrowthParams.scaffoldCascadeMin, v -> GrowthParams.scaffoldCascadeMin = v, 0.05f, 0.3f, 0.9f,
                "raccourcissement par generation : charpentiere -> secondaires -> brindilles"));
        k.add(f("Branching", "Droop max", () -> GrowthParams.scaffoldCascadeMax, v -> GrowthParams.scaffoldCascadeMax = v, 0.05f, 0.3f, 0.9f,
                "raccourcissement par generation : charpentiere -> secondaires -> brindilles"));
        k.add(b("Branching", "Secondary branching", () -> GrowthParams.ramureEnabled, v -> GrowthParams.ramureEnabled = v,
                "greffe des sous-branches LE LONG des vraies branches : l'architecture (Y du cerisier) est intacte, seule la ramure fine varie d'un arbre a l'autre"));
        k.add(f("Branching", "Branching density", () -> GrowthParams.ramurePerBlock, v -> GrowthParams.ramurePerBlock = v, 0.05f, 0f, 1.5f,
                "sous-branches par buche de branche (0.35 = 2 sur une branche de 6 blocs) ; haut = ramure de vieil arbre"));
        // Reach has a floor of 0.2 and a ceiling of 1.
        k.add(f("Branching", "First-order reach", () -> GrowthParams.scaffoldFirstShell, v -> GrowthParams.scaffoldFirstShell = v, 0.05f, 0.2f, 1f,
                "jusqu'ou va une branche de 1er rang (fraction de la silhouette) ; les rangs suivants vont jusqu'au bord. Bas = charpentieres courtes + ramure autour, haut = longues branches qui percent"));
        // Slack tops out at 0.8 rather than 1.
        k.add(f("Branching", "Shell slack", () -> GrowthParams.scaffoldSlack, v -> GrowthParams.scaffoldSlack = v, 0.05f, 0f, 0.8f,
                "chaque branche tire sa propre silhouette (avant/apres le bord) : 0 = coquille stricte, plus = bord organique"));

        // --- Feuillage ---
        k.add(b("Foliage", "Fluffy rendering", () -> GrowthParams.leafFluffy, v -> GrowthParams.leafFluffy = v,
                "LA bascule de rendu, pour TOUTES les feuilles du jeu (les notres, les mods, les buissons, les feuilles posees). Off = cubes vanilla"));
        k.add(b("Foliage", "Reattach objects", () -> GrowthParams.reattachObjects, v -> GrowthParams.reattachObjects = v,
                "replace ce qui est accroche a un tronc (cacao, echelle, torche) sur la surface reelle du prisme, au lieu de la face du bloc"));
        // The finest step in the Foliage tab: 0.01 over 0..0.3 gives 31 stops.
        k.add(f("Foliage", "Object margin", () -> GrowthParams.attachMargin, v -> GrowthParams.attachMargin = v, 0.01f, 0f, 0.3f,
                "de combien un objet recolle (liane, cacao) decolle du tronc. Monter jusqu'a ce qu'il se voie en entier, pas plus"));
        k.add(b("Foliage", "Fruit", () -> GrowthParams.fruitEnabled, v -> GrowthParams.fruitEnabled = v,
                "rendre la couche de fruits/fleurs des feuillages qui en ont (Croptopia, chene fleuri BoP). Non = elle est jetee, comme avant"));
        k.add(f("Foliage", "Bloom density", () -> GrowthParams.bloomDensity, v -> GrowthParams.bloomDensity = v, 0.05f, 0f, 1f,
                "part des touffes qui portent fleurs/fruits. 1 = toutes (une espece fleurie l'est alors partout)"));
        k.add(b("Foliage", "Biome tint", () -> GrowthParams.leafBiomeTint, v -> GrowthParams.leafBiomeTint = v,
                "PAR FEUILLE : la valeur est emportee par le profil a l'enregistrement, elle n'agit que sur les feuilles qui la portent (celles qui n'en disent rien restent teintees comme le vanilla). Decoche = la feuille garde ses couleurs partout, comme le cerisier — mais tous les arbres qui la portent deviennent identiques (la derive de couleur passe par la meme voie)"));
        k.add(b("Foliage", "Bloom on surface only", () -> GrowthParams.bloomShellOnly, v -> GrowthParams.bloomShellOnly = v,
                "ne fleurir que les touffes exposees — la floraison est un phenomene de surface"));
        k.add(i("Foliage", "Fruit per block", () -> GrowthParams.fruitCount, v -> GrowthParams.fruitCount = v, 1, 12,
                "fruits disperses dans un bloc, en chevauchement. Fait la grappe, et tient lieu de stade de recolte"));
        k.add(i("Foliage", "Fruit card count", () -> GrowthParams.fruitCards, v -> GrowthParams.fruitCards = v, 1, 6,
                "cartes croisees par fruit. C'est LUI la densite : le bloc de fruit est deja rare, inutile d'en mettre sur chaque touffe"));
        k.add(f("Foliage", "Fruit size", () -> GrowthParams.fruitSize, v -> GrowthParams.fruitSize = v, 0.02f, 0.05f, 0.6f,
                "demi-cote d'une carte de fruit, en fraction de bloc"));
        // Centred on zero (-0.5..0.5), so the slider midpoint 0.5 seeks exactly 0.
        k.add(f("Foliage", "Fruit drop", () -> GrowthParams.fruitDrop, v -> GrowthParams.fruitDrop = v, 0.05f, -0.5f, 0.5f,
                "un fruit pend : la dispersion seule est symetrique, elle ne sait pas dire « plus bas »"));
        k.add(f("Foliage", "Fruit tilt", () -> GrowthParams.fruitTilt, v -> GrowthParams.fruitTilt = v, 0.05f, 0f, 1f,
                "0 = cartes verticales (un fruit pend), 1 = couchees (une fleur posee a plat)"));
        k.add(f("Foliage", "Fruit tilt jitter", () -> GrowthParams.fruitTiltJitter, v -> GrowthParams.fruitTiltJitter = v, 0.05f, 0f, 1f,
                "chaque fruit s'ecarte de la verticale a sa facon — sans ca la floraison est un alignement"));
        k.add(f("Foliage", "Fruit spin jitter", () -> GrowthParams.fruitRotJitter, v -> GrowthParams.fruitRotJitter = v, 0.05f, 0f, 1f,
                "sans elle, tous les fruits regardent le meme azimut et la grappe fait grille"));
        k.add(f("Foliage", "Fruit size jitter", () -> GrowthParams.fruitSizeJitter, v -> GrowthParams.fruitSizeJitter = v, 0.05f, 0f, 1f,
                "quelques gros, quelques petits"));
        k.add(f("Foliage", "Fruit scatter", () -> GrowthParams.fruitSpread, v -> GrowthParams.fruitSpread = v, 0.05f, 0f, 1f,
                "0 = pile au centre du bloc, 1 = n'importe ou dedans"));
        k.add(b("Foliage", "Own shading under shaders", () -> GrowthParams.shadingUnderShader, v -> GrowthParams.shadingUnderShader = v,
                "NON (defaut) = notre ombrage se coupe des qu'un pack est actif, pour ne pas doubler le sien. OUI = les deux se cumulent"));
        k.add(f("Foliage", "Burial", () -> GrowthParams.leafBurial, v -> GrowthParams.leafBurial = v, 0.05f, 0f, 1f,
                "assombrit une feuille selon ce qui la separe de la lumiere. Le SEUL terme qui couvre tout le feuillage (meme sans arbre detecte)"));
        // Range 1..12 in unit steps. The floor keeps the range at one block or more.
        k.add(i("Foliage", "Burial range", () -> GrowthParams.leafBurialRange, v -> GrowthParams.leafBurialRange = v, 1, 12,
                "sur combien de blocs on remonte vers la lumiere. Haut = grandes masses creusees, mais le relief de surface se noie"));
        k.add(f("Foliage", "Canopy gradient", () -> GrowthParams.canopyGradient, v -> GrowthParams.canopyGradient = v, 0.05f, 0f, 1f,
                "le houppier s'eclaire comme UNE masse : sommet clair, base sombre. 0 = masse uniforme. C'est LE volume d'ensemble"));
        // Azimuth uses the same 15-degree, 0..360 layout as the root rotation knob.
        k.add(f("Foliage", "Sun azimuth", () -> GrowthParams.canopyLightAzimuth, v -> GrowthParams.canopyLightAzimuth = v, 15f, 0f, 360f,
                "direction horizontale de la lumiere qui sculpte la masse : deplace le cote clair autour de l'arbre"));
        // Elevation runs 0..90 in 5-degree steps, which is 19 stops. The top stop is 90.
        k.add(f("Foliage", "Sun elevation", () -> GrowthParams.canopyLightElevation, v -> GrowthParams.canopyLightElevation = v, 5f, 0f, 90f,
                "90 = eclairage zenithal (degrade purement vertical) ; baisser fait passer la zone claire sur un FLANC"));
        k.add(f("Foliage", "Canopy hollow", () -> GrowthParams.canopyHollow, v -> GrowthParams.canopyHollow = v, 0.05f, 0f, 1f,
                "assombrit le COEUR de la masse independamment de la lumiere : fait lire un volume plein, pas une coquille"));
        k.add(f("Foliage", "Irregularity", () -> GrowthParams.canopyNoise, v -> GrowthParams.canopyNoise = v, 0.05f, 0f, 1f,
                "deforme la frontiere ombre/lumiere. 0 = frontiere geometrique parfaite (l'effet 'trop regulier')"));
        // A float range 1..24 with step 1 stays on whole numbers while only stepped from a whole
        // value. The slider can land between them: fraction 0.1 seeks 1 + 0.1 × 23 = 3.3.
        k.add(f("Foliage", "Irregularity scale", () -> GrowthParams.canopyNoiseScale, v -> GrowthParams.canopyNoiseScale = v, 1f, 1f, 24f,
                "taille (blocs) des ondulations de cette frontiere : petit = grain serre, grand = grandes vagues"));
        k.add(f("Foliage", "Sun intensity", () -> GrowthParams.canopySunIntensity, v -> GrowthParams.canopySunIntensity = v, 0.05f, 0f, 1f,
                "ETENDUE de la zone pleinement eclairee (la force, elle, regle la PROFONDEUR de l'ombre). Monter eclaircit l'arbre sans affadir son ombre"));
        k.add(b("Foliage", "Per-vertex shading", () -> GrowthParams.canopyPerVertex, v -> GrowthParams.canopyPerVertex = v,
                "degrade evalue aux 4 coins de chaque quad (demande Sodium) au lieu d'une fois par bloc. Off = comparer avec l'ancien comportement"));
        k.add(f("Foliage", "Gradient sharpness", () -> GrowthParams.canopyBands, v -> GrowthParams.canopyBands = v, 0.05f, 0f, 1f,
                "0 = degrade continu ; 1 = tons francs separes par une frontiere nette (rendu peint / cel-shading)"));
        k.add(f("Foliage", "Tuft volume", () -> GrowthParams.canopyJoin, v -> GrowthParams.canopyJoin = v, 0.1f, 0f, 4f,
                "prolonge le degrade A L'INTERIEUR d'une touffe : monter jusqu'a ce que la grille des blocs disparaisse, sans plus"));
        k.add(f("Foliage", "Foliage saturation", () -> GrowthParams.leafSaturation, v -> GrowthParams.leafSaturation = v, 0.05f, 0f, 2f,
                "1 = couleur de biome intacte, plus haut = vert franc, plus bas = kaki. Agit sur la TEINTE (la texture, elle, est presque grise). Immediat"));
        k.add(b("Foliage", "Shell only", () -> GrowthParams.leafShellOnly, v -> GrowthParams.leafShellOnly = v,
                "ne dessine que les feuilles en surface (grosse economie de quads), au prix du volume : les touffes sont ajourees, un houppier creux se voit"));
        k.add(b("Foliage", "Soft light", () -> GrowthParams.leafFluffyAO, v -> GrowthParams.leafFluffyAO = v,
                "touffes eclairees par le moteur (smooth lighting + AO). Off = lumiere plate de la case"));
        k.add(b("Foliage", "Foliage generation", () -> GrowthParams.foliageEnabled, v -> GrowthParams.foliageEnabled = v,
                "GENERE notre feuillage procedural (des blocs de feuille en plus). Question de contenu, pas de rendu : ne change rien aux feuilles deja posees"));
        k.add(f("Foliage", "Foliage density", () -> GrowthParams.foliageDensity, v -> GrowthParams.foliageDensity = v, 0.05f, 0f, 1f,
                "proportion de feuilles posees sur les organes ajoutes (1 = touffe complete)"));
        k.add(f("Foliage", "Orientation jitter", () -> GrowthParams.foliageJitter, v -> GrowthParams.foliageJitter = v, 0.05f, 0f, 1.5f,
                "variation d'orientation des touffes (0 = clonage strict)"));
        // Floor 0.1, step 0.05, ceiling 1.5, which is 29 stops.
        k.add(f("Foliage", "Tuft size", () -> GrowthParams.tuftSize, v -> GrowthParams.tuftSize = v, 0.05f, 0.1f, 1.5f,
                "demi-taille d'une carte (0.5 ~ 1 bloc, comme une feuille vanilla) - baisser si les touffes paraissent trop grosses"));
        k.add(f("Foliage", "Tuft size jitter", () -> GrowthParams.tuftSizeJitter, v -> GrowthParams.tuftSizeJitter = v, 0.05f, 0f, 1f,
                "randomisation de la taille des cartes (0 = toutes identiques, 1 = tres variees)"));
        // The card count starts at 1, so this knob cannot bring a tuft to zero cards.
        k.add(i("Foliage", "Tuft card count", () -> GrowthParams.tuftCards, v -> GrowthParams.tuftCards = v, 1, 8,
                "nombre de cartes croisees par touffe (plus = plus fourni, mais plus lourd)"));
        k.add(f("Foliage", "Tuft spin jitter", () -> GrowthParams.tuftRotJitter, v -> GrowthParams.tuftRotJitter = v, 0.05f, 0f, 1f,
                "randomisation de l'orientation des cartes (0 = reparties regulierement, 1 = au hasard)"));
        k.add(f("Foliage", "Tuft tilt", () -> GrowthParams.tuftTilt, v -> GrowthParams.tuftTilt = v, 0.05f, 0f, 1f,
                "incline les cartes de la verticale vers l'horizontale (couverture vue de dessus + variete 3D)"));
        k.add(f("Foliage", "Tuft centre jitter", () -> GrowthParams.tuftCenterJitter, v -> GrowthParams.tuftCenterJitter = v, 0.05f, 0f, 1.5f,
                "decalage aleatoire du centre des touffes (casse l'alignement sur la grille)"));

        // --- Adoption des arbres existants ---
        k.add(i("Adoption", "Defer bake beyond (blocks)", () -> AdoptParams.bakeDeferBeyond, v -> AdoptParams.bakeDeferBeyond = v, 0, 1024, 32,
                "au-dela de N blocs d'un joueur, l'arbre n'est PAS bake pendant la generation du chunk : il part dans la file budgetee. 0 = jamais differer (comportement d'origine). Sort le cout du chemin critique la ou les chunks arrivent en masse ; en contrepartie l'arbre s'affiche en vanilla brut jusqu'a son bake."));
        // Uses the stepped int factory with step 1, which behaves exactly like the plain int
        // factory.
        k.add(i("Adoption", "Deferred bake budget (ms/tick)", () -> AdoptParams.bakeBudgetMs, v -> AdoptParams.bakeBudgetMs = v, 0, 30, 1,
                "ce que la file differee a le droit de prendre sur le tick serveur. 0 = ancien regime (1 arbre / 2 ticks, soit 7 a 10 arbres/s la ou la worldgen en produit ~860/s). Monter jusqu'a ce que la frontiere recule, en surveillant le pire tick dans les logs de perf."));
        k.add(b("Adoption", "Bake at worldgen", () -> AdoptParams.bakeAtGenEnabled, v -> AdoptParams.bakeAtGenEnabled = v,
                "DIAGNOSTIC : coupe la croissance des arbres A LA GENERATION. Tout le reste tourne (tag, scan, index, masquage, rendu) — seule la forme reste celle du jeu. Sert a mesurer ce que le bake pese dans le temps de chargement d'un chunk"));
        k.add(b("Adoption", "Adoption enabled", () -> AdoptParams.adoptEnabled, v -> AdoptParams.adoptEnabled = v,
                "convertit les anciens chunks au chargement (sinon ils restent 100% vanilla)"));
        // 0 is allowed here, so the leaf requirement can be set to none.
        k.add(i("Adoption", "Leaves required", () -> AdoptParams.adoptMinLeaves, v -> AdoptParams.adoptMinLeaves = v, 0, 40,
                "LE critere : une cabane en rondins n'a pas de feuillage colle. Monter = plus prudent"));
        // Minimum height has a floor of 1.
        k.add(i("Adoption", "Minimum height", () -> AdoptParams.adoptMinHeight, v -> AdoptParams.adoptMinHeight = v, 1, 12,
                "hauteur mini de l'amas de buches (une pile de rondins ne monte pas)"));
        // Range 100..8000 in unit steps, so each press changes the bound by one log. Large moves
        // go through the slider, where fraction 0.5 gives 100 + 0.5 × 7900 = 4050.
        k.add(i("Adoption", "Maximum logs", () -> AdoptParams.adoptMaxLogs, v -> AdoptParams.adoptMaxLogs = v, 100, 8000,
                "borne un faux positif : une charpente entiere n'est jamais avalee"));
        k.add(b("Adoption", "Ground contact required", () -> AdoptParams.adoptNeedGround, v -> AdoptParams.adoptNeedGround = v,
                "rejette les structures suspendues"));
        k.add(i("Adoption", "Chunks per tick", () -> AdoptParams.adoptChunksPerTick, v -> AdoptParams.adoptChunksPerTick = v, 1, 8,
                "debit du convertisseur (chaque chunk = ~2500 lectures + un flood par arbre)"));

        // --- Abattage : hache, chute, drops ---
        k.add(f("Felling", "Base hits", () -> CutParams.chopsBase, v -> CutParams.chopsBase = v, 1f, 1f, 20f,
                "minimum de coups, meme pour une brindille"));
        k.add(f("Felling", "Hits per root", () -> CutParams.chopsPerSqrt, v -> CutParams.chopsPerSqrt = v, 0.1f, 0f, 6f,
                "coups ajoutes par racine carree des buches portees (4x plus gros = 2x plus de coups)"));
        // Unit steps on 1..200. The floor of 1 keeps at least one hit as far as this knob is
        // concerned.
        k.add(i("Felling", "Maximum hits", () -> CutParams.chopsMax, v -> CutParams.chopsMax = v, 1, 200,
                "plafond dur : abattre reste un effort, pas une corvee"));
        // 0 is both the lowest stop and the no-limit value.
        k.add(i("Felling", "Giant threshold (logs)", () -> CutParams.giantLimit, v -> CutParams.giantLimit = v, 0, 6000,
                "au-dela, le tronc est INCOUPABLE a la hache (0 = pas de limite)"));
        // Floor of one tick, ceiling of forty, in unit steps.
        k.add(i("Felling", "Pace (ticks)", () -> CutParams.chopCooldown, v -> CutParams.chopCooldown = v, 1, 40,
                "delai mini entre deux coups de hache (c'est aussi le rythme du maintien du clic)"));
        k.add(f("Felling", "Notch depth", () -> CutParams.notchDepth, v -> CutParams.notchDepth = v, 0.05f, 0.1f, 1f,
                "fraction de la largeur du tronc mordue au dernier coup"));
        k.add(i("Felling", "Axe wear", () -> CutParams.axeDamage, v -> CutParams.axeDamage = v, 0, 5,
                "durabilite consommee par coup"));
        // Range 5..120 ticks. A slider fraction of 0.5 truncates 5 + 57.5 = 62.5 to 62.
        k.add(i("Felling", "Topple duration (ticks)", () -> CutParams.fallTicks, v -> CutParams.fallTicks = v, 5, 120,
                "duree de chute d'un arbre de 8 blocs ; les autres suivent en racine de leur hauteur"));
        k.add(f("Felling", "Ground slope max", () -> CutParams.fallSlopeMax, v -> CutParams.fallSlopeMax = v, 0.05f, 0f, 1.5f,
                "pente maxi d'un tronc couche (0.5 = une marche pour deux blocs) ; au-dela, le relief est ecrase"));
        k.add(i("Felling", "Overhang before snap", () -> CutParams.fallSpanMax, v -> CutParams.fallSpanMax = v, 0, 24,
                "blocs sans appui avant que le tronc ne ROMPE ; le reste repart du sol trouve en dessous"));
        // Range 0..2000 ticks. A slider fraction of 0.1 seeks 200.
        k.add(i("Felling", "Canopy wilt", () -> CutParams.crownWither, v -> CutParams.crownWither = v, 0, 2000,
                "ticks avant que le feuillage de l'arbre au sol ne COMMENCE a tomber (0 = jamais)"));
        k.add(i("Felling", "Wilt duration", () -> CutParams.crownWitherSpread, v -> CutParams.crownWitherSpread = v, 1, 400,
                "ticks sur lesquels les feuilles tombent, des extremites vers le tronc"));
        // Reaches 48000 ticks with unit steps, so the slider is the practical way across: fraction
        // 0.25 seeks 12000.
        k.add(i("Felling", "Stump regrowth (ticks)", () -> CutParams.regrowTicks, v -> CutParams.regrowTicks = v, 0, 48000,
                "delai avant qu'une souche laissee en terre ne redevienne un arbre (0 = jamais)"));
        k.add(f("Felling", "Branch hits per size", () -> CutParams.branchHitScale, v -> CutParams.branchHitScale = v, 0.05f, 0f, 1f,
                "coups a la main = 1 + taille x ce facteur (borne au max)"));
        k.add(i("Felling", "Branch maximum hits", () -> CutParams.branchHitMax, v -> CutParams.branchHitMax = v, 1, 10,
                "plafond de coups pour arracher une branche a la main"));
        k.add(i("Felling", "Branch pace (ticks)", () -> CutParams.branchCooldown, v -> CutParams.branchCooldown = v, 1, 20,
                "delai entre deux coups a la main sur une branche"));
        k.add(f("Felling", "Branch logs per size", () -> CutParams.branchYieldLog, v -> CutParams.branchYieldLog = v, 0.05f, 0f, 1f,
                "buches rendues par une branche EPAISSE"));
        k.add(f("Felling", "Branch sticks per size", () -> CutParams.branchYieldStick, v -> CutParams.branchYieldStick = v, 0.05f, 0f, 1.5f,
                "batons rendus par une branche FINE"));
        k.add(i("Felling", "Branch maximum yield", () -> CutParams.branchYieldMax, v -> CutParams.branchYieldMax = v, 1, 10,
                "plafond de buches OU batons par branche"));
        k.add(i("Felling", "Branch thick threshold", () -> CutParams.branchThickSize, v -> CutParams.branchThickSize = v, 1, 20,
                "taille (buches) au-dela de laquelle une branche donne des buches plutot que des batons"));

        // --- Texture ---
        k.add(action("Texture", ">>> APPLY", "+ ou -", () -> Minecraft.getInstance().reloadResourcePacks(),
                "REGENERE les textures avec les valeurs ci-dessous et recharge les ressources (quelques secondes). Rien ne bouge avant CA"));
        // Switched with + / - like any boolean. Each nudge runs WoodTreeCache.refresh() in
        // nudgeAt(), and also rebuilds the foliage when fluffy rendering is on.
        k.add(b("Texture", "Painted texture", () -> TextureParams.painted, v -> TextureParams.painted = v,
                "utiliser la texture transformee. Non = texture d'origine du pack (la comparaison de reference). Agit immediatement"));
        // Upscale 1..4 in unit steps. Slider fraction 0.5 seeks 1 + 1.5 = 2.5, stored as 2.
        k.add(i("Texture", "Upscale", () -> TextureParams.upscale, v -> TextureParams.upscale = v, 1, 4,
                "resolution de la carte (16 x ceci). En feuilles dessinees c'est LUI qui decide de la finesse des contours : x4 recommande"));
        // Reglages du filtre : masques quand les feuilles sont dessinees.
        k.add(f("Texture", "Blur", () -> TextureParams.blur, v -> TextureParams.blur = v, 0.2f, 0.0f, 4.0f,
                "moyenne chaque pixel avec ses voisins OPAQUES (jamais les trous). C'est LUI qui efface le bruit interne")
                .onlyWhen(() -> !TextureParams.drawn));
        // Hidden whenever TextureParams.drawn is true, like the other filter knobs in this tab.
        // knobs() re-evaluates this on every call, so toggling Drawn leaves changes the listing at
        // once.
        k.add(f("Texture", "Flattening", () -> TextureParams.flatten, v -> TextureParams.flatten = v, 0.05f, 0.0f, 1.0f,
                "tire les couleurs vers la moyenne de la texture : l'aplat peint. Le flou lisse localement, celui-ci tire globalement")
                .onlyWhen(() -> !TextureParams.drawn));
        // The only range in this tab whose floor is above zero, 0.5..2. Its slider midpoint seeks
        // 1.25.
        k.add(f("Texture", "Brightness", () -> TextureParams.brightness, v -> TextureParams.brightness = v, 0.05f, 0.5f, 2.0f,
                "clarte de la texture. Le SEUL endroit ou l'on peut vraiment eclaircir le feuillage (le rendu ne sait qu'attenuer)")
                .onlyWhen(() -> !TextureParams.drawn));
        // Spans -1..1, so slider midpoint 0.5 seeks 0.
        k.add(f("Texture", "Silhouette", () -> TextureParams.silhouette, v -> TextureParams.silhouette = v, 0.05f, -1.0f, 1.0f,
                "negatif = ronge les bords (feuillage plus aere), positif = comble les trous (masse plus pleine)")
                .onlyWhen(() -> !TextureParams.drawn));

        // --- Feuilles dessinees ---
        k.add(action("Leaf", ">>> APPLY", "+ ou -", () -> Minecraft.getInstance().reloadResourcePacks(),
                "REGENERE les textures avec les valeurs ci-dessous et recharge les ressources (quelques secondes)"));
        // Always listed. It drives the visibility of the four filter knobs in the Texture tab and
        // of the nine drawn-leaf knobs below. Switching it on removes four entries and adds nine,
        // so knobs() grows by five and every later index shifts.
        k.add(b("Leaf", "Drawn leaves", () -> TextureParams.drawn, v -> TextureParams.drawn = v,
                "redessiner les feuilles au lieu de filtrer la texture. Non = ancienne chaine (flou/aplatissement)"));
        k.add(i("Leaf", "Depth steps", () -> TextureParams.leafLevels, v -> TextureParams.leafLevels = v, 1, 8,
                "niveaux de clarte DISCRETS. Peu d'etages = relief lisible ; beaucoup = fondu ou le relief se dissout")
                .onlyWhen(() -> TextureParams.drawn));
        // Steps of 0.02 over 0.3..1 give 36 stops.
        k.add(f("Leaf", "Top brightness", () -> TextureParams.leafBrightness, v -> TextureParams.leafBrightness = v, 0.02f, 0.3f, 1.0f,
                "clarte de l'etage le plus haut. A garder pres de 1 : le rendu ne sait qu'attenuer, toute la marge se prend ici")
                .onlyWhen(() -> TextureParams.drawn));
        k.add(f("Leaf", "Value identity", () -> TextureParams.leafValueIdentity, v -> TextureParams.leafValueIdentity = v, 0.05f, 0.0f, 1.0f,
                "de combien chaque espece garde SA clarte. 0 = toutes au meme niveau (un sapin sombre sort clair), 1 = clarte de la source")
                .onlyWhen(() -> TextureParams.drawn));
        k.add(f("Leaf", "Depth", () -> TextureParams.leafDepth, v -> TextureParams.leafDepth = v, 0.05f, 0.0f, 1.5f,
                "de combien l'etage du fond descend sous celui du dessus. Module par le contraste MESURE de l'espece")
                .onlyWhen(() -> TextureParams.drawn));
        // Range 0.2..4 by 0.1 gives 39 stops.
        k.add(f("Leaf", "Leaf size", () -> TextureParams.leafScale, v -> TextureParams.leafScale = v, 0.1f, 0.2f, 4f,
                "multiple de l'aire mesuree sur la texture (1 = la taille de l'espece)")
                .onlyWhen(() -> TextureParams.drawn));
        k.add(f("Leaf", "Density", () -> TextureParams.leafDensity, v -> TextureParams.leafDensity = v, 0.1f, 0.2f, 3f,
                "multiplie le nombre de feuilles deduit de la couverture mesuree")
                .onlyWhen(() -> TextureParams.drawn));
        k.add(f("Leaf", "Spread", () -> TextureParams.leafSpread, v -> TextureParams.leafSpread = v, 0.05f, 0.2f, 1.0f,
                "etalement de la touffe sur sa carte. Bas = touffe serree au centre, haut = carte remplie")
                .onlyWhen(() -> TextureParams.drawn));
        k.add(f("Leaf", "Disorder", () -> TextureParams.leafDisorder, v -> TextureParams.leafDisorder = v, 0.05f, 0.0f, 1.0f,
                "0 = la direction mesuree de l'espece est respectee (aiguilles alignees), 1 = feuilles dans tous les sens")
                .onlyWhen(() -> TextureParams.drawn));
        // A boolean hidden together with the other drawn-leaf knobs while drawn is false.
        k.add(b("Leaf", "Silhouette from source", () -> TextureParams.leafSilhouette, v -> TextureParams.leafSilhouette = v,
                "poser les feuilles dans l'ALPHA de la texture (ses trous, ses echancrures) plutot que dans un disque generique")
                .onlyWhen(() -> TextureParams.drawn));

        // --- Scan : ce que la detection a compris ---
        k.add(b("Scan", "Skeleton display", () -> WoodSkeletonRenderer.ENABLED, v -> WoodSkeletonRenderer.ENABLED = v,
                "les os par-dessus les arbres (ce que la detection a compris) ; le detail s'affine ci-dessous"));
        // Step 0.2 from 0.2 to 8 gives 40 stops. The floor keeps the budget above zero.
        k.add(f("Scan", "Block drain budget (ms/tick)", () -> WoodDebugParams.blockBudgetMs, v -> WoodDebugParams.blockBudgetMs = v, 0.2f, 0.2f, 8f,
                "ce que le traitement des blocs changes a le droit de prendre par tick client. Le bake en ecrit des milliers d'un coup : sans budget la rafale tombe dans UNE image. Baisser si des a-coups subsistent sur une machine modeste."));
        k.add(b("Scan", "Perf logs (5 s)", () -> WoodDebugParams.perfLogs, v -> WoodDebugParams.perfLogs = v,
                "resume [PERF client/serveur] toutes les 5 s dans le journal + chrono par feuille. Off = journal propre (defaut)"));
        k.add(b("Scan", "Background scan", () -> WoodDebugParams.scanAsync, v -> WoodDebugParams.scanAsync = v,
                "derive la peau des arbres sur un thread de FOND : le thread de rendu ne paie plus le flood. Off = ancien chemin budgete (comparaison A/B)"));
        k.add(f("Scan", "Scan budget (ms/tick)", () -> WoodDebugParams.scanBudgetMs, v -> WoodDebugParams.scanBudgetMs = v, 0.1f, 0.2f, 12f,
                "temps de thread de RENDU accorde par tick a la peau : APPLICATION des scans de fond (et drain complet si scan arriere-plan OFF). Baisser = moins d'a-coups, peau plus tardive"));
        k.add(b("Scan", "Skeleton", () -> WoodDebugParams.showSkeleton, v -> WoodDebugParams.showSkeleton = v,
                "os tronc/branches/pointes + segments procéduraux (racines, moignons, croissance)"));
        k.add(b("Scan", "Shell (silhouette)", () -> WoodDebugParams.showBubble, v -> WoodDebugParams.showBubble = v,
                "silhouette mesuree du houppier en fil de fer + son axe ; c'est elle qui BORNE la croissance"));
        k.add(b("Scan", "Organ anchors", () -> WoodDebugParams.showOrgans, v -> WoodDebugParams.showOrgans = v,
                "ce qui PORTE le feuillage : une croix par organe (ambre=tronc, bleu=branche, magenta=pointe) + fleche d'azimut"));
        k.add(b("Scan", "Leaves per organ", () -> WoodDebugParams.showTufts, v -> WoodDebugParams.showTufts = v,
                "chaque feuille dans la couleur de SON organe : la canopee est une somme de touffes locales, pas un volume"));
        // Shares its name with the Snap range knob in the Roots tab, but this one lives in the
        // Scan tab and is a boolean.
        k.add(b("Scan", "Snap range", () -> WoodDebugParams.showReach, v -> WoodDebugParams.showReach = v,
                "distance moyenne feuille<->buche de CET arbre (la maille du feuillage), sur une ancre"));
        k.add(b("Scan", "Vertical bias (droop)", () -> WoodDebugParams.showDroop, v -> WoodDebugParams.showDroop = v,
                "de combien le feuillage pend sous son organe : l'angle naturel des branches (sapin tombant / chene a plat)"));
        k.add(b("Scan", "Branching diagram", () -> WoodDebugParams.showBranchSchema, v -> WoodDebugParams.showBranchSchema = v,
                "une fleche par VRAIE branche mesuree (azimut, elevation, longueur) : la seule autorite de la croissance ajoutee"));
        k.add(b("Scan", "Procedural leaves", () -> WoodDebugParams.showProcLeaves, v -> WoodDebugParams.showProcLeaves = v,
                "points jaunes du feuillage custom AVANT bake (vide sur un arbre deja bake)"));
        // The floor of 1 keeps the stride from reaching 0.
        k.add(i("Scan", "Dot density", () -> WoodDebugParams.leafStride, v -> WoodDebugParams.leafStride = v, 1, 12,
                "1 point de feuille sur N (1 = toutes) : monter si l'ecran est noye"));
        // Steps by 8 between 8 and 96. From 96, a + press computes 104, which is clamped back to
        // 96.
        k.add(i("Scan", "Display range", () -> WoodDebugParams.debugRange, v -> WoodDebugParams.debugRange = v, 8, 96, 8,
                "rayon (blocs) des arbres affiches par le debug"));

        // List.copyOf returns an unmodifiable list, so KNOBS cannot change after class
        // initialisation. Visibility is decided later, per call, by knobs().
        return List.copyOf(k);
    }

    /**
     * Returns a fresh mutable list of the knobs whose active condition holds right now, in build
     * order. The condition is re-evaluated on every call. Two calls separated by a change to
     * TextureParams.drawn can therefore differ in length and in which knob sits at a given index.
     */
    public static List<Knob> knobs() {
        List<Knob> out = new ArrayList<>(KNOBS.size());
        for (Knob k : KNOBS) {
            if (!k.active().getAsBoolean()) continue;
            out.add(k);
        }
        return out;
    }

    /**
     * Collects tab names from the currently visible knobs. LinkedHashSet drops repeats while
     * keeping first-seen order: Shape, Roots, Burls, Variation, Branching, Foliage, Adoption,
     * Felling, Texture, Leaf, Scan. A tab whose knobs were all hidden would drop out.
     */
    public static List<String> tabs() {
        Set<String> t = new LinkedHashSet<>();
        for (Knob k : knobs()) t.add(k.tab());
        return new ArrayList<>(t);
    }

    /**
     * index counts into the list knobs() returns at the moment of this call, not into KNOBS, so
     * the caller must take it from that same filtered list. dir is passed through untouched:
     * numeric knobs multiply it by their step, toggles read only its sign, and actions ignore it.
     * Nothing is saved here; applyOption() is the path that calls WoodTunerConfig.save().
     */
    public static void nudgeAt(int index, int dir) {
        // Le feuillage est reconstruit si le rendu fluffy etait actif avant le reglage ou l'est apres.
        boolean fluffyBefore = GrowthParams.leafFluffy;
        // The flag is read before this line, so a nudge that changes fluffy rendering is still
        // compared against its old value.
        knobs().get(index).nudge().accept(dir);
        // Runs after every nudge, whatever knob changed, including the texture apply actions.
        WoodTreeCache.refresh();
        // For example, switching Fluffy rendering from oui to non leaves the flag false, yet the
        // earlier true forces one rebuild. Nudging a Roots knob while fluffy stays off skips the
        // rebuild entirely.
        if (fluffyBefore || GrowthParams.leafFluffy) rebuildFoliage();
    }

    /** Purge les modeles et quads de feuilles en cache, puis force la reconstruction de toutes les sections. */
    public static void rebuildFoliage() {
        // Both caches are cleared unconditionally. Only the steps inside the null check below
        // depend on a level renderer being present.
        WoodMaskedLeafModel.invalidate();
        WoodLeafQuads.invalidate();
        Minecraft mc = Minecraft.getInstance();
        // When levelRenderer is null, only the two caches are cleared and no section rebuild is
        // requested.
        if (mc.levelRenderer != null) {
            // The colour generation is advanced before allChanged(), so it already holds its new
            // value when the sections are marked for rebuild.
            WoodColorVariation.bumpGeneration();
            mc.levelRenderer.allChanged();
        }
    }

    /** Relit le cache des arbres, reconstruit le feuillage et enregistre les reglages. */
    public static void applyOption() {
        // The same refresh as a nudge, but the foliage rebuild here is unconditional and is
        // followed by a save of the settings.
        WoodTreeCache.refresh();
        rebuildFoliage();
        WoodTunerConfig.save();
    }

    // Chaque reglage numerique devient glissable a la souris : on connait son min/max, donc la position
    // de la barre en decoule.
    private static Knob f(String tab, String name, Supplier<Float> get, Consumer<Float> set, float step, float lo, float hi, String help) {
        // The display uses String.format with the default locale, so a locale with a decimal comma
        // shows 0,35. A nudge adds dir × step and clamps the sum. The slider maps a value v to (v
        // - lo) / (hi - lo), and a fraction t back to lo + t × (hi - lo), clamped. The hi <= lo
        // guard returns 0 instead of dividing by zero. For Thickness falloff (0.05..2), the value
        // 1.025 gives position 0.5, and seeking 1.2 computes 2.39, which is clamped to 2.
        return new Knob(tab, name,
                () -> String.format("%.2f", get.get()),
                d -> set.accept(clamp(get.get() + d * step, lo, hi)), help,
                () -> hi <= lo ? 0f : (get.get() - lo) / (hi - lo),
                t -> set.accept(clamp(lo + t * (hi - lo), lo, hi)));
    }

    /**
     * Int knob with unit step. The arithmetic goes through the float clamp and is cast back, and
     * the cast truncates toward zero: seeking 0.5 on Branching levels (1..8) gives 4.5, stored as
     * 4. The (float) cast in position prevents integer division, which would give 0 for every
     * value below hi.
     */
    private static Knob i(String tab, String name, IntSupplier get, IntConsumer set, int lo, int hi, String help) {
        return new Knob(tab, name,
                () -> String.valueOf(get.getAsInt()),
                d -> set.accept((int) clamp(get.getAsInt() + d, lo, hi)), help,
                () -> hi <= lo ? 0f : (get.getAsInt() - lo) / (float) (hi - lo),
                t -> set.accept((int) clamp(lo + t * (hi - lo), lo, hi)));
    }

    /**
     * Same as the unit-step factory, except a nudge moves dir × step. The slider still reaches any
     * integer in lo..hi, not only multiples of step. For Defer bake beyond (0..1024, step 32), 64
     * plus one press gives 96, while fraction 0.3 seeks 307.2, stored as 307.
     */
    private static Knob i(String tab, String name, IntSupplier get, IntConsumer set, int lo, int hi, int step, String help) {
        return new Knob(tab, name,
                () -> String.valueOf(get.getAsInt()),
                d -> set.accept((int) clamp(get.getAsInt() + d * step, lo, hi)), help,
                () -> hi <= lo ? 0f : (get.getAsInt() - lo) / (float) (hi - lo),
                t -> set.accept((int) clamp(lo + t * (hi - lo), lo, hi)));
    }

    /** Bouton qui execute une action. */
    private static Knob action(String tab, String name, String label, Runnable run, String help) {
        // Wraps the fixed label in a supplier and defers to the dynamic-label variant. The apply
        // actions pass "+ ou -" here as their shown value.
        return action(tab, name, () -> label, run, help);
    }

    /** Variante a etiquette dynamique : affiche un etat qui change. */
    private static Knob action(String tab, String name, Supplier<String> label, Runnable run, String help) {
        // Any nudge, + or -, runs the action once because the direction is ignored. No slider is
        // attached, so the control counts as a toggle.
        return new Knob(tab, name, label, d -> run.run(), help);
    }

    private static Knob b(String tab, String name, BooleanSupplier get, Consumer<Boolean> set, String help) {
        // Shows oui or non. The nudge sets the value from the sign of dir (positive gives true,
        // zero or negative gives false) instead of inverting it, so pressing + on an enabled
        // toggle leaves it enabled.
        return new Knob(tab, name, () -> get.getAsBoolean() ? "oui" : "non", d -> set.accept(d > 0), help);
    }

    /**
     * Returns lo below the range and hi above it. A NaN input fails both comparisons and is
     * returned unchanged.
     */
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    /**
     * No instances are created; the class is used only through its static members.
     */
    private WoodTuner() {}
}
