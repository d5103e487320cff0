// Stand-in for Minecraft's Component: only what the mod calls, plain host behaviour.
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

/** A chat text: either literal, or a translation key with arguments looked up in the loaded language. */
public final class Component {
    private final String text, key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public static Component empty() { return literal(""); }
    public static Component literal(String text) { return new Component(text, null, null); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }

    public String getString() {
        if (key == null) return text;
        String fmt = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return fmt;
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++) a[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(fmt, a);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }

    @Override public String toString() { return getString(); }
}
