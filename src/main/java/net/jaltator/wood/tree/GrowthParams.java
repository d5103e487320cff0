package net.jaltator.wood.tree;

/**
 * Tunable knobs for growth (trunk extension, scaffold limbs, ramure) and for the look of the
 * foliage. Field names are keys of tuner.json and of species models; WoodLeafLook reads its
 * nineteen by name.
 */
public final class GrowthParams {

    private GrowthParams() {}

    /** Master render switch; off is the vanilla look. */
    public static boolean renderEnabled = true;

    // --- Growth ---
    public static boolean growthEnabled = true;
    /** Share of trees that grow (0.35 = one in three). */
    public static float growChance = 0.35f;
    /** At generation, of two trees closer than this (blocks), one is dropped; 0 = off. */
    public static int thinDistance = 0;
    /** Height added, as a share of the trunk height (0.4 = +40 %). */
    public static float heightPctMin = 0.2f;
    public static float heightPctMax = 0.5f;
    /** Narrowing of the trunk extension. */
    public static float heightTaper = 0.6f;
    /** Share of the growth budget spent on trunk height. */
    public static float trunkGrowthShare = 0.5f;
    /** Winding of the limbs (rad scale). */
    public static float branchGnarl = 0.4f;
    /** Narrowing toward the limb tips. */
    public static float branchTaper = 0.6f;

    /** Scaffold limbs from the trunk and from the real branch tips, bounded by the silhouette. */
    public static boolean scaffoldEnabled = true;
    /** Limbs starting from the trunk. */
    public static int scaffoldCountMin = 3;
    public static int scaffoldCountMax = 6;
    /** Length of one limb segment (blocks). */
    public static float scaffoldSegLenMin = 0.8f;
    public static float scaffoldSegLenMax = 1.4f;
    /** Segments per limb. */
    public static int scaffoldSegsMin = 3;
    public static int scaffoldSegsMax = 6;
    /** Sub-limbs per limb. */
    public static int scaffoldChildMin = 1;
    public static int scaffoldChildMax = 3;
    /** Generations of sub-limbs; 3 and up is an old oak. */
    public static int scaffoldGenMin = 1;
    public static int scaffoldGenMax = 2;
    /** Length multiplier per generation. */
    public static float scaffoldCascadeMin = 0.55f;
    public static float scaffoldCascadeMax = 0.7f;
    /** Secondary shoots along the real branches. */
    public static boolean ramureEnabled = true;
    /** Shoots per branch log (0.35 = 2 on a 6-block branch). */
    public static float ramurePerBlock = 0.35f;
    /** Reach of a first-order limb, as a share of the silhouette. */
    public static float scaffoldFirstShell = 0.6f;
    /** Per-limb slack around the silhouette; 0 is a strict shell. */
    public static float scaffoldSlack = 0.2f;

    // --- Foliage look ---
    /** Tuft rendering for every leaf; off = vanilla cubes. */
    public static boolean leafFluffy = true;
    /** Move objects hung on a trunk onto the drawn bark. */
    public static boolean reattachObjects = true;
    /** Gap between a reattached object and the bark (blocks). */
    public static float attachMargin = 0.02f;
    /** Render the fruit and bloom layer of the foliages that have one. */
    public static boolean fruitEnabled = true;
    /** Share of tufts that bloom. */
    public static float bloomDensity = 0.5f;
    /** Biome tint of the leaves. */
    public static boolean leafBiomeTint = true;
    /** Bloom only on exposed tufts. */
    public static boolean bloomShellOnly = true;
    /** Fruits in one block. */
    public static int fruitCount = 3;
    /** Crossed cards per fruit. */
    public static int fruitCards = 2;
    /** Half side of a fruit card, as a share of a block. */
    public static float fruitSize = 0.15f;
    /** How far fruits hang below the centre. */
    public static float fruitDrop = 0.1f;
    /** 0 = upright cards (hanging fruit), 1 = lying flat. */
    public static float fruitTilt = 0.2f;
    public static float fruitTiltJitter = 0.3f;
    public static float fruitRotJitter = 1.0f;
    public static float fruitSizeJitter = 0.3f;
    /** 0 = in the block's centre, 1 = anywhere in it. */
    public static float fruitSpread = 0.6f;
    /** Keep our shading under a shader pack (off by default, not to double its own). */
    public static boolean shadingUnderShader = false;
    /** Darkening of a leaf by what lies between it and the light; 0 = off. */
    public static float leafBurial = 0.4f;
    /** Blocks looked through toward the light. */
    public static int leafBurialRange = 4;
    /** Top-light, bottom-dark gradient over the whole crown; 0 = uniform. */
    public static float canopyGradient = 0.5f;
    /** Light direction (degrees). */
    public static float canopyLightAzimuth = 135.0f;
    /** Light height (degrees); 90 lights from straight above. */
    public static float canopyLightElevation = 60.0f;
    /** Darkening of the crown's core. */
    public static float canopyHollow = 0.3f;
    /** Distortion of the light/shade border. */
    public static float canopyNoise = 0.3f;
    /** Size of that distortion (blocks). */
    public static float canopyNoiseScale = 6.0f;
    /** Extent of the fully lit area. */
    public static float canopySunIntensity = 0.5f;
    /** Gradient per quad corner (needs Sodium) rather than per block. */
    public static boolean canopyPerVertex = true;
    /** 0 = smooth gradient, 1 = flat bands. */
    public static float canopyBands = 0.0f;
    /** Gradient carried inside a tuft; 0 = off. */
    public static float canopyJoin = 1.0f;
    /** 1 keeps the biome colour. */
    public static float leafSaturation = 1.0f;
    /** Draw surface leaves only. */
    public static boolean leafShellOnly = false;
    /** Smooth lighting and AO on the tufts. */
    public static boolean leafFluffyAO = true;

    // --- Procedural foliage ---
    /** Generate our foliage (extra leaf blocks). */
    public static boolean foliageEnabled = true;
    /** Share of leaves placed on added organs (1 = full tuft). */
    public static float foliageDensity = 0.85f;
    /** Orientation jitter of the tufts (rad); 0 clones strictly. */
    public static float foliageJitter = 0.3f;
    /** Half size of a tuft card (0.5 is about one block, like a vanilla leaf). */
    public static float tuftSize = 0.5f;
    public static float tuftSizeJitter = 0.3f;
    public static float tuftRotJitter = 0.5f;
    /** Tilt of the cards from upright toward flat. */
    public static float tuftTilt = 0.3f;
    public static float tuftCenterJitter = 0.3f;
    /** Crossed cards per tuft (quality presets 2, 4, 6, 8). */
    public static int tuftCards = 4;
}
