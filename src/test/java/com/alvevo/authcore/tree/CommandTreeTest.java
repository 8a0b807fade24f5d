/*
 * Checks the /rezero tree that CommandTree copies from the registered commands by running commands
 * through the game and reading what they print. The help text and the bare root must agree, and a
 * copied path must act like its original down to argument ranges. Dev paths must reach server and
 * client commands for Steve, while a joined player sees none of them. An addon's old roots must
 * land under the paths it asks for.
 */
package com.alvevo.authcore.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** /rezero: the copy of the registered commands that CommandTree builds when commands register. */
class CommandTreeTest extends GameTest {


  @Test
  void helpListsWhatTheOperatorMayUse() throws Exception {
    // The help text is matched as one string, so the order of the listed words and the spacing and
    // colour codes between them are all checked.
    String help = game.run("/rezero help");
    // The copy of /auth, its first twelve words, then the copy of /divine.
    assertTrue(help.contains("§7  /rezero core §8info | claims | list | give | take | compat | affinity | box"
        + " | slots | cooldowns | free | madness ...\n§7  /rezero redivine §8"), help);
    // The bare root must print exactly the same text as the help subcommand.
    assertEquals(help, game.run("/rezero"));
  }

  @Test
  void copiedPathRunsTheOriginalCommand() throws Exception {
    // /rezero core give is /auth bind, arguments and all (the sin is the example addon's).
    assertTrue(game.run("/rezero core give Steve reauthgreed:greed").contains("§5Bound reauthgreed:greed to Steve"));
    assertTrue(game.run("/auth info").contains("sin: §dreauthgreed:greed"));
    // A copied argument keeps its type and range.
    assertTrue(game.run("/rezero core slots Steve 9").contains("Integer must not be more than 7, found 9"));
  }

  @Test
  void devPathsRunTheOldCommandsOnBothSidesForOperatorsOnly() throws Exception {
    // Server copies.
    assertEquals(lines(game.run("/authvoxel info gate")), lines(game.run("/rezero core dev voxel info gate")));
    assertTrue(game.run("/rezero core dev world lift 3").contains(" blocks lifted for 160 ticks"));
    assertTrue(game.run("/rezero core dev test film 1").contains("[coretest] film at 1.0x"));
    // Client copies of client commands.
    assertTrue(game.run("/rezero core dev fx status").contains("[chat] [corefx] mode "));
    assertTrue(game.run("/rezero core dev view eyes reset").contains("[chat] [occhi] "));
    assertTrue(game.run("/rezero core dev madness list").contains("reauthgreed:greed - own look"));

    game.run("join Alex");
    // The dev path is not in Alex's tree, so the dispatcher reports an incorrect argument instead
    // of running it.
    assertTrue(game.run("as Alex /rezero core dev voxel on").contains("[to Alex] Incorrect argument for command"));
    String help = game.run("as Alex /rezero help");
    assertTrue(help.contains("/rezero unstuck") && !help.contains("/rezero core"), help);
    game.run("leave Alex");

    Object root = Reflect.call(Reflect.call(Reflect.call(game.get("server"), "getCommands"), "getDispatcher"), "getRoot");
    Class<?> tree = game.type("com.alvevo.authcore.api.CommandTree");
    // hidden is called statically through reflection on the dispatcher root's children: the old
    // /auth root counts as hidden, the vanilla /gamerule root does not.
    assertEquals(true, Reflect.call(tree, "hidden", Reflect.call(root, "getChild", "auth")));
    assertEquals(false, Reflect.call(tree, "hidden", Reflect.call(root, "getChild", "gamerule")));
  }

  @Test
  void retiredPathsAndVgStayOutAndAnAddonPlacesItsOwn() throws Exception {
    assertEquals(List.of("regreed dev wall", "regreed tool count", "regreed tool dev probe"),
        Reflect.call(game.type("com.alvevo.authcore.tree.OldRoots"), "copied"));
  }

  private static String lines(String out) {
    return out.replaceAll("\\[Server\\][^\\n]*\\n", "");
  }
}
