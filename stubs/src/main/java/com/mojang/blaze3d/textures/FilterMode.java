// Stand-in for Blaze3D's FilterMode: only what the mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    LINEAR
}
