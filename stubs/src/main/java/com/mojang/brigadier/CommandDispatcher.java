// Stand-in for Brigadier's CommandDispatcher (not the real library): holds the command tree and parses and runs input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    /** Registers a top-level literal, merging into an existing one of the same name; returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        CommandNode<S> inTree = root.getChild(built.getLiteral());
        // Returns the node now in the tree, which is the existing one when the literal was merged,
        // whereas Brigadier's register returns the freshly built node.
        return inTree instanceof LiteralCommandNode ? (LiteralCommandNode<S>) inTree : built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = walk(root, input, 0, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw failure.error;
        }
        // Runs the one matched command and returns its result; unlike Brigadier's execute, this
        // stub follows no redirects or forks.
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    /** Tries the children of {@code node}; {@code end} is where the node's own text ended (0 for the root). */
    private Match<S> walk(CommandNode<S> node, String input, int end, S source, Map<String, Object> arguments,
            Failure failure) {
        int start = end;
        if (node != root) {
            if (end >= input.length()) {
                if (node.getCommand() != null) {
                    return new Match<>(node.getCommand(), arguments);
                }
                failure.offer(new CommandSyntaxException("Unknown or incomplete command, see below for error",
                        input, end), end, false);
                return null;
            }
            start = end + 1;
        }
        if (start < input.length() && input.charAt(start) != ' ') {
            for (int pass = 0; pass < 2; pass++) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (!child.canUse(source)) {
                        continue;
                    }
                    Match<S> match = null;
                    if (pass == 0 && child instanceof LiteralCommandNode) {
                        String literal = ((LiteralCommandNode<S>) child).getLiteral();
                        int stop = start + literal.length();
                        if (input.startsWith(literal, start) && (stop == input.length() || input.charAt(stop) == ' ')) {
                            match = walk(child, input, stop, source, arguments, failure);
                        }
                    } else if (pass == 1 && child instanceof ArgumentCommandNode) {
                        match = tryArgument((ArgumentCommandNode<S, ?>) child, input, start, source, arguments, failure);
                    }
                    if (match != null) {
                        return match;
                    }
                }
            }
        }
        failure.offer(new CommandSyntaxException(node == root ? "Unknown or incomplete command"
                : "Incorrect argument for command", input, start), start, false);
        return null;
    }

    private Match<S> tryArgument(ArgumentCommandNode<S, ?> child, String input, int start, S source,
            Map<String, Object> arguments, Failure failure) {
        StringReader reader = new StringReader(input);
        reader.setCursor(start);
        Object value;
        try {
            value = child.getType().parse(reader);
        } catch (CommandSyntaxException e) {
            failure.offer(e, start, true);
            return null;
        }
        int stop = reader.getCursor();
        if (stop < input.length() && input.charAt(stop) != ' ') {
            failure.offer(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    input, stop), start, true);
            return null;
        }
        Map<String, Object> parsed = new LinkedHashMap<>(arguments);
        parsed.put(child.getName(), value);
        return walk(child, input, stop, source, parsed, failure);
    }

    private static final class Match<S> {
        final Command<S> command;
        final Map<String, Object> arguments;

        Match(Command<S> command, Map<String, Object> arguments) {
            this.command = command;
            this.arguments = arguments;
        }
    }

    /** Keeps the error of the deepest failure, preferring an argument's own error at equal depth. */
    private static final class Failure {
        CommandSyntaxException error;
        int depth = -1;
        boolean fromArgument;

        void offer(CommandSyntaxException e, int at, boolean argument) {
            if (at > depth || at == depth && argument && !fromArgument) {
                error = e;
                depth = at;
                fromArgument = argument;
            }
        }
    }
}
