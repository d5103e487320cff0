// Stand-in for Sodium's ModelQuadView: only what the mod calls; the stand-in has no Sodium mesher.
package net.caffeinemc.mods.sodium.client.model.quad;

public interface ModelQuadView {
    float getX(int corner);
    float getY(int corner);
    float getZ(int corner);
}
