/*
 * Exercises the temporary block API that addons and the game's own events call: TempBlocks for
 * single breaks, raises and turns, TempSections for broken blocks and carved columns, and
 * VerticalFlip for mirrored states. Each test works at its own coordinates in the shared overworld
 * so their blocks do not meet. Config values are changed through W.config, and the places map is
 * read straight from TempBlocks' data for the level to prove that a block is no longer tracked.
 */
package com.alvevo.authcore.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Temporary blocks as an addon and the game's own events use them: TempBlocks, TempSections, VerticalFlip. */
class TempBlocksTest extends GameTest {

  /**
   * Looked up on each use, since the class only exists inside the running game.
   */
  private Class<?> temp() throws Exception {
    return game.type("com.alvevo.authcore.world.TempBlocks");
  }

  /**
   * The private places field of the level's TempBlocks data, keyed by block position; a missing
   * key means the block will not be put back.
   */
  private Map<?, ?> places(Object level) throws Exception {
    Object data = Reflect.call(temp(), "data", level);
    java.lang.reflect.Field f = data.getClass().getDeclaredField("places");
    f.setAccessible(true);
    return (Map<?, ?>) f.get(data);
  }

  @Test
  void aBrokenBlockComesBackAfterTheSetTimeButNotOntoWhoStandsInIt() throws Exception {
    Object level = W.overworld(game);
    // One second is 20 ticks, so the wait of 25 below is already past the return time.
    W.config(game, "BLOCKS_COME_BACK_SECONDS", 1);
    W.set(game, level, 0, 100, 0, "STONE");
    // breakBlock reports true when it removed the block.
    assertEquals(true, Reflect.call(temp(), "breakBlock", level, W.pos(game, 0, 100, 0), true));
    assertEquals("minecraft:air", W.at(game, level, 0, 100, 0));
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "teleportTo", 0.5, 100.0, 0.5);
    game.run("wait 25");
    // The cell is taken by the player, so the return waits even though its time is up.
    assertEquals("minecraft:air", W.at(game, level, 0, 100, 0), "waits while the player stands in the cell");
    Reflect.call(player, "teleportTo", 0.5, 120.0, 0.5);
    game.run("wait 1");
    // One tick after the player leaves the cell, the stone is back.
    assertEquals("minecraft:stone", W.at(game, level, 0, 100, 0));

    // Without coming back, a break is for good.
    W.config(game, "BLOCKS_COME_BACK", false);
    assertEquals(true, Reflect.call(temp(), "breakBlock", level, W.pos(game, 0, 100, 0), false));
    // Switching coming back on again after the break does not bring that block back, as the
    // 30-tick wait shows.
    W.config(game, "BLOCKS_COME_BACK", true);
    game.run("wait 30");
    assertEquals("minecraft:air", W.at(game, level, 0, 100, 0));
    // Bedrock is left alone.
    W.set(game, level, 1, 100, 0, "BEDROCK");
    assertEquals(false, Reflect.call(temp(), "breakBlock", level, W.pos(game, 1, 100, 0), false));
  }

  @Test
  void aRaisedBlockThePlayerMinesBreaksCleanAndIsForgotten() throws Exception {
    Object level = W.overworld(game);
    // Stands the player two blocks from the raised block, so the "mine" step below can reach it.
    game.run("/tp @s 20.5 64 0.5");
    Object at = W.pos(game, 22, 64, 0);
    assertEquals(true, Reflect.call(temp(), "raise", level, at, W.state(game, "STONE"), 200));
    String out = game.run("mine 22 64 0");
    assertTrue(out.contains("minecraft:air there"), out);
    // Once mined, the raised block is dropped from places and will not come back later.
    assertFalse(places(level).containsKey(at));
  }

  @Test
  void aRaisedBlockRefusesPistonsAndABlastTakesItCleanly() throws Exception {
    Object level = W.overworld(game);
    Object at = W.pos(game, 10, 100, 0);
    assertEquals(true, Reflect.call(temp(), "raise", level, at, W.state(game, "STONE"), 200));
    assertEquals("minecraft:stone", W.at(game, level, 10, 100, 0));
    // A piston at x 9 facing east would push it.
    Object east = Reflect.field(game.type("net.minecraft.core.Direction"), "EAST");
    Class<?> pre = game.type("net.minecraftforge.event.level.PistonEvent$Pre");
    Class<?> type = game.type("net.minecraftforge.event.level.PistonEvent$PistonMoveType");
    // A piston at x 9 facing east and extending would push the raised block at x 10.
    Object event = pre.getConstructors()[0].newInstance(level, W.pos(game, 9, 100, 0), east,
        Reflect.field(type, "EXTEND"));
    Object bus = Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS");
    // Forge's post returns true when a listener cancelled the event, so the push is refused.
    assertEquals(true, Reflect.call(bus, "post", event));

    // A radius-2 TNT-style blast centred on the block.
    Reflect.call(level, "explode", null, 10.5, 100.5, 0.5, 2.0f,
        Reflect.field(game.type("net.minecraft.world.level.Level$ExplosionInteraction"), "TNT"));
    assertEquals("minecraft:air", W.at(game, level, 10, 100, 0));
    assertFalse(places(level).containsKey(at), "the broken temporary block is forgotten, not put back");
  }

  @Test
  void turnsComeBackAndBringBackPutsHolesBackAtOnce() throws Exception {
    Object level = W.overworld(game);
    W.set(game, level, 20, 100, 0, "STONE");
    W.set(game, level, 21, 100, 0, "STONE");
    assertEquals(true, Reflect.call(temp(), "turn", level, W.pos(game, 20, 100, 0), W.state(game, "SAND"), 5, false));
    assertEquals(true, Reflect.call(temp(), "turn", level, W.pos(game, 21, 100, 0), W.state(game, "SAND"), 5, true));
    assertEquals("minecraft:sand", W.at(game, level, 20, 100, 0));
    // Six ticks pass the 5-tick turn, so the block that was not shattered turns back to stone.
    game.run("wait 6");
    assertEquals("minecraft:stone", W.at(game, level, 20, 100, 0));
    assertEquals("minecraft:air", W.at(game, level, 21, 100, 0), "shattered: nothing comes back");

    // Long enough that the block broken next cannot come back on its own during the test.
    W.config(game, "BLOCKS_COME_BACK_SECONDS", 30);
    Reflect.call(temp(), "breakBlock", level, W.pos(game, 20, 100, 0), false);
    Class<?> sections = game.type("com.alvevo.authcore.world.TempSections");
    W.set(game, level, 22, 100, 0, "ANDESITE");
    // TempSections.breakBlock also reports true when it removed the block.
    assertEquals(true, Reflect.call(sections, "breakBlock", level, W.pos(game, 22, 100, 0)));
    // Within 4 blocks of x 21 are one TempBlocks hole (x 20) and one TempSections hole (x 22), so
    // bringBack counts 1 + 1.
    assertEquals(1 + 1, Reflect.call(temp(), "bringBack", level, W.vec(game, 21, 100, 0), 4.0, 100L));
    // The TempBlocks hole is filled at once.
    assertEquals("minecraft:stone", W.at(game, level, 20, 100, 0));
    game.run("wait 1");
    // The TempSections hole is refilled only after one tick.
    assertEquals("minecraft:andesite", W.at(game, level, 22, 100, 0));
  }

  @Test
  void brokenBlocksAndCarvedColumnsComeBackWhenTheServerStops() throws Exception {
    Object level = W.overworld(game);
    for (int y = 100; y < 103; y++) W.set(game, level, 33, y, 1, "SAND");
    // One lo/hi pair per column of a 16 by 16 chunk; filling lo with 1 while hi stays 0 makes
    // every other column an empty range.
    int[] lo = new int[256], hi = new int[256];
    java.util.Arrays.fill(lo, 1);
    // Column 1 + 16 is the one at x 33, z 1 in chunk (2, 0), carved from y 100 to y 101.
    lo[1 + 16] = 100;
    hi[1 + 16] = 101;
    Class<?> sections = game.type("com.alvevo.authcore.world.TempSections");
    // Two blocks carved, y 100 and y 101; the sand at y 102 above the range stays.
    assertEquals(2, Reflect.call(sections, "carveColumns", level, 2, 0, lo, hi, false));
    assertEquals("minecraft:air", W.at(game, level, 33, 100, 1));
    assertEquals("minecraft:sand", W.at(game, level, 33, 102, 1));
    W.config(game, "BLOCKS_COME_BACK_SECONDS", 30);
    W.set(game, level, 34, 100, 1, "STONE");
    Reflect.call(temp(), "breakBlock", level, W.pos(game, 34, 100, 1), false);
    // What the server does as it stops.
    Reflect.call(temp(), "lowerAll", game.get("server"));
    assertEquals("minecraft:stone", W.at(game, level, 34, 100, 1));
    // Carved columns are put back by TempSections' own lowerAll; the TempBlocks call above only
    // brought back the broken stone.
    Reflect.call(sections, "lowerAll", game.get("server"));
    assertEquals("minecraft:sand", W.at(game, level, 33, 100, 1));
    assertEquals("minecraft:sand", W.at(game, level, 33, 101, 1));
  }

  @Test
  void flippedStatesMirrorTheirHalvesAndLooseBlocksSettle() throws Exception {
    Class<?> flip = game.type("com.alvevo.authcore.world.VerticalFlip");
    // Sand is paired with sandstone, so flipping sand yields sandstone's default state.
    assertEquals(W.state(game, "SANDSTONE"), Reflect.call(flip, "flip", W.state(game, "SAND")));
    Class<?> props = game.type("net.minecraft.world.level.block.Block$Properties");
    Object door = game.type("net.minecraft.world.level.block.DoorBlock").getConstructor(props)
        .newInstance(Reflect.call(props, "of"));
    Object half = Reflect.field(game.type("net.minecraft.world.level.block.DoorBlock"), "HALF");
    Object lower = Reflect.call(Reflect.call(door, "defaultBlockState"), "setValue", half,
        Reflect.field(game.type("net.minecraft.world.level.block.state.properties.DoubleBlockHalf"), "LOWER"));
    Object upper = Reflect.call(Reflect.call(flip, "mirror", lower), "getValue", half);
    // Upper-cased so the check holds however the property value prints.
    assertEquals("UPPER", String.valueOf(upper).toUpperCase());
    // settle adds a new pair at run time, and flip uses it from then on.
    Reflect.call(flip, "settle", Reflect.field(game.type("net.minecraft.world.level.block.Blocks"), "STONE"),
        Reflect.field(game.type("net.minecraft.world.level.block.Blocks"), "ANDESITE"));
    assertEquals(W.state(game, "ANDESITE"), Reflect.call(flip, "flip", W.state(game, "STONE")));
  }
}
