// Stand-in for brigadier's CommandDispatcher: literal roots with one greedy argument below them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return command;
    }

    /** Runs a command line without its slash; an unknown or refused command throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        LiteralArgumentBuilder<S> root = roots.get(space < 0 ? input : input.substring(0, space));
        if (root == null || !root.getRequirement().test(source)) throw new CommandSyntaxException("Unknown command: " + input);
        String rest = space < 0 ? "" : input.substring(space + 1);
        if (rest.isEmpty()) {
            if (root.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
            return root.getCommand().run(new CommandContext<>(source, input, Map.of()));
        }
        // Only the root's first child is tried, and the rest of the line goes to it whole as its
        // value, unlike brigadier, which parses each node by its argument type down the whole
        // tree.
        RequiredArgumentBuilder<S, ?> argument = argument(root);
        if (argument == null || argument.getCommand() == null) throw new CommandSyntaxException("Incorrect argument: " + input);
        return argument.getCommand().run(new CommandContext<>(source, input, Map.of(argument.getName(), rest)));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        LiteralArgumentBuilder<S> root = space < 0 ? null : roots.get(input.substring(0, space));
        if (root == null || !root.getRequirement().test(source) || argument(root) == null || argument(root).getSuggestionsProvider() == null)
            return new SuggestionsBuilder(input, input.length()).buildFuture();
        return argument(root).getSuggestionsProvider().getSuggestions(new CommandContext<>(source, input, Map.of()), new SuggestionsBuilder(input, space + 1));
    }

    private RequiredArgumentBuilder<S, ?> argument(LiteralArgumentBuilder<S> root) {
        List<ArgumentBuilder<S, ?>> children = root.getChildren();
        return children.isEmpty() ? null : (RequiredArgumentBuilder<S, ?>) children.getFirst();
    }
}
