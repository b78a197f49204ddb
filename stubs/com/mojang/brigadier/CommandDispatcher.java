// Stand-in for Brigadier's CommandDispatcher: parses a typed line word by word into literals and
// a greedy argument (a literal wins over an argument for the same word), runs the command, and
// gives the suggestions for the end of a line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Brigadier returns the built LiteralCommandNode and merges a literal registered twice into
     * one node; this stub returns the builder and appends it, so a repeated name keeps the first.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        int position = 0;
        while (position < input.length()) {
            String rest = input.substring(position);
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            ArgumentBuilder<S, ?> node = literal(children, word);
            if (node != null) {
                position += space < 0 ? rest.length() : space + 1;
            } else if (argument(children) != null) {
                RequiredArgumentBuilder<S, ?> argument = argument(children);
                arguments.put(argument.getName(), argument.getType().parse(rest));
                // Here any argument takes the rest of the line, whatever its type, while Brigadier
                // lets each argument type read only as far as its own parser goes.
                position = input.length();
                node = argument;
            } else {
                throw new CommandSyntaxException(children == roots ? "Unknown command: " + word
                        : "Incorrect argument for command: " + word);
            }
            children = node.getChildren();
            command = node.getCommand();
        }
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        int position = 0;
        while (true) {
            String rest = input.substring(position);
            int space = rest.indexOf(' ');
            ArgumentBuilder<S, ?> node = space < 0 ? null : literal(children, rest.substring(0, space));
            if (node == null) break;
            children = node.getChildren();
            position += space + 1;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, position);
        String remaining = builder.getRemaining().toLowerCase();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(remaining)) {
                builder.suggest(literal.getLiteral());
            }
        }
        RequiredArgumentBuilder<S, ?> argument = argument(children);
        if (argument == null || argument.getSuggestionsProvider() == null) return builder.buildFuture();
        return argument.getSuggestionsProvider().getSuggestions(new CommandContext<>(source, Map.of()), builder);
    }

    private ArgumentBuilder<S, ?> literal(List<ArgumentBuilder<S, ?>> children, String word) {
        return children.stream()
                .filter(child -> child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word))
                .findFirst().orElse(null);
    }

    private RequiredArgumentBuilder<S, ?> argument(List<ArgumentBuilder<S, ?>> children) {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder) return (RequiredArgumentBuilder<S, ?>) child;
        }
        return null;
    }
}
