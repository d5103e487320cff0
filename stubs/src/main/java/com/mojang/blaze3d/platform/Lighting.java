// Stand-in for Blaze3D's Lighting: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { ITEMS_3D }

    public void setupFor(Entry entry) {}
}
