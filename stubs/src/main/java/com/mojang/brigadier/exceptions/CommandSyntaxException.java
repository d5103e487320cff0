// Stand-in for brigadier's CommandSyntaxException: only what the mod and the stand-in host call, real behaviour.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader.getString(), reader.getCursor());
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then the input up to the cursor: "... at position 17: ...wood bake <--[HERE]"; no input, the message. */
    @Override
    public String getMessage() {
        if (input == null) return message;
        int from = Math.max(0, cursor - 10), to = Math.min(input.length(), cursor);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, to) + "<--[HERE]";
    }
}
