/*
 * Rebuilds commands that other handlers registered, copying them under a single /rezero root, and
 * records which old roots were copied. The static block fills an ordered table from old path to
 * new path. At registration the table, the mirror prefixes and a permission-level-2 guard for any
 * path with a literal "dev" go to CommandCopy. CommandCopy walks the old trees and returns the new
 * children. The root's help lists what the caller may use, read back from the server's live
 * dispatcher.
 */
package com.alvevo.authcore.api;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/** THE TREE — gathers the mods' commands under {@code /rezero}.
 *
 *  <p>Old command paths are copied to new places under the one
 *  root; test commands move under each branch's {@code dev} node.
 *  Old roots whose commands were copied are recorded as hidden. */
@EventBusSubscriber(modid = "reauthcore")
public final class CommandTree {

    /**
     * Both the registered literal and the help lookup use this name, so it is set in one place.
     */
    public static final String ROOT = "rezero";
    public static final String DEV = "dev";

    /** old path -> new path under /rezero (any depth, spaces; the
     *  copy appends the remaining nodes). Empty = retired: the old
     *  command is not copied. */
    private static final Map<String, String> PLACES = new LinkedHashMap<>();

    private CommandTree() {}

    /** Prefixes whose two words after the root stay in place while
     *  the rest is mapped as if they were absent. */
    private static final Set<String> MIRRORS = Set.of(
            "remagic for target");

    /** Old root nodes whose commands were copied under /rezero. */
    private static final Set<CommandNode<?>> HIDDEN =
            Collections.newSetFromMap(new IdentityHashMap<>());

    static {
        // Old /unstuck and "auth unstuck" both land on "unstuck"; when two commands reach one
        // node, the first copied keeps it, and "unstuck" is the first key, so its old root is
        // walked first.
        place("unstuck", "unstuck");
        // Other "auth ..." paths fall back to "core ..." unless a longer rule below matches,
        // because the longest matching prefix wins.
        branch("auth", "core");
        place("auth unstuck", "unstuck");
        place("auth bind", "core give");
        place("auth unbind", "core take");
        place("auth cd reset", "core cooldowns reset");
        place("auth cd off", "core free on");
        place("auth cd on", "core free off");
        place("corefx", "core dev fx");
        place("cinema", "core dev cinema");
        place("authvoxel", "core dev voxel");
        place("authview", "core dev view");
        place("madnessview", "core dev madness");
        place("coretest", "core dev test");
        place("coreworld", "core dev world");
        branch("divine", "redivine", "reid");
        place("divine remove", "redivine take");
        // The old /redivine tree and the "divine" mapping meet under the same "redivine" node;
        // redivine's commands are pushed one level down under "dev".
        place("redivine", "redivine dev");
        branch("greed", "regreed");
        branch("auth hb", "regreed", "particle", "shard", "wall", "pose", "mask");
        place("auth hb composure free", "regreed free");
        // An empty target retires the path and everything below it, since the longest match is
        // this rule and it yields no new path.
        place("auth hb madness", "");
        branch("lust", "relust", "shape", "limb", "head", "regen", "scratch", "whole");
        place("lust madness", "relust dev form");
        place("lust affinity", "");
        place("chimera", "relust dev chimera");
        place("wings", "relust dev wings");
        branch("sloth", "resloth");
        place("sloth test", "resloth dev");
        place("auth limb", "resloth limb");
        place("auth body", "resloth body");
        place("massglow", "resloth dev massglow");
        branch("pride", "repride", "qte", "rings");
        branch("wrath", "rewrath", "eyes", "pose", "eyestest");
        branch("vainglory", "revainglory", "pose", "witness");
        place("vainglory test", "revainglory dev");
        place("vainglory list", "");
        place("vainglory nocd", "");
        place("vainglory chapter give", "");
        branch("pandora", "revainglory pandora");
        place("pandora vainglory", "");
        place("pandora test", "revainglory dev pandora test");
        place("pandora spawn", "revainglory dev pandora spawn");
        place("pandora anim", "revainglory dev pandora anim");
        branch("melancholy", "remelancholy");
        branch("gluttony", "regluttony", "haunt", "spill", "pose");
        place("gluttony become", "regluttony give");
        place("gluttony erosion", "regluttony dev erosion reset");
        place("gluttony test", "regluttony dev");
        place("iam", "regluttony iam");
        branch("aldebaran", "realdebaran", "selftest");
        place("aldebaran test", "realdebaran dev");
        branch("cecilus", "rececilus", "full", "dream", "dreamtime", "devour", "voices", "fill", "decay");
        place("cecilus status", "rececilus info");
        place("cecilus help", "");
        place("cecilus bypass", "");
        branch("remagic", "remagic", "fxtest", "debug", "tome", "bridge");
        place("remagic soul", "remagic info");
        place("remagic test", "remagic free");
        place("remagicgfx", "remagic gfx");
        branch("echidna", "reechidna", "abom", "planting", "crystal", "prophecy", "tea", "game", "reel", "mk1", "cloth",
                "slime", "pendant", "ready", "breakdown", "goldbook", "overload");
        place("echidna seed", "reechidna give");
        place("echidna anomaly", "reechidna learn anomaly");
        place("echidna circles", "reechidna learn circles");
        place("echidna betty", "reechidna spirit betty");
        place("echidna puck", "reechidna spirit puck");
        place("echidna puck_npc", "reechidna spirit puck npc");
        // Longer than "echidna puck_npc", so "puck_npc beast" becomes "spirit puck beast" rather
        // than "spirit puck npc beast".
        place("echidna puck_npc beast", "reechidna spirit puck beast");
        place("echidna puck_end_of_the_world", "reechidna dev puck end");
        place("echidna puckset", "reechidna dev puck storm");
        place("echidna puckawaken", "reechidna dev puck awaken");
        place("echidna tanya pray", "reechidna dev tanya pray");
        place("echidna tanya sigil", "reechidna dev tanya sigil");
        place("echidna tanya prayersigil", "reechidna dev tanya prayersigil");
        place("echidna forgetest", "reechidna dev spellforge");
        place("soul", "reechidna soul");
        place("sanctuary", "reechidna sanctuary");
        branch("typhon", "retyphon");
        place("typhon seed", "retyphon give");
        place("typhon show", "retyphon info");
        place("typhon test", "retyphon dev");
        branch("pleiades", "repleiades", "tower", "merope");
        branch("rbd", "redeath", "witch", "profile", "soak", "benchmark");
        place("rbd status", "redeath info");
        place("rbd grantauthority", "redeath give");
        place("rbd removeauthority", "redeath take");
        place("rbd mods doomed", "redeath doomed");
        place("rbd testflashback", "redeath dev flashback");
        place("rbd testtaboo", "redeath dev taboo");
        branch("todd", "todd", "intent", "phase", "evidence", "theory", "event", "encounter", "config", "help");
        place("todd brain", "todd info");
        place("todd test", "todd dev");
        place("toddrun", "todd dev run");
        // on/off toggles of each system become enable/disable
        for (String[] gate : new String[][]{{"sloth", "resloth"}, {"greed", "regreed"}, {"pride", "repride"},
                {"wrath", "rewrath"}, {"lust", "relust"}, {"gluttony", "regluttony"}, {"melancholy", "remelancholy"},
                {"vainglory", "revainglory"}, {"aldebaran", "realdebaran"}, {"divine", "redivine"},
                {"remagic", "remagic"}, {"rbd", "redeath"}, {"cecilus", "rececilus"}, {"typhon", "retyphon"},
                {"todd", "todd"}}) {
            // For example, "sloth on" becomes "resloth enable". These keys are new, so the table's
            // ordering of earlier keys is unchanged.
            place(gate[0] + " on", gate[1] + " enable");
            place(gate[0] + " off", gate[1] + " disable");
        }
    }

    /** Whether the node is an old root whose commands were copied. */
    public static boolean hidden(CommandNode<?> node) {
        // The set compares by identity, so only node objects of the dispatcher last built are
        // matched.
        return HIDDEN.contains(node);
    }

    /** Maps an old path to a branch and moves the listed children
     *  under the branch's dev node. */
    private static void branch(String old, String branch,
                               String... children) {
        // The branch mapping comes first, but order does not affect matching, which is by prefix
        // length.
        place(old, branch);
        for (String child : children) {
            // Because "dev" is a literal on this path, every command moved here also needs the dev
            // guard.
            place(old + " " + child, branch + " dev " + child);
        }
    }

    /** Maps an old command path to its new path. */
    public static void place(String oldPath, String newPath) {
        // Only the new path is trimmed, and a repeated old path replaces its target. The table is
        // read when the copier runs, so a later call takes effect at the next build.
        PLACES.put(oldPath, newPath.trim());
    }

    /** Moves children of an old path under the dev node of its
     *  destination, unless they are already mapped. */
    public static void tests(String oldPlace, String... children) {
        // Falls back to the old path itself when it has no mapping, so tests("x", "y") gives "x
        // dev y".
        String branch = PLACES.getOrDefault(
                oldPlace.trim(), oldPlace.trim());
        for (String child : children) {
            // putIfAbsent keeps any mapping already made, including an empty retirement.
            PLACES.putIfAbsent(
                    oldPlace.trim() + " " + child,
                    branch + " dev " + child);
        }
    }

    /** Run the copier over whatever is registered. */
    public static <S> CommandCopy<S> copy(
            CommandDispatcher<S> dispatcher,
            Predicate<S> devGuard) {
        // With the mirror "remagic for target", old "remagic for target soul" is mapped as
        // "remagic soul", giving "remagic info", and then "for target" is put back after the first
        // word to give "remagic for target info".
        return new CommandCopy<S>(PLACES, MIRRORS, devGuard)
                .copy(dispatcher);
    }

    /**
     * Forge runs LOWEST priority handlers last, so commands that other handlers of this event
     * register are already present when the copy walks them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegister(RegisterCommandsEvent event) {
        build(event.getDispatcher());
    }

    /** Builds {@code /rezero} from the registered commands; dev
     *  paths need permission level 2. */
    static void build(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each build starts empty so that root nodes of an earlier dispatcher do not linger.
        HIDDEN.clear();
        CommandCopy<CommandSourceStack> copy =
                CommandTree.copy(dispatcher, s -> s.hasPermission(2));
        List<LiteralArgumentBuilder<CommandSourceStack>> kids = copy.children();
        // When nothing was copied, no /rezero is registered and HIDDEN stays empty; help would
        // then find no root and return 0.
        if (kids.isEmpty()) return;
        // Only roots that gave at least one copied command are recorded; this class only reports
        // them through hidden() and does not remove them.
        HIDDEN.addAll(copy.used());

        // the root and its help both print the overview
        LiteralArgumentBuilder<CommandSourceStack> rezero =
                Commands.literal(ROOT).executes(c -> help(c.getSource()));
        // The bare root and "help" share one handler, so both print the same listing.
        rezero.then(Commands.literal("help").executes(
                c -> help(c.getSource())));
        for (LiteralArgumentBuilder<CommandSourceStack> kid : kids) {
            rezero.then(kid);
        }

        // Registration comes after every child is attached, so the whole tree goes in with one
        // call.
        dispatcher.register(rezero);
    }

    /** Lists the usable children of /rezero and up to twelve usable
     *  words under each. */
    private static int help(CommandSourceStack src) {
        CommandNode<CommandSourceStack> root =
                src.getServer().getCommands().getDispatcher().getRoot();
        // Help reads the server's current dispatcher, not the one given to build.
        CommandNode<CommandSourceStack> door = root.getChild(ROOT);
        if (door == null) return 0;

        StringBuilder out = new StringBuilder("§5/rezero");
        int shown = 0;
        for (CommandNode<CommandSourceStack> kid : door.getChildren()) {
            String name = kid.getName();
            // A branch's requirement is the OR of the guards of every command below it, so a
            // branch appears when the source may run anything inside it.
            if (name.equals("help") || !kid.canUse(src)) continue;
            out.append("\n§7  /rezero ").append(name);
            List<String> words = new ArrayList<>();
            for (CommandNode<CommandSourceStack> w : kid.getChildren()) {
                if (w.canUse(src)) words.add(w.getName());
            }
            if (!words.isEmpty()) {
                // At most twelve words are shown: with fifteen usable children, the first twelve
                // are joined by " | " and " ..." is added.
                out.append(" §8").append(String.join(" | ",
                        words.subList(0, Math.min(12, words.size()))))
                        .append(words.size() > 12 ? " ..." : "");
            }
            // The count of listed branches is the command's result, and it is 0 when nothing is
            // usable.
            shown++;
        }
        final String line = out.toString();
        // The text is copied into a final local first because the lambda can only capture
        // effectively final values; false keeps the message from being broadcast to operators.
        src.sendSuccess(() -> Component.literal(line), false);
        return shown;
    }
}
