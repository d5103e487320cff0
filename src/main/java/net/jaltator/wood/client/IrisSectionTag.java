package net.jaltator.wood.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.TactileWood;

/**
 * Declares block identity on wood section geometry for Iris Shaders' block-sensitive
 * buffer builder.
 *
 * <p>Everything Iris-specific is resolved reflectively, by the fully-qualified names
 * {@code net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder} and
 * {@code net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings}, so nothing here
 * depends on Iris being installed. Any miss — class absent, API changed — downgrades to an
 * inert no-op tag. Call failures suspend the integration for a while and warn once per session.
 */
final class IrisSectionTag {

    private static final Class<?> BSB;
    private static final MethodHandle BEGIN_BLOCK;
    private static final MethodHandle END_BLOCK;
    private static final MethodHandle IGNORE_MID;
    private static final MethodHandle GET_IDS;
    private static final Object SETTINGS;

    // Set on an API-call failure; the integration is retried once RETRY_MS has passed,
    // so a transient glitch doesn't disable it for the whole session.
    private static volatile boolean broken;
    private static final IrisSectionTag NOOP;

    private final Object consumer;
    private final Object2IntMap<BlockState> ids;
    private boolean open;

    private static volatile boolean warnedOnce;   // the one warning per session
    private static volatile long brokenAt;        // when the last failure happened
    private static final long RETRY_MS = 5_000L;  // a failed integration is re-attempted after this

    static {
        Class<?> bsb = null;
        MethodHandle begin = null, end = null, mid = null, ids = null;
        Object settings = null;
        try {
            // A public lookup finds public members only. A non-public Iris method fails the
            // lookup.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            bsb = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
            begin = l.findVirtual(bsb, "beginBlock", MethodType.methodType(
                    void.class, int.class, byte.class, byte.class, int.class, int.class, int.class));
            end = l.findVirtual(bsb, "endBlock", MethodType.methodType(void.class));
            mid = l.findVirtual(bsb, "ignoreMidBlock", MethodType.methodType(void.class, boolean.class));
            Class<?> wrs = Class.forName(
                    "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            // Static field, so the receiver is null.
            settings = wrs.getField("INSTANCE").get(null);
            ids = l.findVirtual(wrs, "getBlockStateIds",
                    MethodType.methodType(Object2IntMap.class));
            TactileWood.LOGGER.info("Tactile: Wood — Iris integration ACTIVE (block identity declared on the section geometry).");
        } catch (ClassNotFoundException absent) {
            // common case — Iris not installed: silent no-op, no log line
        } catch (Throwable unexpected) {
            // Iris is present but the API doesn't match — keep it visible.
            TactileWood.LOGGER.warn("Tactile: Wood — Iris integration unavailable (unexpected API): {}", unexpected.toString());
        }
        // If any handle is missing, everything is cleared, so BSB == null alone marks the
        // integration inert.
        if (begin == null || end == null || mid == null || ids == null || settings == null) {
            bsb = null; begin = end = mid = ids = null; settings = null;
        }
        BSB = bsb;
        BEGIN_BLOCK = begin;
        END_BLOCK = end;
        IGNORE_MID = mid;
        GET_IDS = ids;
        SETTINGS = settings;
        // NOOP has a null consumer, so every instance method returns at its first check.
        NOOP = new IrisSectionTag(null, null);
    }

    /** A tag for {@code vc}: live when {@code vc} is Iris's buffer builder (and the API resolved),
     *  a free no-op otherwise (no Iris, suspended after a failure, or a vanilla buffer). */
    static IrisSectionTag of(VertexConsumer vc) {
        // suspended() may clear broken here. That is how attempts resume after RETRY_MS.
        if (BSB == null || suspended() || !BSB.isInstance(vc)) return NOOP;
        try {
            @SuppressWarnings("unchecked")
            Object2IntMap<BlockState> ids = (Object2IntMap<BlockState>) GET_IDS.invoke(SETTINGS);
            // With no ids there is nothing to declare, so a live tag would only cost calls.
            if (ids == null || ids.isEmpty()) return NOOP; // shaderpack without id remaps — skip
            return new IrisSectionTag(vc, ids);
        } catch (Throwable t) {
            fail(t);
            return NOOP;
        }
    }

    private IrisSectionTag(Object consumer, Object2IntMap<BlockState> ids) {
        this.consumer = consumer;
        this.ids = ids;
    }

    /**
     * Open a cell's identity: {@code beginBlock(blockId, 0, blockLight, x, y, z)}.
     * States the id map doesn't contain stay untagged.
     */
    void begin(BlockState state, int localX, int localY, int localZ) {
        // ids is null only on an inert tag, which the consumer check rejects first.
        if (consumer == null || !ids.containsKey(state)) return;
        try {
            // The argument types must match the looked-up signature exactly: int, byte, byte, then
            // three ints. Light emission fits in a byte.
            BEGIN_BLOCK.invoke(consumer, ids.getInt(state), (byte) 0,
                    (byte) state.getLightEmission(), localX, localY, localZ);
            // Set only after a successful call, so end() never calls endBlock for a begin that
            // failed.
            open = true;
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Close the open cell. No-op when nothing is open. */
    void end() {
        if (!open) return;
        // Cleared before the call, so a failing endBlock is not retried on the next end().
        open = false;
        try {
            END_BLOCK.invoke(consumer);
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Forwards Iris's {@code ignoreMidBlock} flag; no-op on an inert tag. */
    void ignoreMidBlock(boolean ignore) {
        if (consumer == null) return;
        try {
            IGNORE_MID.invoke(consumer, ignore);
        } catch (Throwable t) {
            fail(t);
        }
    }

    private static void fail(Throwable t) {
        long now = System.currentTimeMillis();
        // Repeated failures inside an active window log nothing and only push the window forward.
        if (!broken) {
            // First failure since the last recovery: warn once per session, debug afterwards.
            if (!warnedOnce) {
                warnedOnce = true;
                TactileWood.LOGGER.warn("Tactile: Wood — intégration Iris suspendue {} s après une erreur d'appel (elle sera retentée, alerte unique par session) : {}",
                		RETRY_MS / 1000, t.toString());
            } else {
                TactileWood.LOGGER.debug("Tactile: Wood — intégration Iris suspendue {} s après une erreur d'appel (elle sera retentée) : {}",
                		RETRY_MS / 1000, t.toString());
            }
        }
        // Always (re)start the suspension window on failure.
        broken = true;
        brokenAt = now;
    }

    /**
     * Is the integration currently suspended? Once {@link #RETRY_MS} has elapsed since the
     * last failure, {@code broken} is cleared and calls are attempted again.
     */
    private static boolean suspended() {
        // broken and brokenAt are separate volatiles, and each check reads them in turn.
        if (!broken) return false;
        if (System.currentTimeMillis() - brokenAt < RETRY_MS) return true;
        broken = false; // recover: attempts resume on the next of()
        return false;
    }
}
