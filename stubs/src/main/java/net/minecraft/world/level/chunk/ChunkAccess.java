// Stand-in for Minecraft's ChunkAccess: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;

/** A 16-wide column of sections from y -64 to 319, and the data attached to it. */
public class ChunkAccess {
    public static final int MIN_SECTION_Y = -4, SECTION_COUNT = 24;

    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTION_COUNT];
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    /** Types set since the server last sent this chunk's data to the client. */
    public final Set<AttachmentType<?>> changedData = new HashSet<>();

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
        for (int i = 0; i < SECTION_COUNT; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - MIN_SECTION_Y; }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndexFromSectionY(p.getY() >> 4);
        return i < 0 || i >= SECTION_COUNT ? Blocks.AIR.defaultBlockState()
                : sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Stores the state; answers the previous one, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = getSectionIndexFromSectionY(p.getY() >> 4);
        if (i < 0 || i >= SECTION_COUNT) return null;
        BlockState old = sections[i].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
        return old == state ? null : old;
    }

    /** The y of the highest non-air block in the column at local x, z (one below the floor when empty). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = SECTION_COUNT - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (!sections[i].getBlockState(x & 15, y, z & 15).isAir()) return ((i + MIN_SECTION_Y) << 4) + y;
        }
        return (MIN_SECTION_Y << 4) - 1;
    }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return attachments.containsKey(type.get()); }

    /** The stored value; the type's default is made and stored on first ask. */
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) attachments.computeIfAbsent(t, k -> t.createDefault());
    }

    /** Stores the value; answers the previous one. */
    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        changedData.add(type.get());
        return (T) attachments.put(type.get(), data);
    }

    /** The data held, by type (saving and syncing read it). */
    public Map<AttachmentType<?>, Object> attachments() { return attachments; }
}
