/*
 * Builds a throwaway dispatcher with two old roots, tells CommandTree where one of them goes and
 * which of its children are tests, then copies the tree and lists each path that ends in a
 * command. The test compares that list, so it shows which old paths were kept and where they
 * landed.
 */
package com.alvevo.authcore.tree;

import com.alvevo.authcore.api.CommandTree;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;

/**
 * Loaded in the game's class loader: an addon's old command roots, copied by CommandTree as it copies the
 * registered ones; gives back every copied path with a command.
 */
public final class OldRoots {
  private OldRoots() {}

  public static List<String> copied() {
    CommandDispatcher<Object> old = new CommandDispatcher<>();
    old.register(LiteralArgumentBuilder.literal("auth").then(LiteralArgumentBuilder.literal("hb")
        .then(LiteralArgumentBuilder.literal("madness").executes(c -> 1))
        .then(LiteralArgumentBuilder.literal("wall").executes(c -> 1))));
    old.register(LiteralArgumentBuilder.literal("greedtool")
        .then(LiteralArgumentBuilder.literal("count").executes(c -> 1))
        .then(LiteralArgumentBuilder.literal("probe").executes(c -> 1))
        .then(LiteralArgumentBuilder.literal("vg").then(LiteralArgumentBuilder.literal("x").executes(c -> 1))));
    CommandTree.place("greedtool", "regreed tool");
    CommandTree.tests("greedtool", "probe");
    List<String> paths = new ArrayList<>();
    // copy gets a predicate that accepts everything here; each returned child builder is built and
    // walked from an empty prefix.
    for (LiteralArgumentBuilder<Object> kid : CommandTree.copy(old, s -> true).children()) walk(kid.build(), "", paths);
    return paths;
  }

  private static void walk(CommandNode<Object> node, String above, List<String> paths) {
    // Each level adds a leading space, so " regreed", " regreed dev", " regreed dev wall" becomes
    // "regreed dev wall" after the trim.
    String path = above + " " + node.getName();
    // Only nodes that run a command are listed; literals such as "regreed dev" appear only as
    // prefixes.
    if (node.getCommand() != null) paths.add(path.trim());
    for (CommandNode<Object> kid : node.getChildren()) walk(kid, path, paths);
  }
}
