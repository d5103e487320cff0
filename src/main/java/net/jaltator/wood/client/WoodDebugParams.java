package net.jaltator.wood.client;

/**
 * Paramètres de debug côté client (couches affichées, densité, rayon, budgets).
 */
public final class WoodDebugParams {

    /**
     * This class holds only public mutable static fields that are read and written directly. They
     * are not volatile, so a write on one thread is not guaranteed to be visible on another.
     */
    private WoodDebugParams() {}

    /** Aperçu du squelette. ON par défaut. */
    public static boolean showSkeleton = true;
    /** Feuilles procédurales générées depuis le squelette. ON par défaut. */
    public static boolean showProcLeaves = true;
    /** Bulles de feuilles. ON par défaut. */
    public static boolean showBubble = true;
    /** Feuilles-organes. ON par défaut. */
    public static boolean showOrgans = true;
    /** Touffes de brindilles. */
    public static boolean showTufts = false;
    /** Portée par feuille. */
    public static boolean showReach = false;
    /** Affaissement (droop) des feuilles. OFF par défaut. */
    public static boolean showDroop = false;
    /** Schéma de branches par arbre. */
    public static boolean showBranchSchema = false;
    /** Pas d'échantillonnage des feuilles de debug. */
    public static int leafStride = 3;
    /** Rayon de rendu du debug en BLOCS. */
    public static int debugRange = 48;
    /** Budget du scan en MILLISECONDES par tick. */
    public static float scanBudgetMs = 2.0F;
    /** Scans asynchrones. */
    public static boolean scanAsync = true;
    /** Logs de TIMING. */
    public static boolean perfLogs = false;
    /** Budget du bake en ms/tick. */
    public static float blockBudgetMs = 2.0F;
}
