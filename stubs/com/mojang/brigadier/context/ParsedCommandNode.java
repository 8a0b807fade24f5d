// Stand-in for brigadier's ParsedCommandNode (com.mojang.brigadier.context): a node matched while parsing, with its text span.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() { return node; }
    public StringRange getRange() { return range; }

    @Override
    public String toString() { return node + "@" + range; }
}
