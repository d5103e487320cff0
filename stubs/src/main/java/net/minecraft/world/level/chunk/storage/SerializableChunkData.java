// Stand-in for Minecraft's SerializableChunkData: a chunk's blocks and saved data as JSON, plain host behaviour.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Blocks by palette: "palette" lists the chunk's states, "sections" gives per section y runs of
 * (count, palette index) over its 4096 blocks in y, z, x order; "attachments" holds each saved data
 * attachment, by id, as its codec encodes it.
 */
public final class SerializableChunkData {
    private SerializableChunkData() {}

    /**
     * This stub writes the chunk as JSON, whereas Minecraft writes chunk data as an NBT compound
     * tag.
     */
    public static JsonObject write(ChunkAccess chunk) {
        Map<BlockState, Integer> palette = new IdentityHashMap<>();
        JsonArray states = new JsonArray();
        JsonObject sections = new JsonObject();
        for (int i = 0; i < ChunkAccess.SECTION_COUNT; i++) {
            LevelChunkSection s = chunk.getSection(i);
            if (s.hasOnlyAir()) continue;
            JsonArray runs = new JsonArray();
            int last = -1, count = 0;
            for (int n = 0; n < 4096; n++) {
                BlockState state = s.getBlockState(n & 15, n >> 8, (n >> 4) & 15);
                int id = palette.computeIfAbsent(state, k -> {
                    states.add(BlockState.CODEC.encode(k, JsonOps.INSTANCE, JsonOps.INSTANCE.empty()).getOrThrow());
                    return states.size() - 1;
                });
                if (id != last && count > 0) { runs.add(count); runs.add(last); count = 0; }
                last = id;
                count++;
            }
            runs.add(count);
            runs.add(last);
            sections.add(String.valueOf(i + ChunkAccess.MIN_SECTION_Y), runs);
        }
        JsonObject data = new JsonObject();
        chunk.attachments().forEach((type, value) -> save(data, type, value));
        JsonObject out = new JsonObject();
        out.add("palette", states);
        out.add("sections", sections);
        out.add("attachments", data);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> void save(JsonObject data, AttachmentType<T> type, Object value) {
        Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (id == null || !type.shouldSerialize((T) value)) return;
        type.serializer().encode((T) value, JsonOps.INSTANCE, JsonOps.INSTANCE.emptyMap()).resultOrPartial(
                e -> System.out.println("attachment " + id + " not saved: " + e)).ifPresent(json -> data.add(id.toString(), json));
    }

    /** Puts the saved blocks and data into an empty chunk. */
    public static void read(JsonObject in, ChunkAccess chunk) {
        List<BlockState> palette = new ArrayList<>();
        for (JsonElement e : in.getAsJsonArray("palette"))
            palette.add(BlockState.CODEC.decode(JsonOps.INSTANCE, e).getOrThrow().getFirst());
        for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("sections").entrySet()) {
            LevelChunkSection s = chunk.getSection(chunk.getSectionIndexFromSectionY(Integer.parseInt(e.getKey())));
            JsonArray runs = e.getValue().getAsJsonArray();
            for (int r = 0, n = 0; r < runs.size(); r += 2) {
                BlockState state = palette.get(runs.get(r + 1).getAsInt());
                for (int end = n + runs.get(r).getAsInt(); n < end; n++)
                    if (!state.isAir()) s.setBlockState(n & 15, n >> 8, (n >> 4) & 15, state);
            }
        }
        for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("attachments").entrySet()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse(e.getKey()));
            if (type == null || type.serializer() == null) System.out.println("attachment " + e.getKey() + " unknown: dropped");
            else load(chunk, type, e.getKey(), e.getValue());
        }
        chunk.changedData.clear();
    }

    private static <T> void load(ChunkAccess chunk, AttachmentType<T> type, String id, JsonElement json) {
        type.serializer().decode(JsonOps.INSTANCE, json)
                .resultOrPartial(err -> System.out.println("attachment " + id + " unreadable: " + err))
                .ifPresent(v -> chunk.setData(() -> type, v));
    }
}
