// Stand-in for Blaze3D's ByteBufferBuilder: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override public void close() {}
}
