// Host stand-in (not shipped with the mod): one node (literal word or typed argument) of brigadier's command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    /** A literal node when {@code type} is null, else an argument node named {@code name}. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** How the node reads in a usage hint: the word itself, or {@code <name>}. */
    public String getUsage() {
        return type == null ? name : "<" + name + ">";
    }

    /**
     * Adds a child. A child with the same name as an existing one is merged into it: its command
     * replaces the old one when set, and its own children are added the same way. This is how
     * several classes can each register a branch under the same root literal.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandChild : node.children.values()) {
            existing.addChild(grandChild);
        }
    }

    /**
     * The children worth trying at the reader's cursor: a literal child whose word is typed there
     * alone, otherwise every argument child in registration order.
     */
    public List<CommandNode<S>> getRelevantChildren(StringReader reader) {
        String word = peekWord(reader);
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null) {
            return List.of(literal);
        }
        return children.values().stream().filter(child -> child.type != null).toList();
    }

    /** Reads this node's token at the cursor; an argument's value is put into {@code arguments}. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) {
            String word = peekWord(reader);
            if (!word.equals(name)) {
                throw reader.error("Expected '" + name + "'");
            }
            reader.setCursor(reader.getCursor() + word.length());
        } else {
            arguments.put(name, type.parse(reader));
        }
    }

    private static String peekWord(StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }
}
