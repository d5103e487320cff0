/*
 * Registers a client-only `/tactilewood scantestclient` command that inspects the block the player
 * is looking at and only sends chat lines, changing nothing. If the target is a leaf, `leafReport`
 * lists the leaf claims on that cell and the nearest registered log. If it is a log, `run`
 * compares four sources of truth for that tree: the client log registry, a fresh `TreeScanner`
 * flood, the `WoodTreeCache` entry, and the per-chunk `TREE_LOGS` attachments around the flood
 * bounds. It ends with counts to compare against the server-side scantest.
 */
package net.jaltator.wood.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * {@code /tactilewood scantestclient} — diagnostic côté client du log (ou de la feuille) visé.
 * Ne rien modifier, juste mesurer. Signale notamment :
 * <ul>
 *   <li>owner de la cible ≠ owner du stump re-détecté ⇒ le registre client SCINDE
 *       l'arbre en deux (frontière d'owner/de chunk).</li>
 *   <li>chunk non chargé / registre vide dans l'emprise de l'arbre.</li>
 *   <li>flood neuf plus grand que l'arbre en cache ⇒ le cache a gelé un scan partiel.</li>
 * </ul>
 */
public final class WoodClientScanTest {

    /**
     * Reach in blocks passed to `player.pick`, with partial tick 1.0 and fluids ignored.
     */
    private static final double PICK_REACH = 6.0D;
    /**
     * Margin in blocks that widens the report area. Subtracting 16 lowers the chunk index by
     * exactly one, so the chunk table always includes one extra chunk on each side. For example,
     * `minX` 5 becomes -11, which is chunk -1.
     */
    private static final int CHUNK_TABLE_MARGIN = 16;

    private WoodClientScanTest() {}

    /**
     * Adds a listener, so the command exists only for client-command registration events fired
     * after this call.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
            event.getDispatcher().register(Commands.literal("tactilewood")
                .then(Commands.literal("scantestclient")
                    .executes(WoodClientScanTest::run))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Returns 0 with no message when there is no world or player.
        if (level == null || mc.player == null) return 0;

        HitResult hit = mc.player.pick(PICK_REACH, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(Component.literal("Look at a log: no block is being targeted."));
            return 0;
        }
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();

        // Feuille visée : rapport dédié.
        if (TreeBlocks.isLeaf(level.getBlockState(pos))) {
            return leafReport(source, level, pos);
        }
        if (!TreeBlocks.isLog(level.getBlockState(pos))) {
            source.sendFailure(Component.literal("The targeted block is neither a log nor a leaf."));
            return 0;
        }

        send(source, "=== scantest CLIENT @ " + pos.toShortString() + " ===");
        send(source, "Wood: " + TreeBlocks.id(level.getBlockState(pos))
            + "  |  masked by the index: " + (WoodSectionIndex.isTreeLog(pos) ? "YES" : "NO (vanilla cube)"));

        // 1) Owner de la cible dans le registre CLIENT.
        WoodTreeLogs.Lookup reg = WoodTreeLogs.lookup(level);
        // Owner 0 is the value this report treats as "not registered".
        long aimedOwner = reg.ownerOf(pos);
        send(source, "CLIENT registry (target): owner=" + aimedOwner
            + (aimedOwner == 0L ? " -> NOT REGISTERED on the client" : " (registered)"));

        // 2) Flood neuf CLIENT : identifie l'arbre + re-détecte le stump courant.
        DetectedTree fresh = TreeScanner.scan(level, pos);
        // Takes the owner of whichever stump block the set yields first, or 0 when the fresh flood
        // found no stump.
        long stumpOwner = fresh.stump.isEmpty() ? 0L : reg.ownerOf(fresh.stump.iterator().next());
        send(source, "FRESH client flood: logs=" + fresh.logs.size()
            + "  |  stump=" + fresh.stump.size()
            + "  |  trunk=" + fresh.trunkHeight
            + "  |  branches=" + fresh.branchCount
            + "  |  leaves=" + fresh.leaves.size()
            + "  |  baked=" + (fresh.baked ? "YES" : "no"));
        if (fresh.min != null && fresh.max != null) {
            send(source, "Fresh bounds: " + fresh.min.toShortString() + " \u2192 " + fresh.max.toShortString());
        }
        // Fires when exactly one side is 0 or the two owners differ. It stays silent when both are
        // unregistered.
        if (stumpOwner != aimedOwner) {
            send(source, "WARNING: target owner (" + aimedOwner
                + ") != owner of the fresh stump (" + stumpOwner
                + ") -> the client registry SPLITS the tree in two (owner/chunk boundary).");
        }

        // Arbre en cache couvrant la cible, sinon le stump re-détecté.
        DetectedTree cached = WoodTreeCache.cachedCovering(pos);
        String via = "the targeted log";
        // The stump is a fallback, so a tree cached under the stump is still found when the target
        // log itself is not covered.
        if (cached == null && !fresh.stump.isEmpty()) {
            cached = WoodTreeCache.cachedCovering(fresh.stump.iterator().next());
            via = "the fresh stump";
        }
        if (cached == null) {
            send(source, "Cache: NO cached tree contains the targeted log nor the fresh stump.");
        } else {
            // Chunk coordinates come from an arithmetic shift, which floors negatives. For
            // example, x = -1 gives chunk -1 and x = 17 gives chunk 1. The target position stands
            // in when the cached tree has no stump.
            BlockPos cs = cached.stump.isEmpty() ? pos : cached.stump.iterator().next();
            send(source, "Cache (via " + via + "): logs=" + cached.logs.size()
                + "  |  branches=" + cached.branchCount
                + "  |  baked=" + (cached.baked ? "YES" : "no")
                + "  |  root-chunk entry ["
                + (cs.getX() >> 4) + ", " + (cs.getZ() >> 4) + "] : "
                + WoodTreeCache.entryDebug(cs.getX() >> 4, cs.getZ() >> 4));
            // Compares log counts only. A cache that is smaller but has different blocks is
            // reported by the next branch only if it lacks the target.
            if (fresh.logs.size() > cached.logs.size()) {
                send(source, "-> PARTIALLY FROZEN CACHE: the fresh flood sees " + fresh.logs.size()
                    + " logs, the cache " + cached.logs.size()
                    + " -- a re-scan would repair it (the freeze captured an incomplete scan).");
            } else if (!cached.logs.contains(pos)) {
                send(source, "-> The targeted log belongs to NO cached tree AND the fresh flood stays "
                    + "small: the break is in the client DATA (registry), not only in the cache.");
            }
        }

        // 3) Registre par chunk sur l'emprise du flood (et de la cible), élargie de
        //    CHUNK_TABLE_MARGIN blocs.
        long targetOwner = aimedOwner != 0L ? aimedOwner : stumpOwner;
        // The area is the union of the fresh flood bounds and the target, padded by the margin.
        // When the flood has no bounds, the target alone is used.
        int minX = Math.min(fresh.min == null ? pos.getX() : fresh.min.getX(), pos.getX()) - CHUNK_TABLE_MARGIN;
        int maxX = Math.max(fresh.max == null ? pos.getX() : fresh.max.getX(), pos.getX()) + CHUNK_TABLE_MARGIN;
        int minZ = Math.min(fresh.min == null ? pos.getZ() : fresh.min.getZ(), pos.getZ()) - CHUNK_TABLE_MARGIN;
        int maxZ = Math.max(fresh.max == null ? pos.getZ() : fresh.max.getZ(), pos.getZ()) + CHUNK_TABLE_MARGIN;
        send(source, "CLIENT registry per chunk (target owner " + targetOwner + ") :");
        int ownerPresentTotal = 0;
        // Both chunk ranges are inclusive, so `minX` -11 and `maxX` 30 cover chunks -1 through 1.
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                // With load set to false, this only reads chunks already fully present on the
                // client. A null result is reported rather than loaded.
                ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    send(source, "  [" + cx + ", " + cz + "]: CHUNK NOT LOADED on the client");
                    continue;
                }
                // An absent attachment counts as an empty registry. Keys are packed block
                // positions and values are owners.
                Map<Long, Long> data = chunk.hasData(ModAttachments.TREE_LOGS)
                    ? chunk.getData(ModAttachments.TREE_LOGS) : Map.of();
                int total = data.size();
                int mine = 0;
                int present = 0;
                for (Map.Entry<Long, Long> e : data.entrySet()) {
                    // The `Long` value is unboxed, so this compares owner numbers and not object
                    // identity.
                    if (e.getValue() != targetOwner) continue;
                    mine++;
                    // `present` counts registry entries for the target owner whose block is still
                    // a log, which separates stale entries from real wood.
                    if (TreeBlocks.isLog(level.getBlockState(BlockPos.of(e.getKey())))) present++;
                }
                // Sums only the present counts, so the total is comparable to the fresh flood's
                // log count.
                ownerPresentTotal += present;
                if (total == 0) {
                    send(source, "  [" + cx + ", " + cz + "]: registry EMPTY");
                } else {
                    send(source, "  [" + cx + ", " + cz + "]: total=" + total
                        + "  |  target owner=" + mine + " (present=" + present + ")");
                }
            }
        }

        // Bilan : feuilles enregistrées pour l'owner cible dans la même emprise (y élargi de la marge).
        int regLeaves = targetOwner == 0L ? 0
            : WoodTreeLeaves.ownedBy(level, targetOwner, minX,
                (fresh.min == null ? pos.getY() : fresh.min.getY()) - CHUNK_TABLE_MARGIN, minZ, maxX,
                (fresh.max == null ? pos.getY() : fresh.max.getY()) + CHUNK_TABLE_MARGIN, maxZ).size();
        // Leaves are counted with the same X/Z area and a Y range padded by the same margin. The
        // count is 0 when no target owner is known.
        send(source, "CLIENT summary: registered logs (target owner, present)=" + ownerPresentTotal
            + " vs fresh flood=" + fresh.logs.size()
            + "  |  registered leaves=" + regLeaves
            + " vs fresh=" + fresh.leaves.size());
        send(source, "(Compare with /tactilewood scantest, the server side, on the same log.)");
        return 1;
    }

    /**
     * {@code scantestclient} avec une FEUILLE visée : rapporte les claims de la cellule dans le
     * registre client, puis le log enregistré le plus proche dans un cube de +/-10 blocs.
     */
    private static int leafReport(CommandSourceStack source, ClientLevel level, BlockPos pos) {
        // Reports on the targeted leaf only. There is no flood or cache comparison in this path.
        send(source, "=== scantest CLIENT (leaf) @ " + pos.toShortString() + " ===");
        send(source, "Leaf: " + TreeBlocks.id(level.getBlockState(pos))
            + "  |  masked by the index: "
            + (WoodSectionIndex.isTreeLeaf(pos) ? "YES" : "NO (vanilla cube)"));

        // 1) Les claims de la cellule elle-même (aucun = cellule sans owner).
        long[] claims = WoodTreeLeaves.claimsAt(level, pos);
        // An empty claim array means no owner holds this cell in the client leaf registry.
        if (claims.length == 0) {
            send(source, "CLIENT registry (TREE_LEAVES): NO claim -> cell without an owner "
                + "(arbitration leftover: contested / thinned out / old format)");
        } else {
            StringBuilder sb = new StringBuilder("CLIENT registry (TREE_LEAVES): "
                + claims.length + " claim(s): ");
            // Joins the claims with commas, for example "3 claim(s): 12, 40, 7".
            for (int i = 0; i < claims.length; i++) sb.append(i > 0 ? ", " : "")
                .append(claims[i]);
            send(source, sb.toString());
        }

        // 2) Log enregistré le plus proche dans +/-r blocs (distance + owner de ce log).
        int r = 10;
        WoodTreeLogs.Lookup reg = WoodTreeLogs.lookup(level);
        // Starting at `MAX_VALUE` lets the first candidate always become the best. Squared
        // distances are compared, and the square root is taken only for display.
        long bestKey = 0L;
        long bestOwner = 0L;
        double best = Double.MAX_VALUE;
        int candidates = 0;
        // Searches a cube of `pos` plus or minus `r` on each axis.
        for (Long l : WoodTreeLogs.registeredIn(level,
            pos.getX() - r, pos.getY() - r, pos.getZ() - r,
            pos.getX() + r, pos.getY() + r, pos.getZ() + r)) {
            long k = l;
            candidates++;
            double dx = pos.getX() - BlockPos.getX(k);
            double dy = pos.getY() - BlockPos.getY(k);
            double dz = pos.getZ() - BlockPos.getZ(k);
            // For example, an offset of (3, 4, 0) gives d2 = 25, which is shown as "dist 5.0".
            double d2 = dx * dx + dy * dy + dz * dz;
            // The strict less-than keeps the first candidate seen on a distance tie.
            if (d2 < best) {
                best = d2;
                bestKey = k;
                // Looks up the owner only when a new closest log is found, not for every
                // candidate.
                bestOwner = reg.ownerOf(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k));
            }
        }
        if (candidates == 0) {
            send(source, "No registered log within +/-" + r + " blocks (untouched vanilla tree, or an area that was never baked?).");
        } else {
            send(source, "Nearest registered log: " + BlockPos.of(bestKey).toShortString()
                + "  |  dist " + String.format("%.1f", Math.sqrt(best))
                + "  |  owner=" + bestOwner
                + "  |  " + candidates + " registered log(s) within +/-" + r);
        }
        // Returns 1 whether or not any claim or log was found, because the report itself
        // succeeded.
        return 1;
    }

    private static void send(CommandSourceStack source, String line) {
        // `false` means the line is not broadcast to admins.
        source.sendSuccess(() -> Component.literal(line), false);
    }
}
