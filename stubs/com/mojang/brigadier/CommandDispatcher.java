// Host stand-in (not shipped with the mod): brigadier's command tree, and the parser/runner of typed command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a root command; a root literal already present is merged with the new one. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} (without a leading slash) word by word through the tree, as
     * {@code source}, and runs the command of the node it ends on.
     *
     * @return the command's result
     * @throws CommandSyntaxException for an unknown, incomplete or not permitted command, a bad
     *         argument, or an error thrown by the command itself
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        Failure furthest = new Failure();
        CommandNode<S> last = walk(root, reader, source, arguments, furthest);
        if (last == null) {
            throw furthest.error;
        }
        if (last.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command, expected " + usage(last, source), input, input.length());
        }
        return last.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Tries each usable child of {@code node} at the cursor and goes on below it. Returns the node
     * on which the whole line was read (its arguments then fill {@code arguments}), or null; in
     * that case {@code furthest} holds the error that got furthest into the line.
     */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Failure furthest) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getRelevantChildren(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected a space after the argument, found '" + reader.getRemaining() + "'");
                }
            } catch (CommandSyntaxException e) {
                furthest.offer(e, false);
                continue;
            }
            CommandNode<S> end = child;
            if (reader.canRead()) {
                reader.skip();
                end = walk(child, reader, source, childArguments, furthest);
            }
            if (end != null) {
                arguments.putAll(childArguments);
                return end;
            }
        }
        reader.setCursor(start);
        String word = reader.getRemaining().split(" ", 2)[0];
        String message;
        if (node == root) {
            message = "Unknown command '" + word + "'";
        } else if (usableChildren(node, source).isEmpty()) {
            message = word.isEmpty() ? "Unexpected trailing space" : "Unexpected extra input '" + reader.getRemaining() + "'";
        } else {
            message = (word.isEmpty() ? "Missing argument" : "Unknown or invalid argument '" + word + "'") + ", expected " + usage(node, source);
        }
        furthest.offer(reader.error(message), true);
        return null;
    }

    private List<CommandNode<S>> usableChildren(CommandNode<S> node, S source) {
        return node.getChildren().stream().filter(child -> child.canUse(source)).toList();
    }

    private String usage(CommandNode<S> node, S source) {
        List<CommandNode<S>> usable = usableChildren(node, source);
        return usable.isEmpty() ? "nothing more" : usable.stream().map(CommandNode::getUsage).collect(Collectors.joining(" | "));
    }

    /**
     * The error to report when no branch reads the whole line: the one that got furthest; at the
     * same position an argument's own error wins over a generic "unknown/extra input" one.
     */
    private static final class Failure {
        private CommandSyntaxException error;
        private boolean generic;

        private void offer(CommandSyntaxException e, boolean isGeneric) {
            if (error == null || e.getCursor() > error.getCursor() || (e.getCursor() == error.getCursor() && generic && !isGeneric)) {
                error = e;
                generic = isGeneric;
            }
        }
    }
}
