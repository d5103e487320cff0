package net.jaltator.wood.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

/**
 * Translates Tactile Wood's English UI strings into the player's language.
 *
 * <p>Each English string maps to a key built from its slug; if the current
 * language has no entry for that key, the English text itself is used.
 */
public final class WoodLang {

    /** Maximum length of the readable part of a generated key. */
    private static final int SLUG_MAX = 48;

    private WoodLang() {}

    /**
     * Maps English text to its result in the language `seen`.
     */
    private static final Map<String, String> CACHE = new HashMap<>();
    private static Language seen;

    public static String ui(String english) { return lookup("tactilewood.ui.", english); }


    private static String lookup(String prefix, String english) {
        // null and "" are returned unchanged and never cached.
        if (english == null || english.isEmpty()) return english;

        // A language change invalidates every cached translation.
        var now = Language.getInstance();
        // Identity check: any new Language instance counts as a change.
        if (now != seen) { seen = now; CACHE.clear(); }

        var hit = CACHE.get(english);
        if (hit != null) return hit;

        var key   = prefix + slug(english);
        var out   = I18n.get(key); /* I18n returns the key itself when it has no translation */
        // A missing translation falls back to the English text, and that fallback is cached too.
        if (out.equals(key)) out = english;

        CACHE.put(english, out);

        return out;
    }

    /**
     * Builds a key fragment: lowercase letters and digits, runs of other
     * characters collapsed to one underscore, capped at {@link #SLUG_MAX},
     * followed by a short hash of the whole string.
     */
    public static String slug(String s) {
        final var sb = new StringBuilder(SLUG_MAX);
        boolean sep = false;

        // Separators are written only between kept characters, so there is no leading or doubled
        // underscore. "Leaf Burial!" gives "leaf_burial".
        for (int i = 0; i < s.length() && sb.length() < SLUG_MAX; i++) {
            char c = Character.toLowerCase(s.charAt(i));
            
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                if (sep && sb.length() > 0) sb.append('_');
                
                sep = false;
                sb.append(c);
            } else sep = true;
        } 
		
        // The hash of the full string separates texts whose slugs match or were truncated alike.
        // It has at most 4 hex digits, with no zero padding.
        sb.append('_').append(Integer.toHexString(s.hashCode() & 0xFFFF));

        return sb.toString();
    }
}
