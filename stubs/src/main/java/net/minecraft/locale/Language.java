// Stand-in for Minecraft's Language: only what the mod calls, plain host behaviour.
package net.minecraft.locale;

import java.util.Map;

/** The loaded translation table; a new instance replaces it on a language switch. */
public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
}
