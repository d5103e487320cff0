package net.jaltator.wood.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;
import net.jaltator.wood.tree.WoodTreeTags;

/**
 * Debug and maintenance commands under {@code /tactilewood}.
 */
public final class TactileWoodCommands {

    /*
     * Colors used for each role in the debug visualization.
     */
    private static final int C_STUMP = 0xFFFFFF;      // stump — white
    private static final int C_TRUNK = 0xC8781E;      // trunk — brown
    private static final int C_BRANCH = 0x33AAFF;     // main branch — blue
    private static final int C_TIP = 0xFF33CC;        // branch tip — magenta
    private static final int C_LEAF = 0x33CC33;       // foliage — green

    /**
     * Reach in blocks for picking the looked-at log.
     */
    private static final double PICK_REACH = 6.0;

    /**
     * Sampling only thins the particles; the foliage statistics still use every leaf.
     */
    private static final int LEAF_SAMPLE = 5; // show 1 leaf in 5 (all of them would flood the view)

    private TactileWoodCommands() {
    }

    public static void register() {
        // Operator level is required for the whole tree. chunks defaults to 4 and is limited to 1
        // to 16.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(
                Commands.literal("tactilewood")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("scantest").executes(TactileWoodCommands::scantest))
                        .then(Commands.literal("bake")
                                .executes(ctx -> bake(ctx, 4))
                                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 16))
                                        .executes(ctx -> bake(ctx, IntegerArgumentType.getInteger(ctx, "chunks")))))
                        .then(Commands.literal("revert")
                                .executes(ctx -> revert(ctx, 4))
                                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 16))
                                        .executes(ctx -> revert(ctx, IntegerArgumentType.getInteger(ctx, "chunks"))))))
        );
    }

    /**
     * /tactilewood revert [chunks] — undoes the bakes made around the player.
     */
    private static int revert(CommandContext<CommandSourceStack> ctx, int radius) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("tactilewood.cmd.player_only"));
            return 0;
        }
        // The number of restored blocks is also the command result, so 0 reports that nothing was
        // restored.
        int r = WoodBaker.revertAround(source.getLevel(), player.blockPosition(), radius);
        source.sendSuccess(() -> Component.literal(
                "Tactile: Wood — revert: " + r + " block(s) restored (radius " + radius + " chunks)."), false);
        return r;
    }

    /**
     * /tactilewood bake [chunks] — queues the trees with a tagged root around the player
     * for baking.
     */
    private static int bake(CommandContext<CommandSourceStack> ctx, int radius) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("tactilewood.cmd.player_only"));
            return 0;
        }
        int n = WoodBaker.bakeAround(source.getLevel(), player.blockPosition(), radius);
        // Returns 0 both when no root is tagged and when everything nearby is already baked, since
        // baked trees are not queued again.
        if (n == 0) {
            source.sendSuccess(() -> Component.literal(
                    "Tactile: Wood — no tagged root to bake in this radius (" + radius + " chunks). "
                            + "Trees already baked do not come back; chunks explored BEFORE the mod are adopted automatically when they load (see the Adoption tab)."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Tactile: Wood — " + n + " tree(s) queued for bake (radius " + radius
                        + " chunks). Writing is budgeted across ticks."), false);
        return n;
    }

    /**
     * /tactilewood scantest — diagnostic (wood types, tagged root or not, tree box, roles, foliage
     * layout, server registry) + dust visualization. Debug aid only.
     */
    private static int scantest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("tactilewood.cmd.player_only"));
            return 0;
        }
        ServerLevel level = source.getLevel();

        // Picks within 6 blocks of the eye; false leaves fluids out of the hit test.
        HitResult hit = player.pick(PICK_REACH, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(Component.translatable("tactilewood.cmd.look_at_log"));
            return 0;
        }
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        if (!TreeBlocks.isLog(level.getBlockState(pos))) {
            source.sendFailure(Component.translatable("tactilewood.cmd.not_a_log"));
            return 0;
        }

        DetectedTree tree = TreeScanner.scan(level, pos);
        // The tag is checked on the stump found by the scan, not on the block that was looked at.
        boolean tagged = WoodTreeTags.stumpTagged(level, tree.stump);

        source.sendSuccess(() -> Component.literal("=== scantest @ " + pos.toShortString() + " ==="), false);
        source.sendSuccess(() -> Component.literal("Tagged root (tree): " + (tagged ? "YES" : "NO")), false);

        source.sendSuccess(() -> Component.literal("Wood: " + typeList(tree)), false);
        source.sendSuccess(() -> Component.literal("Logs: " + tree.logs.size()
                + "  |  Souche : " + tree.stump.size() + " bloc(s)"
                + "  |  Trunk: " + tree.trunkHeight + " haut"
                + "  |  Branches : " + tree.branchCount
                + "  |  Feuilles : " + tree.leaves.size()), false);
        source.sendSuccess(() -> Component.literal("Box: " + tree.min.toShortString() + " → " + tree.max.toShortString()), false);

        if (tree.mergeSuspected) {
            source.sendSuccess(() -> Component.literal("⚠ Fusion : " + tree.otherStumps
                    + " other stump(s) in the cluster — the flood joined SEVERAL trees (isolation failed)."), false);
        }

        /*
         * Server registry: which tree owns this log? How many registered logs / leaves of that
         * owner lie in the scan's box (plus a margin), compared with the scan totals.
         */
        WoodTreeLogs.Lookup reg = WoodTreeLogs.lookup(level);
        long owner = reg.ownerOf(pos);
        int regLogs = 0, regLeaves = 0;
        // Owner 0 means the log is not in the registry; both registry passes are skipped then, and
        // the counts stay 0. The null checks on the box guard the margin arithmetic below.
        if (owner != 0L && tree.min != null && tree.max != null) {
            // The registry search box is the scan box widened by 12 blocks on every side, e.g. min
            // x 100 and max x 104 search from 88 to 116, so owned logs the flood missed are still
            // counted.
            int mrg = 12;
            int aX = tree.min.getX() - mrg, aY = tree.min.getY() - mrg, aZ = tree.min.getZ() - mrg;
            int bX = tree.max.getX() + mrg, bY = tree.max.getY() + mrg, bZ = tree.max.getZ() + mrg;
            // Entries are packed block positions; only those whose owner matches this tree's owner
            // are counted.
            for (long k : WoodTreeLogs.registeredIn(level, aX, aY, aZ, bX, bY, bZ)) {
                if (reg.ownerOf(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k)) == owner) regLogs++;
            }
            regLeaves = WoodTreeLeaves.ownedBy(level, owner, aX, aY, aZ, bX, bY, bZ).size();
        }
        // Effectively-final copies, because the lambda below cannot capture the counters that were
        // reassigned above.
        final long fOwner = owner;
        final int fRegLogs = regLogs, fRegLeaves = regLeaves;
        source.sendSuccess(() -> Component.literal("Server registry: owner=" + fOwner
                + (fOwner == 0L ? " → NOT REGISTERED (free flood → merge possible)" : " (registered)")
                + "  |  registered logs=" + fRegLogs + " vs scan=" + tree.logs.size()
                + "  |  feuilles enreg.=" + fRegLeaves + " vs scan=" + tree.leaves.size()), false);

        /*
         * Diagnosis of disconnected registered fragments ("islands"): registered logs
         * OWNED by this tree that the flood did not reach BUT that touch a reached log,
         * diagonals included (→ flood failure, owner anomaly) vs isolated (→ geometric hole).
         * Registered positions that are no longer logs are counted as absent.
         */
        if (owner != 0L && tree.min != null && tree.max != null) {
            // Same widened box as the registry count, so present plus absent here equals the
            // registered-log total above.
            int mrg = 12;
            int aX = tree.min.getX() - mrg, aY = tree.min.getY() - mrg, aZ = tree.min.getZ() - mrg;
            int bX = tree.max.getX() + mrg, bY = tree.max.getY() + mrg, bZ = tree.max.getZ() + mrg;
            Set<Long> reached = new HashSet<>();
            for (BlockPos p : tree.logs) reached.add(p.asLong());
            int present = 0, absent = 0, islandGap = 0, islandAdj = 0;
            for (long k : WoodTreeLogs.registeredIn(level, aX, aY, aZ, bX, bY, bZ)) {
                int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                if (reg.ownerOf(x, y, z) != owner) continue;
                // A registered position that no longer holds a log counts as absent and is never
                // classified as an island.
                if (!TreeBlocks.isLog(level.getBlockState(BlockPos.of(k)))) { absent++; continue; }
                present++;
                // Logs the flood reached are not islands; only unreached, still-present owned logs
                // go on to the adjacency test.
                if (reached.contains(k)) continue;
                boolean adj = false;
                // Tests all 26 neighbours, diagonals included. The centre cell is this block,
                // already known unreached, so it never sets adj. The inner break ends only the dz
                // loop; the !adj conditions end the outer two.
                for (int dx = -1; dx <= 1 && !adj; dx++)
                    for (int dy = -1; dy <= 1 && !adj; dy++)
                        for (int dz = -1; dz <= 1; dz++)
                            if (reached.contains(BlockPos.asLong(x + dx, y + dy, z + dz))) { adj = true; break; }
                if (adj) islandAdj++; else islandGap++;
            }
            // Effectively-final copies for the lambda, as above.
            final int fPresent = present, fAbsent = absent, fGap = islandGap, fAdj = islandAdj;
            source.sendSuccess(() -> Component.literal("Island diagnostic: registered(owner) present=" + fPresent
                    + " absentes=" + fAbsent
                    + "  |  island separated=" + fGap + " (→ geometry hole)"
                    + "  adjacente=" + fAdj + " (→ anomalie owner/flood)"), false);
        }

        // Foliage layout per role of the nearest log, plus canopy shape.
        for (String line : foliageStats(tree)) {
            source.sendSuccess(() -> Component.literal(line), false);
        }

        visualize(level, tree);
        return 1;
    }

    /**
     * Layout of the foliage {@code tree} relative to the nearest log.
     * <p>For each leaf, the nearest log (by 3D distance, ignoring {@code erased}) gives the
     * ROLE served — so clustered by role = a branch holds its foliage; spread = offset leaves;
     * both mixed = fully wraps the trunk and branches. Plus horizontal/Y distance (clustered
     * vs scattered) and canopy radius-to-height ratio (flat/wide vs tall/narrow). The stump
     * axis is used for the radius (a branch pushing far out does not inflate it).
     */
    private static List<String> foliageStats(DetectedTree tree) {
        List<String> out = new ArrayList<>();
        // Also keeps the percentage division below from running with zero leaves.
        if (tree.leaves.isEmpty() || tree.logs.isEmpty()) {
            out.add("(no leaves or no logs to analyse)");
            return out;
        }

        EnumMap<DetectedTree.Role, int[]> counts = new EnumMap<>(DetectedTree.Role.class);
        EnumMap<DetectedTree.Role, double[]> sums = new EnumMap<>(DetectedTree.Role.class); // [hDist, dY, 3dDist]
        // -Double.MAX_VALUE is the lowest start value; Double.MIN_VALUE would be the smallest
        // positive double.
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        // Candidates limited to the tree's logs (genuinely this tree, not a neighbor) and to
        // unerased ones (the foliage must not point at a log that no longer exists).
        // Pivot of horizontal distances = stump axis (not a leaf-based barycenter: a branch
        // pushing far out would pull the center toward it).
        double ax = 0, az = 0;
        // Average of stump block centres, e.g. stump blocks at x 10 and 11 give ax = (10.5 + 11.5)
        // / 2 = 11.0.
        for (BlockPos p : tree.stump) { ax += p.getX() + 0.5; az += p.getZ() + 0.5; }
        ax /= tree.stump.size();
        az /= tree.stump.size();
        double maxHRadius = 0;

        for (BlockPos leaf : tree.leaves) {
            // All distances are measured between block centres.
            double lx = leaf.getX() + 0.5, ly = leaf.getY() + 0.5, lz = leaf.getZ() + 0.5;
            minY = Math.min(minY, ly);
            maxY = Math.max(maxY, ly);
            // Horizontal radius is measured from the stump axis, not from the nearest log.
            double rdx = lx - ax, rdz = lz - az;
            maxHRadius = Math.max(maxHRadius, Math.sqrt(rdx * rdx + rdz * rdz));

            BlockPos nearest = null;
            double bestD2 = Double.MAX_VALUE;
            for (BlockPos log : tree.logs) {
                // Erased logs may still be in tree.logs, so they are skipped as candidates here.
                if (tree.erased.contains(log)) {
                    continue;
                }
                double dx = lx - (log.getX() + 0.5);
                double dy = ly - (log.getY() + 0.5);
                double dz = lz - (log.getZ() + 0.5);
                double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < bestD2) {
                    bestD2 = d2;
                    nearest = log;
                }
            }
            // With every log erased there is no nearest log. The leaf still widens the canopy
            // height and radius but adds to no role, so role percentages may then total under
            // 100%.
            if (nearest == null) {
                continue;
            }
            // A log with no role entry is counted as trunk.
            DetectedTree.Role role = tree.roles.getOrDefault(nearest, DetectedTree.Role.TRUNK);
            double dx = lx - (nearest.getX() + 0.5);
            double dy = ly - (nearest.getY() + 0.5);
            double dz = lz - (nearest.getZ() + 0.5);
            double horiz = Math.sqrt(dx * dx + dz * dz);
            double total = Math.sqrt(bestD2);

            // A one-element array serves as a mutable counter inside the map.
            counts.computeIfAbsent(role, r -> new int[1])[0]++;
            double[] s = sums.computeIfAbsent(role, r -> new double[3]);
            s[0] += horiz;
            s[1] += dy;
            s[2] += total;
        }

        // Percentages are taken over all leaves, including those skipped for lack of a nearest
        // log.
        int total = tree.leaves.size();
        out.add("--- Foliage layout (relative to the nearest log) ---");
        // Walking Role.values() prints roles in declaration order and omits roles with no leaves.
        for (DetectedTree.Role role : DetectedTree.Role.values()) {
            int[] c = counts.get(role);
            if (c == null) {
                continue;
            }
            double[] s = sums.get(role);
            out.add(String.format("  %-11s : %d leaf/leaves (%.0f%%)  |  avg horiz. dist. %.2f  |  avg Y offset %.2f  |  avg total dist. %.2f",
                    role, c[0], 100.0 * c[0] / total,
                    s[0] / c[0], s[1] / c[0], s[2] / c[0]));
        }
        // Height is the spread of leaf centres, so a single layer of leaves gives 0. The ratio is
        // then printed as 0 instead of dividing by a near-zero height.
        double height = maxY - minY;
        out.add(String.format("  Canopy: max radius %.2f  |  height %.2f  |  radius/height ratio %.2f (>1 = wide/flat, <1 = tall)",
                maxHRadius, height, height > 0.01 ? maxHRadius / height : 0));
        return out;
    }

    /**
     * Marks each log that has a role with a dust particle colored by that role, and one leaf
     * in {@link #LEAF_SAMPLE} with a green one — best-effort diagnostic.
     */
    private static void visualize(ServerLevel level, DetectedTree tree) {
        for (var e : tree.roles.entrySet()) {
            // A switch expression over the enum must cover every Role, so adding a role will not
            // compile until it gets a colour here.
            int color = switch (e.getValue()) {
                case TRUNK_BASE -> C_STUMP;
                case TRUNK -> C_TRUNK;
                case BRANCH -> C_BRANCH;
                case BRANCH_TIP -> C_TIP;
            };
            dust(level, e.getKey(), color, 1.3F);
        }
        int i = 0;
        for (BlockPos p : tree.leaves) {
            // Leaves at positions 0, 5, 10 and so on in iteration order are shown, so the first
            // leaf is always included.
            if (i++ % LEAF_SAMPLE == 0) {
                dust(level, p, C_LEAF, 0.8F);
            }
        }
    }

    private static void dust(ServerLevel level, BlockPos p, int color, float scale) {
        // One particle with zero spread and speed, placed exactly at the block centre.
        level.sendParticles(new DustParticleOptions(color, scale),
                p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0, 0, 0, 0);
    }

    private static String typeList(DetectedTree tree) {
        if (tree.woodTypes.isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        for (Identifier id : tree.woodTypes) {
            // A separator goes before every entry except the first.
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            // Only the path is shown, so the same path under two namespaces appears twice.
            sb.append(id.getPath());
        }
        return sb.toString();
    }
}
