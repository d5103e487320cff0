package net.jaltator.wood.client.species;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodTunerConfig;
import net.jaltator.wood.species.SpeciesCases;
import net.jaltator.wood.species.SpeciesVanillaImport;

/**
 * Crée et ouvre l'<em>atelier</em> : un monde super-plat en {@link GameType#SPECTATOR}, en
 * paisible. À l'entrée ({@link #prepare}) la zone est dégagée, le joueur placé, l'heure figée
 * à midi, la météo claire et l'apparition des mobs coupée.
 *
 * <p>Le monde est persistant : s'il existe déjà avec son {@code level.dat}, il est rouvert tel
 * quel ; un dossier incomplet est effacé puis recréé.
 */
public final class AtelierWorld {

    /** Nom du dossier-monde. */
    public static final String LEVEL_ID = "tactilewood-atelier-2";

    private AtelierWorld() {
    }

    private static final ResourceKey<DimensionType> DIM =
            ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("tactilewood", "atelier"));
    private static final ResourceKey<Biome> BIOME =
            ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("tactilewood", "atelier"));

    /** Vrai tant qu'une ouverture de l'atelier est demandée et que le monde n'a pas encore
        été préparé au tick client. */
    private static volatile boolean pendingOpen;
    /** Coin de l'atelier ; tous les éléments de scène s'y rapportent. */
    private static volatile BlockPos origin = new BlockPos(0, 64, 0);
    /** Rayon en blocs du carré dégagé autour de l'origine. */
    private static final int CLEAN_RADIUS = 40;

    /** Le coin de l'atelier. */
    public static BlockPos origin() {
        return origin;
    }

    /**
     * La scène sur pied, 96 blocs en +Z de l'origine. Sol à {@code origin.y}.
     */
    public static BlockPos stage() {
        // The stage sits well past the swept square (CLEAN_RADIUS = 40), so the floor grid (SPAN =
        // 32) never reaches it.
        return origin.offset(0, 0, 96);
    }

    /** Ouvre (ou crée) l'atelier ; {@link PackScreen} s'ouvre quand le monde est entré et
        préparé. */
    public static void open(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // Set before the world is opened, so tick() can see it as soon as the level is up.
        pendingOpen = true;
        try {
            if (mc.getLevelSource().levelExists(LEVEL_ID)) {
                Path dir = mc.getLevelSource().getLevelPath(LEVEL_ID);
                // A folder without level.dat is treated as broken and recreated.
                if (Files.isRegularFile(dir.resolve("level.dat"))) {
                    mc.createWorldOpenFlows().openWorld(LEVEL_ID, () -> pendingOpen = false);
                } else {
                    // Dossier sans level.dat : reste d'une création interrompue, on l'efface
                    // et on recrée frais.
                    discard(dir);
                    create(mc, parent);
                }
            } else {
                create(mc, parent);
            }
        } catch (RuntimeException e) {
            pendingOpen = false;
            TactileWood.LOGGER.warn("Tactile: Wood — could not open the workshop: {}", e.toString());
        }
    }

    /** Efface le dossier d'un monde incomplet pour le laisser se recréer (best-effort). */
    private static void discard(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes files before the directories that contain them. A file that
            // cannot be deleted is skipped silently, and its parent directory is then left in
            // place.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — reste d'atelier non efface ({}) : {}", dir, e.toString());
        }
    }

    private static void create(Minecraft mc, Screen parent) {
        LevelSettings settings = new LevelSettings(
                LEVEL_ID,
                GameType.SPECTATOR, // libre, incassable, pas de hotbar : un atelier, pas une survie
                new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                true,
                WorldDataConfiguration.DEFAULT);
        // Super-plat sans couches, sur le biome et la dimension propres à l'atelier.
        Function<HolderLookup.Provider, WorldDimensions> dims = provider -> {
            // No layers at all: the ground is empty, so anything solid in the atelier comes from
            // later placement.
            FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                            Optional.empty(),
                            provider.lookupOrThrow(Registries.BIOME).getOrThrow(BIOME),
                            List.of())
                    .withBiomeAndLayers(
                            List.of(),
                            Optional.empty(),
                            provider.lookupOrThrow(Registries.BIOME).getOrThrow(BIOME));
            // Only the overworld stem exists, so server.overworld() in prepare() is the atelier
            // level.
            return new WorldDimensions(Map.of(
                    LevelStem.OVERWORLD,
                    new LevelStem(
                            provider.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(DIM),
                            new FlatLevelSource(flat))));
        };
        mc.createWorldOpenFlows().createFreshLevel(
                LEVEL_ID,
                settings,
                new WorldOptions(0L, false, false),
                dims,
                parent);
    }

    /**
     * Appelé à chaque tick client : emprunte la config de réglage tant qu'on est dans l'atelier,
     * et prépare puis ouvre {@link PackScreen} dès que le monde demandé est entré.
     */
    public static void tick(Minecraft mc) {
        // La config est empruntée dans l'atelier et rendue dès qu'on en sort.
        if (inAtelier(mc)) { if (!WoodTunerConfig.borrowing()) WoodTunerConfig.borrow(); }
        else if (WoodTunerConfig.borrowing()) WoodTunerConfig.giveBack();
        // Waits until the level and player exist and no screen is showing, such as the loading
        // screen.
        if (pendingOpen && mc.level != null && mc.player != null && mc.screen == null) {
            // Cleared before preparing, so preparation runs once per open().
            pendingOpen = false;
            prepare(mc);
            // Opens on the client right away; the server task queued by prepare() may not have run
            // yet.
            PackScreen.open();
        }
    }

    /**
     * Indexe les cas d'espèces, dégage la zone, place les joueurs en spectateur et neutralise
     * l'environnement. Exécuté sur le thread serveur.
     */
    private static void prepare(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return;
        // Tout le préparage sur la boucle SERVEUR, dans l'ordre.
        server.execute(() -> {
            SpeciesCases.index(server.registryAccess());
            ServerLevel atelier = server.overworld();
            // Set before sweep() and place(), which both read origin.
            AtelierWorld.origin = new BlockPos(0, 64, 0);
            sweep(atelier);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.setGameMode(GameType.SPECTATOR);
                place(p);
            }
            neutralize(server);
        });
    }

    /** Vide le carré autour de l'origine ET la scène sur pied avant de poser quoi que ce soit. */
    private static void sweep(ServerLevel level) {
        // 81 × 81 columns from y 56 to 128 gives 6,561 × 73 = 478,953 positions checked.
        wipe(level, origin, CLEAN_RADIUS, -8, 64);
        BlockPos foot = SpeciesVanillaImport.trialFoot(level, stage());
        // One block below the trial foot up to its full height.
        wipe(level, foot, SpeciesVanillaImport.trialHalf(),
                -1, SpeciesVanillaImport.trialTall());
        // Called after the wipe, once the trial area is empty.
        SpeciesVanillaImport.forget(level, foot);
    }

    /** Met de l'air dans la fenêtre {@code centre ± radius} × [y+below .. y+above], en sautant
        ce qui est déjà air. */
    private static void wipe(ServerLevel level, BlockPos centre, int radius, int below, int above) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int y = centre.getY() + below; y <= centre.getY() + above; y++) {
                    m.set(centre.getX() + dx, y, centre.getZ() + dz);
                    // Flag 2 sends the change to clients without neighbour updates. Air is
                    // skipped, so setBlock runs only where there is something to clear.
                    if (!level.getBlockState(m).isAir()) level.setBlock(m, air, 2);
                }
    }

    /** Pose le spectateur près de l'origine, 3 blocs au-dessus du sol, avec une orientation fixe. */
    private static void place(ServerPlayer p) {
        p.teleportTo(origin.getX() + 9.5, origin.getY() + 3.0, origin.getZ() + 9.5);
        // Same point as teleportTo, with yaw -135 and pitch 12, so the view starts slightly
        // downward.
        p.snapTo(origin.getX() + 9.5, origin.getY() + 3.0, origin.getZ() + 9.5, -135f, 12f);
    }

    /**
     * Fige l'environnement de l'atelier : jour figé à midi, météo claire, pas de mobs. Tout en
     * exécution directe de commandes. Best-effort : un échec n'empêche pas l'atelier de s'ouvrir.
     */
    private static void neutralize(MinecraftServer server) {
        try {
            // Suppressed output keeps the commands from echoing into chat.
            CommandSourceStack src = server.createCommandSourceStack().withSuppressedOutput();
            // One shared try: if a command throws, the ones after it do not run.
            server.getCommands().performPrefixedCommand(src, "gamerule advance_time false");
            server.getCommands().performPrefixedCommand(src, "gamerule advance_weather false");
            server.getCommands().performPrefixedCommand(src, "gamerule spawn_mobs false");
            server.getCommands().performPrefixedCommand(src, "time set noon");
            server.getCommands().performPrefixedCommand(src, "weather clear");
        } catch (RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — decor d'atelier non neutralise : {}", e.toString());
        }
    }

    /** Coupe la connexion et retourne au menu titre. */
    public static void quit() {
        Minecraft mc = Minecraft.getInstance();
        // Cleared so tick() does not prepare a world after the disconnect.
        pendingOpen = false;
        mc.disconnect(new TitleScreen(), false);
    }

    /** Vrai si {@code mc} joue présentement l'atelier (serveur intégré ET monde de l'atelier). */
    public static boolean inAtelier(Minecraft mc) {
        return mc != null
                && mc.getSingleplayerServer() != null
                && LEVEL_ID.equals(mc.getSingleplayerServer().getWorldData().getLevelName());
    }
}
