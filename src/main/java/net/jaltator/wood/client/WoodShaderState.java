package net.jaltator.wood.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.tree.GrowthParams;

/**
 * Tracks whether Iris is rendering a shader pack, so Tactile: Wood can stop painting its own
 * foliage shading while the pack provides it.
 *
 * Iris is never linked: its API is reached reflectively (getInstance() + isShaderPackInUse),
 * polled at most once per second. When the muted state changes, the leaf quad cache is
 * invalidated, the colour generation is bumped and the level renderer rebuilds its chunks,
 * since colours and card geometry are baked into those meshes.
 */
public final class WoodShaderState {

    /** Iris's isShaderPackInUse handle and the API instance it is called on, or both null. */
    private static final MethodHandle IN_USE;
    private static final Object API;

    static {
        MethodHandle inUse = null;
        Object api = null;
        try {
            // A public lookup is enough because only public Iris API members are used.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> cls = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = lookup.findStatic(cls, "getInstance",
                    MethodType.methodType(cls)).invoke();
            inUse = lookup.findVirtual(cls, "isShaderPackInUse",
                    MethodType.methodType(boolean.class));
            // This is only reached once both handles have resolved.
            TactileWood.LOGGER.info(
                    "Tactile: Wood — detection de shaders ACTIVE (l'ombrage maison s'attenue sous pack).");
        } catch (ClassNotFoundException absent) {
            // No Iris: never muted.
        } catch (Throwable t) {
            TactileWood.LOGGER.warn(
                    "Tactile: Wood — detection de shaders indisponible : {}", t.toString());
        }
        // If getInstance worked but findVirtual failed, api is still set, so both are cleared to
        // keep "IN_USE null means API null".
        if (inUse == null || api == null) {   // both or neither
            inUse = null;
            api = null;
        }
        IN_USE = inUse;
        API = api;
    }

    private WoodShaderState() {}

    /**
     * checkedAt starts at 0, so the first call always probes.
     */
    private static volatile boolean cached;
    private static volatile long checkedAt;

    /** True while an Iris shader pack is actively rendering (probe cached ~1 s). */
    public static boolean shaderActive() {
        if (IN_USE == null) return false; // no Iris (or unsupported API): never muted
        long now = System.currentTimeMillis();
        if (now - checkedAt > 1000L) {
            // The timestamp is set before the call, so a probe that throws is not retried until
            // the next second.
            checkedAt = now;
            try {
                cached = (boolean) IN_USE.invoke(API);
            } catch (Throwable t) {
                // A failed probe counts as no pack for the whole interval.
                cached = false;
            }
        }
        return cached;
    }

    /** Muted while a shader pack renders, unless the option keeps own shading under shaders. */
    public static boolean muted() {
        // When own shading is kept under shaders, the short-circuit skips the Iris probe entirely.
        return !GrowthParams.shadingUnderShader && shaderActive();
    }

    private static boolean lastMuted;

    /** If the muted value changed, logs it and rebuilds the baked foliage when a world is loaded. */
    public static void tick() {
        boolean now = muted();
        if (now == lastMuted) return;
        lastMuted = now;
        TactileWood.LOGGER.info("Tactile: Wood — own foliage shading: {}",
                now ? "COUPE (shader actif)" : "actif");
        Minecraft mc = Minecraft.getInstance();
        // lastMuted is already updated here, so a change seen with no world loaded never triggers
        // a rebuild later.
        if (mc.level == null || mc.levelRenderer == null) return;
        // The quad cache and colour generation are reset before allChanged, so the rebuilt chunks
        // bake fresh quads and colours.
        WoodLeafQuads.invalidate();
        WoodColorVariation.bumpGeneration();
        mc.levelRenderer.allChanged();
    }
}
