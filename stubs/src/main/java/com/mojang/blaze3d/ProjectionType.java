// Stand-in for Blaze3D's ProjectionType: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d;

public enum ProjectionType {
    ORTHOGRAPHIC
}
