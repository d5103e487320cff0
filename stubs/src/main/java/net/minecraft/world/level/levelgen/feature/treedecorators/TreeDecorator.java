// Stand-in for Minecraft's TreeDecorator: a decoration a tree feature carries, for the codec only (the stand-in places none).
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** {"type": "minecraft:beehive", "probability": 0.05} and the like. */
public record TreeDecorator(String type, float probability) {
    public static final Codec<TreeDecorator> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(TreeDecorator::type),
            Codec.FLOAT.fieldOf("probability").forGetter(TreeDecorator::probability)).apply(i, TreeDecorator::new));
}
