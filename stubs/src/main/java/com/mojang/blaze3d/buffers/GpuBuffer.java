// Stand-in for Blaze3D's GpuBuffer: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public abstract class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_COPY_DST = 8;

    @Override public abstract void close();

    public interface MappedView extends AutoCloseable {
        ByteBuffer data();
        @Override void close();
    }
}
