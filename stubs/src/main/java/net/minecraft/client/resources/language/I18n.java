// Stand-in for Minecraft's I18n: a key's text in the loaded language, the key itself when untranslated.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key) { return Language.getInstance().getOrDefault(key); }
}
