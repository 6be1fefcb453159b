// Stand-in for Brigadier: registers literal command trees and runs a typed command line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> options = roots;
        LiteralArgumentBuilder<S> node = null;
        // Matches literal words only, unlike Brigadier, which also parses argument nodes such as
        // numbers or strings.
        for (String word : input.trim().split("\\s+")) {
            node = null;
            for (LiteralArgumentBuilder<S> option : options) {
                if (option.getLiteral().equals(word) && option.getRequirement().test(source)) node = option;
            }
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            options = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
