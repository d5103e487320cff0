// Stand-in for NeoForge's AttachmentType: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.attachment;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Data a chunk can carry: its default, and optionally how it is saved and how it is synced to clients. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> serializer;
    private final Predicate<? super T> shouldSerialize;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Builder<T> b) {
        defaultValue = b.defaultValue;
        serializer = b.serializer;
        shouldSerialize = b.shouldSerialize;
        syncCodec = b.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** A fresh default, made when a holder is first asked for data it has none of. */
    public T createDefault() { return defaultValue.get(); }

    /** The save codec; null when the data is not saved. */
    public MapCodec<T> serializer() { return serializer; }

    /** Whether this value is written when its holder is saved. */
    public boolean shouldSerialize(T value) { return serializer != null && shouldSerialize.test(value); }

    /** The codec the value is synced to clients with; null when it is not synced. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() { return syncCodec; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> serializer;
        private Predicate<? super T> shouldSerialize = v -> true;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        // The codec may be typed by the value's class (e.g. HashSet for a Set attachment); the values stored are.
        @SuppressWarnings("unchecked")
        public Builder<T> serialize(MapCodec<? extends T> codec) {
            serializer = (MapCodec<T>) codec;
            return this;
        }

        public Builder<T> serialize(MapCodec<? extends T> codec, Predicate<? super T> shouldSerialize) {
            this.shouldSerialize = shouldSerialize;
            return serialize(codec);
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            syncCodec = codec;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
