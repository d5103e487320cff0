// Stand-in for brigadier's CommandDispatcher: only what the mod and the stand-in host call, real parsing and dispatch.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    // Where a parse stopped: the last node matched, the cursor, the arguments read, and the
    // errors of the children that failed there.
    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> args, List<CommandSyntaxException> errors) {}

    /** A second registration of the same root literal merges into the first. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses the line (no leading slash), checks each node's requires, and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw new CommandSyntaxException(parse.node == root ? "Unknown command" : "Incorrect argument for command",
                    input, parse.cursor);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, parse.cursor);
        return command.run(new CommandContext<>(source, parse.args));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.getRequirement().test(source)) continue;
            reader.setCursor(start);
            Map<String, Object> read = new LinkedHashMap<>(args);
            try {
                if (child.getType() == null) reader.setCursor(start + child.getName().length());
                else read.put(child.getName(), child.getType().parse(reader));
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> p = new Parse<>(child, reader.getCursor(), read, List.of());
            if (reader.canRead(2)) {
                reader.skip();
                p = parse(child, reader, source, read);
            }
            if (best == null || rank(p, reader) > rank(best, reader)
                    || rank(p, reader) == rank(best, reader) && p.cursor > best.cursor) best = p;
        }
        reader.setCursor(start);
        return best != null ? best : new Parse<>(node, start, args, errors);
    }

    // A full parse ending on a command beats a full parse without one, which beats a partial one.
    private static <S> int rank(Parse<S> p, StringReader reader) {
        return p.cursor < reader.getString().length() ? 0 : p.node.getCommand() != null ? 2 : 1;
    }

    // The literal spelled by the next word if there is one, else the argument children.
    private static <S> List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.getType() == null) return List.of(literal);
        return node.getChildren().stream().filter(c -> c.getType() != null).toList();
    }
}
