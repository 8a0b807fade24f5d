// Stand-in for brigadier's RootCommandNode (com.mojang.brigadier.tree): the nameless top of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        // The redirect modifier is null here; brigadier's root returns the source as a singleton.
        super(null, s -> true, null, null, false);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {
    }

    @Override
    public ArgumentBuilder<S, ?> createBuilder() {
        throw new IllegalStateException("Cannot convert root into a builder");
    }

    @Override
    public String toString() { return "<root>"; }
}
