package com.alvevo.authcore.api;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** COPY — rebuilds registered commands under new paths.
 *
 *  <p>Rules map an old path prefix (space-separated words) to a new
 *  path; the longest matching prefix wins and the remaining nodes,
 *  arguments included, are appended. An empty rule drops the
 *  command. For a mirror prefix the two words after the root stay in
 *  place and the rest is mapped as if they were absent. Any path
 *  containing a literal "dev" also needs the dev guard. */
public final class CommandCopy<S> {

    private static final String DEV = "dev";

    /**
     * A literal word when argument is null; otherwise the original argument node, copied with its
     * type.
     */
    private record Step<S>(String word, CommandNode<S> argument) {}

    /** One node of the rebuilt tree: a literal, or a copy of an
     *  argument node. */
    private static final class Out<S> {
        final String word;
        final CommandNode<S> argument;        // original argument node, if any
        final Map<String, Out<S>> kids = new LinkedHashMap<>();
        Command<S> command;                   // command at this node
        Predicate<S> commandGuard;            // guard for that command
        Predicate<S> seen;                    // any guard of commands at or below

        Out(String word, CommandNode<S> argument) {
            this.word = word;
            this.argument = argument;
        }
    }

    /** Old path -> new path. */
    private final Map<String, String> rules;
    private final Set<String> mirrors;
    private final Predicate<S> devGuard;
    /**
     * Sentinel root with an empty word. It is never built itself; only its kids become top-level
     * literals.
     */
    private final Out<S> out = new Out<>("", null);
    /** Identity set of the old root nodes that had at least one
     *  command copied. */
    private final Set<CommandNode<S>> used =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public CommandCopy(Map<String, String> rules,
                       Set<String> mirrors,
                       Predicate<S> devGuard) {
        this.rules = rules;
        this.mirrors = mirrors;
        this.devGuard = devGuard;
    }

    public CommandCopy<S> copy(CommandDispatcher<S> dispatcher) {
        // only old roots with a rule can contribute to the new tree
        Set<String> roots = new LinkedHashSet<>();
        for (String old : rules.keySet()) {
            // The first word of each rule key, so "auth cd reset" gives root "auth". Roots keep
            // the rules' insertion order, and that order decides which command wins a shared path.
            roots.add(old.split(" ")[0]);
        }
        for (String root : roots) {
            CommandNode<S> node = dispatcher.getRoot().getChild(root);
            if (node != null) {
                walk(node, node, new ArrayList<>(), s -> true);
            }
        }
        return this;
    }

    /** The old root nodes whose commands were copied. */
    public Set<CommandNode<S>> used() {
        return used;
    }

    /** The rebuilt top level, ready to hang under a root literal. */
    public List<LiteralArgumentBuilder<S>> children() {
        List<LiteralArgumentBuilder<S>> list = new ArrayList<>();
        for (Out<S> kid : out.kids.values()) {
            // The cast holds because a first step always comes from a rule word, which is a
            // literal.
            list.add((LiteralArgumentBuilder<S>) build(kid));
        }
        return list;
    }

    private void walk(CommandNode<S> root,
                      CommandNode<S> node, List<CommandNode<S>> way,
                      Predicate<S> guard) {
        // A redirecting node and everything below it are skipped.
        if (node.getRedirect() != null) return;   // redirects are not copied

        way.add(node);
        // Requirements are ANDed along the path, so a copied command keeps every guard of its old
        // ancestors.
        Predicate<S> here = guard.and(node.getRequirement());

        if (node.getCommand() != null) {
            List<Step<S>> steps = map(way);
            if (steps != null) {
                used.add(root);
                put(steps, node.getCommand(), here);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            walk(root, child, way, here);
        }
        // way is shared across the recursion. Popping here keeps it equal to the path to the
        // current node.
        way.remove(way.size() - 1);
    }

    /** Longest key first: a deeper rule beats its parent's. */
    private List<Step<S>> map(List<CommandNode<S>> way) {
        // Needs the mirror prefix plus at least one more node. "remagic for target tome" maps as
        // "remagic tome" to [remagic, dev, tome], then becomes [remagic, for, target, dev, tome].
        if (way.size() > 3
                && mirrors.contains(words(way, 3))) {
            List<CommandNode<S>> own = new ArrayList<>(way);
            own.subList(1, 3).clear();        // map without the mirrored words
            List<Step<S>> steps = map(own);
            if (steps != null) {
                steps.addAll(1, List.of(step(way.get(1)),
                        step(way.get(2))));
            }
            return steps;
        }
        // A node named "vg" right under an old root is never copied, whatever the rules say.
        if (way.size() > 1
                && way.get(1).getName().equals("vg")) {
            return null;                       // commands under "vg" are not copied
        }
        for (int len = way.size(); len > 0; len--) {
            String to = rules.get(words(way, len));
            if (to == null) continue;
            // An empty target ends the search. A retired deeper rule therefore beats a shallower
            // rule that would match.
            if (to.isEmpty()) return null; // retired path: not copied

            List<Step<S>> steps = new ArrayList<>();
            for (String word : to.split(" ")) {
                steps.add(new Step<>(word, null));
            }
            // Nodes past the matched prefix keep their order and kind.
            for (int i = len; i < way.size(); i++) {
                steps.add(step(way.get(i)));
            }
            return steps;
        }
        return null;
    }

    private static <S> Step<S> step(CommandNode<S> node) {
        return new Step<>(node.getName(),
                node instanceof ArgumentCommandNode
                        ? node : null);
    }

    private static <S> String words(List<CommandNode<S>> way, int len) {
        StringBuilder b = new StringBuilder(way.get(0).getName());
        for (int i = 1; i < len; i++) {
            b.append(' ').append(way.get(i).getName());
        }
        return b.toString();
    }

    private void put(List<Step<S>> steps, Command<S> command,
                     Predicate<S> guard) {
        // a literal "dev" anywhere on the new path adds the dev guard
        if (steps.stream().anyMatch(s ->
                s.argument() == null
                        && s.word().equals(DEV))) {
            guard = devGuard.and(guard);
        }

        Out<S> at = out;
        for (Step<S> step : steps) {
            at = at.kids.computeIfAbsent(
                    (step.argument() == null ? "" : "<") + step.word(),
                    w -> new Out<>(step.word(), step.argument()));
            // Guards are ORed, so a node is visible if any command at or below it could run for
            // the source.
            at.seen = at.seen == null ? guard
                    : at.seen.or(guard);
        }
        // the first command placed at a node keeps it
        if (at.command == null) {
            at.command = command;
            at.commandGuard = guard;
        }
    }

    private ArgumentBuilder<S, ?> build(Out<S> from) {
        // requires and executes are set right after, replacing whatever the argument builder
        // carried.
        ArgumentBuilder<S, ?> node = from.argument == null
                ? LiteralArgumentBuilder.<S>literal(from.word)
                : from.argument.createBuilder();

        // Never null for a built node, because put sets seen on every node along a path.
        node.requires(from.seen);
        Command<S> command = from.command;
        Predicate<S> guard = from.commandGuard;
        // the node is visible to anyone who may run something below
        // it; its own command still checks its own guard
        node.executes(command == null ? null : ctx -> {
            // Checked at run time because visibility uses the wider seen guard.
            if (!guard.test(ctx.getSource())) {
                throw new SimpleCommandExceptionType(
                        () -> "You are not allowed to use this")
                        .create();
            }
            return command.run(ctx);
        });
        for (Out<S> kid : from.kids.values()) {
            node.then(build(kid));
        }
        return node;
    }
}
