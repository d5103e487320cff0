// Stand-in for Minecraft's RenderTypes: the render types the mod asks for, one token each.
package net.minecraft.client.renderer.rendertype;

/**
 * Each accessor returns one shared named token, the same instance on every call.
 */
public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block");
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block");
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    private static final RenderType TEXT_BACKGROUND_SEE_THROUGH = new RenderType("text_background_see_through");

    private RenderTypes() {}

    public static RenderType solidMovingBlock() { return SOLID_MOVING_BLOCK; }
    public static RenderType cutoutMovingBlock() { return CUTOUT_MOVING_BLOCK; }
    public static RenderType debugQuads() { return DEBUG_QUADS; }
    public static RenderType textBackgroundSeeThrough() { return TEXT_BACKGROUND_SEE_THROUGH; }
}
