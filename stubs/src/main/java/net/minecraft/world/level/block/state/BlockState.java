// Stand-in for Minecraft's BlockState: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;

/** One combination of a block's property values; each exists once, so states compare by ==. */
public class BlockState {
    /** {"Name": block id, "Properties": {name: value}}; decoding gives the interned state. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(BlockState s, DynamicOps<T> ops, T prefix) {
            DataResult<T> out = ops.mergeToMap(prefix, ops.createString("Name"),
                    ops.createString(BuiltInRegistries.BLOCK.getKey(s.owner).toString()));
            if (s.values.isEmpty()) return out;
            T props = ops.createMap(s.values.keySet().stream()
                    .map(p -> Pair.of(ops.createString(p.getName()), ops.createString(s.valueName(p)))));
            return out.flatMap(m -> ops.mergeToMap(m, ops.createString("Properties"), props));
        }

        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            return ops.get(input, "Name").flatMap(ops::getStringValue).flatMap(name -> {
                Identifier id = Identifier.tryParse(name);
                Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                if (block == null) return DataResult.error(() -> "Unknown block: " + name);
                BlockState s = block.defaultBlockState();
                var props = ops.get(input, "Properties").flatMap(ops::getMapValues).result();
                if (props.isPresent()) for (Pair<T, T> e : (Iterable<Pair<T, T>>) props.get()::iterator) {
                    String k = ops.getStringValue(e.getFirst()).result().orElse("");
                    String v = ops.getStringValue(e.getSecond()).result().orElse("");
                    BlockState next = s.with(k, v);
                    if (next == null) return DataResult.error(() -> "Bad property " + k + "=" + v + " for " + name);
                    s = next;
                }
                return DataResult.success(Pair.of(s, input));
            });
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean isAir() { return owner.properties.isAir; }
    public boolean canOcclude() { return owner.properties.canOcclude; }
    public boolean canBeReplaced() { return owner.properties.replaceable; }
    /** False for a block with no loot table: breaking it drops nothing. */
    public boolean dropsItem() { return owner.properties.drops; }
    public float getDestroySpeed() { return owner.properties.destroyTime; }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }
    public SoundType getSoundType() { return owner.properties.soundType; }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** The share of the break one tick of the player's hitting makes: 1 for a block broken at once. */
    public float getDestroyProgress(Player player, LevelReader level, BlockPos pos) {
        float hardness = getDestroySpeed();
        // A negative hardness also gives 1 here, so a block Minecraft treats as unbreakable
        // (hardness -1) breaks at once, while Minecraft returns 0 for it. The divisor is always 30
        // here; Minecraft uses 100 when the block needs a proper tool the player lacks. Only the
        // held item's speed counts, with no enchantment, effect, water or airborne changes as in
        // Minecraft's player mining speed, and level and pos go unread.
        return hardness <= 0 ? 1 : player.getMainHandItem().getDestroySpeed(this) / hardness / 30;
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    /** The interned state with that one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> cur = values.get(property);
        if (cur == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (cur.equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        BlockState s = owner.getStateDefinition().find(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    /** The state with the named property set from its text form; null if the block has no such value. */
    private BlockState with(String name, String value) {
        for (Property<?> p : values.keySet()) if (p.getName().equals(name)) return with(p, value);
        return null;
    }

    private <T extends Comparable<T>> BlockState with(Property<T> p, String value) {
        return p.getValue(value).map(v -> setValue(p, v)).orElse(null);
    }

    @SuppressWarnings("unchecked")
    private <T extends Comparable<T>> String valueName(Property<T> p) { return p.getName((T) values.get(p)); }

    @Override
    public String toString() {
        String s = owner.toString();
        return values.isEmpty() ? s : s + values.keySet().stream().map(p -> p.getName() + "=" + valueName(p))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
