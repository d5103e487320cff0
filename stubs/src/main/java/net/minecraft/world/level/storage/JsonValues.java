// Stand-in for Minecraft's TagValueInput and TagValueOutput (what an entity writes to a save and reads back): named values in a JSON object, the stand-in's saves being JSON.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.google.gson.JsonObject;

public record JsonValues(JsonObject json) implements ValueInput, ValueOutput {
    public JsonValues() { this(new JsonObject()); }

    @Override public void putString(String key, String value) { json.addProperty(key, value); }
    @Override public void putInt(String key, int value) { json.addProperty(key, value); }
    @Override public void putFloat(String key, float value) { json.addProperty(key, value); }
    @Override public void putDouble(String key, double value) { json.addProperty(key, value); }

    @Override public Optional<String> getString(String key) { return json.has(key) ? Optional.of(json.get(key).getAsString()) : Optional.empty(); }
    @Override public int getIntOr(String key, int fallback) { return json.has(key) ? json.get(key).getAsInt() : fallback; }
    @Override public float getFloatOr(String key, float fallback) { return json.has(key) ? json.get(key).getAsFloat() : fallback; }
    @Override public double getDoubleOr(String key, double fallback) { return json.has(key) ? json.get(key).getAsDouble() : fallback; }
}
