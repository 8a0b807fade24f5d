/*
 * Drives the /authvoxel command through the shared running game and checks its replies as plain
 * text. Each step sends a command with game.run, which returns what the game printed, and asserts
 * on a substring or on equality with an earlier "info state" snapshot. "wait N" lets N game ticks
 * pass, so regeneration and decay can run between commands. All tests share one running game, so
 * each test ends by healing or clearing what it changed, and the next one finds a whole body and
 * no dummies.
 */
package com.alvevo.authcore.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;

/** /authvoxel: the gate switches, the damage and regeneration forms, dummies, info, and the code's own errors. */
class VoxelCommandTest extends GameTest {

  @Test
  void gateSwitchesAreReadBackAndBadInputGetsTheCodesError() throws Exception {
    // Read before any switch is turned on: with the gate shut and no enabled Authority carried,
    // the body is reported as not enabled.
    assertTrue(game.run("/authvoxel info gate").contains("voxelForEveryone=false | enabled Authorities: [lust] | you carry: [] -> body not enabled"));
    // The reply is kept so a failed assertion prints it in full.
    String on = game.run("/authvoxel everyone on");
    assertTrue(on.contains("tutti i giocatori SI, corpo voxel delle entita' (Todd) no"), on);
    assertTrue(game.run("/authvoxel entities on").contains("tutti i giocatori SI, corpo voxel delle entita' (Todd) SI"));
    // The same gate line now reads "body enabled" only because voxelForEveryone flipped; the
    // carried list is still empty.
    assertTrue(game.run("/authvoxel info gate").contains("voxelForEveryone=true | enabled Authorities: [lust] | you carry: [] -> body enabled"));
    // A bare "off" turns both switches off in one command, as the two "no" in the reply show.
    assertTrue(game.run("/authvoxel off").contains("tutti i giocatori no, corpo voxel delle entita' (Todd) no"));
    // The error lists the valid parts; only the first three are checked, so adding parts after
    // right_arm leaves this passing.
    assertTrue(game.run("/authvoxel damage carve elbow").contains("Unknown body part: 'elbow'. Valid parts: head, body, right_arm"));
    // An unknown side for "shoot" gets the list of accepted sides, checked up to "top".
    assertTrue(game.run("/authvoxel shoot sideways").contains("side: front, back, left, right, top"));
  }

  @Test
  void carvingReportsWhatWentAndRegenerationAtSpeedHealsToTheEnd() throws Exception {
    // Snapshot of the whole body; both the instant heal and the finished regeneration must
    // reproduce it exactly.
    String whole = game.run("/authvoxel info state");
    // The reply counts what went, not what was asked: all of an arm's 152 skin and 4 flesh voxels.
    assertTrue(game.run("/authvoxel damage carve left_arm 4000").contains("carved 156 voxels on LEFT_ARM"));
    assertTrue(game.run("/authvoxel damage heal").contains("restored instantly"));
    assertEquals(whole, game.run("/authvoxel info state"));

    // "strip" removes flesh and skin from one part and leaves its bone, as the next line's zero
    // counts confirm.
    assertTrue(game.run("/authvoxel damage strip head").contains("HEAD stripped to the bone"));
    // The built-in skeletons: a skull, a rib cage, arm and leg bones, each its own shape.
    assertTrue(game.run("/authvoxel info state head").contains("HEAD bone=182/512 flesh=0/512 skin=0/512"));
    String bones = game.run("/authvoxel info state");
    assertTrue(bones.contains("BODY bone=92/384") && bones.contains("RIGHT_ARM bone=36/192") && bones.contains("LEFT_LEG bone=40/192"), bones);
    // Strips the body down to its bones so the regeneration below has every layer to rebuild.
    game.run("/authvoxel damage skeleton");
    assertTrue(game.run("/authvoxel regen start 2").contains("regeneration started at 2.0x"));
    game.run("wait 5");
    // Five ticks in, the single regeneration is still running.
    assertTrue(game.run("/authvoxel regen status").contains("1 running: "));
    // After 40 ticks in all at 2x, nothing is running any more and the state matches the snapshot
    // byte for byte.
    game.run("wait 35");
    assertTrue(game.run("/authvoxel regen status").contains("no regeneration running"));
    assertEquals(whole, game.run("/authvoxel info state"));

    game.run("/authvoxel damage skeleton");
    game.run("/authvoxel regen start");
    // Stopping freezes the partial state: five ticks later the body's skin is still 0, so only the
    // heal at the end puts it back.
    assertTrue(game.run("/authvoxel regen stop").contains("regeneration stopped"));
    game.run("wait 5");
    assertTrue(game.run("/authvoxel info state body").contains("skin=0/384"));
    game.run("/authvoxel damage heal");
  }

  @Test
  void aDummyTakesTheCommandsAndLosesATornPartOnce() throws Exception {
    // With a dummy present, the following damage and info commands act on it rather than on the
    // player.
    assertTrue(game.run("/authvoxel dummy spawn bob").contains("dummy 'bob' created, it does not age"));
    assertTrue(game.run("/authvoxel dummy list").contains("1 dummies: bob (owner "));
    game.run("/authvoxel damage carve body 10");
    // The whole body has 264 skin voxels; carving 10 leaves 264 - 10 = 254.
    assertTrue(game.run("/authvoxel info state body").contains("skin=254/384"));
    game.run("/authvoxel damage tear left_arm");
    // The second tear still replies "torn off", yet only one detached part exists afterwards, so a
    // part is never torn twice.
    assertTrue(game.run("/authvoxel damage tear left_arm").contains("LEFT_ARM torn off"));
    assertEquals(1, Body.all(game, "DetachedBodyPartEntity").size());
    assertTrue(game.run("/authvoxel regen all 8").contains("rigenerazione avviata a 8.0x on 1 dummies"));
    game.run("wait 8");
    // Eight ticks at 8x bring the body's skin back to its full 264.
    assertTrue(game.run("/authvoxel info state body").contains("skin=264/384"));
    assertTrue(game.run("/authvoxel dummy clear").contains("dummy removed"));
    assertTrue(game.run("/authvoxel info state body").contains("skin=264/384"));
    game.run("/authvoxel dummy spawn ann");
    // bob was already cleared, so only ann is left to count: "removed 1".
    assertTrue(game.run("/authvoxel dummy clearall").contains("removed 1 dummies"));
    assertTrue(game.run("/authvoxel dummy list").contains("no dummies around"));
  }
}
