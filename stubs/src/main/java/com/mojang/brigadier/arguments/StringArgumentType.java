// Stand-in for brigadier's StringArgumentType: only what the mod calls, real parsing.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    // 0: one unquoted word, 1: a word or a quoted phrase, 2: the rest of the line
    private final int kind;

    private StringArgumentType(int kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType string() { return new StringArgumentType(1); }
    public static StringArgumentType greedyString() { return new StringArgumentType(2); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 0) return reader.readUnquotedString();
        if (kind == 1) return reader.readString();
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
