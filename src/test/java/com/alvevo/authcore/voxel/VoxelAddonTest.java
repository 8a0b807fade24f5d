/*
 * Sets addon hooks, each a public static field on a voxel class, to a lambda, drives the game with
 * /authvoxel commands and direct calls, and checks body state, inventory and world entities. Each
 * test that sets a hook sets it back to a lambda that answers false before it ends. Most tests
 * also switch voxel mode off and heal Steve, so later tests start from the default behaviour.
 */
package com.alvevo.authcore.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import standin.GameHarness;
import standin.GameTest;
import standin.Reflect;

/** The hooks an addon calls: bodiless players, a held item on a lost arm, limbs kept empty, regeneration skips, mob body edits. */
class VoxelAddonTest extends GameTest {
  private static final String PART = "com.alvevo.authcore.voxel.common.VoxelBodyPart";

  private static Object part(String name) throws Exception {
    // The enum constant is read as a static field of the body part type, so the name must match a
    // constant exactly, e.g. "RIGHT_ARM".
    return game.type(PART).getField(name).get(null);
  }

  private static void hook(String type, String field, Object value) throws Exception {
    // The hook fields are static, so a value set here applies to every player until it is set
    // again.
    game.type(type).getField(field).set(null, value);
  }

  @Test
  void aBodilessPlayerIsNeverWounded() throws Exception {
    game.run("/authvoxel everyone on");
    // senzaCorpo answering true for every player means the shot below must leave Steve's server
    // state without damage.
    hook("com.alvevo.authcore.voxel.VoxelGate", "senzaCorpo", (Predicate<Object>) p -> true);
    game.run("wait 20");
    game.run("/authvoxel shoot front body");
    game.run("wait 3");
    assertFalse(Body.wounded(game, Body.id(Reflect.player(game, "Steve")), false));
    hook("com.alvevo.authcore.voxel.VoxelGate", "senzaCorpo", (Predicate<Object>) p -> false);
    game.run("/authvoxel off");
    // Restores Steve's health after the shot.
    Reflect.call(Reflect.player(game, "Steve"), "setHealth", 20f);
  }

  @Test
  void aLostArmDropsTheHeldItemUnlessAnAddonKeepsIt() throws Exception {
    String limbs = "com.alvevo.authcore.voxel.LimbLoss";
    Object steve = Reflect.player(game, "Steve");
    // Vec3.ZERO is passed as detach's third argument.
    Object still = game.type("net.minecraft.world.phys.Vec3").getField("ZERO").get(null);
    game.run("hold minecraft:iron_sword");
    // Detaching the right arm while a sword is held must empty the main hand, drop the sword as
    // one item entity and spawn one detached part.
    Reflect.call(game.type(limbs), "detach", steve, part("RIGHT_ARM"), still);
    assertEquals(true, Reflect.call(game.type(limbs), "isMissing", steve, part("RIGHT_ARM")));
    assertEquals(true, Reflect.call(Reflect.call(steve, "getMainHandItem"), "isEmpty"));
    assertEquals(1, Body.all(game, "ItemEntity").size());
    assertEquals(1, Body.all(game, "DetachedBodyPartEntity").size());

    // heal restores Steve's body before the second detach, which takes the left arm while
    // tieniInMano answers true.
    game.run("/authvoxel damage heal");
    game.run("hold minecraft:iron_sword");
    hook(limbs, "tieniInMano", (Predicate<Object>) p -> true);
    Reflect.call(game.type(limbs), "detach", steve, part("LEFT_ARM"), still);
    assertEquals(false, Reflect.call(Reflect.call(steve, "getMainHandItem"), "isEmpty"));
    hook(limbs, "tieniInMano", (Predicate<Object>) p -> false);
    game.run("/authvoxel damage heal");
  }

  @Test
  void recoveryLeavesEmptyTheLimbAnAddonHoldsAndRegenerationSkipsWhatItIsTold() throws Exception {
    // tenutaVuota answers true only for LEFT_ARM, so recovery must leave that limb empty while the
    // rest refills.
    hook("com.alvevo.authcore.voxel.common.ServerDamageEvents", "tenutaVuota",
        (BiPredicate<Object, Object>) (p, part) -> part.toString().equals("LEFT_ARM"));
    game.run("wait 20");
    game.run("/authvoxel everyone on");
    game.run("/authvoxel shoot front body");
    game.run("wait 3");
    game.run("/authvoxel off");
    // The shot leaves the body's skin at 248 of 384; after 480 ticks at full health it reaches
    // 264, 16 more, while the left arm stays at zero in bone, flesh and skin.
    assertTrue(game.run("/authvoxel info state body").contains("skin=248/384"));
    Reflect.call(Reflect.player(game, "Steve"), "setHealth", 20f);
    game.run("wait 480");
    assertTrue(game.run("/authvoxel info state body").contains("skin=264/384"), "full health restores the skin");
    assertTrue(game.run("/authvoxel info state left_arm").contains("bone=0/192 flesh=0/192 skin=0/192"));
    hook("com.alvevo.authcore.voxel.common.ServerDamageEvents", "tenutaVuota", (BiPredicate<Object, Object>) (p, part) -> false);

    game.run("/authvoxel damage skeleton");
    // Health 19 keeps Steve below full, so any skin the legs gain comes from the Regeneration call
    // alone.
    Reflect.call(Reflect.player(game, "Steve"), "setHealth", 19f); // no full-health recovery meanwhile
    UUID id = Body.id(Reflect.player(game, "Steve"));
    @SuppressWarnings({"unchecked", "rawtypes"})
    EnumSet<?> skip = EnumSet.of((Enum) part("LEFT_LEG"));
    // Regeneration starts for Steve with 8f and LEFT_LEG in the skip set; after 10 ticks the right
    // leg shows 152 of 192 skin and the skipped leg still 0.
    Reflect.call(game.type("com.alvevo.authcore.voxel.Regeneration"), "start", id, 8f, skip);
    game.run("wait 10");
    assertTrue(game.run("/authvoxel info state right_leg").contains("skin=152/192"));
    assertTrue(game.run("/authvoxel info state left_leg").contains("skin=0/192"));
    game.run("/authvoxel damage heal");
  }

  @Test
  void aMobOfTheTagIsCarvedByHitsHealsAndIsForgottenAndAnAddonEditsItsBody() throws Exception {
    String bodies = "com.alvevo.authcore.voxel.common.VoxelBodies";
    // The shipped tag is empty: a data pack adds the zombie.
    game.stop();
    Path tag = run.resolve("world/datapacks/try/data/reauthcore/tags/entity_types/voxel_bodies.json");
    Files.createDirectories(tag.getParent());
    Files.writeString(tag, "{\"values\": [\"minecraft:zombie\"]}");
    game = GameHarness.start("Steve", run);
    game.run("/authvoxel entities on");
    game.run("/summon minecraft:zombie ~3 ~ ~");
    Object zombie = Body.all(game, "Zombie").get(0);
    // With no AI the zombie stays where it was summoned for the damage commands that follow.
    Reflect.call(zombie, "setNoAi", true);
    UUID id = Body.id(zombie);
    game.run("/damage @e[type=minecraft:zombie,limit=1] 4 minecraft:player_attack by Steve");
    assertTrue(Body.wounded(game, id, false));
    // The wound must show in both the server state and the client state of the same UUID.
    assertTrue(Body.wounded(game, id, true), "the client that tracks it sees the wound");
    // 440 ticks is 40 more than the 400 the heal is expected to take.
    game.run("wait 440");
    assertFalse(Body.wounded(game, id, false), "healed after 400 ticks");
    game.run("/damage @e[type=minecraft:zombie,limit=1] 4 minecraft:player_attack by Steve");
    game.run("/kill @e[type=minecraft:zombie,limit=1]");
    // WOUNDED is read as a static map keyed by entity UUID; killing the zombie must remove its
    // key.
    assertFalse(((java.util.Map<?, ?>) Reflect.field(game.type(bodies), "WOUNDED")).containsKey(id), "forgotten on death");

    // This zombie is created from EntityType and added directly, then driven through the direct
    // carveBox, injuries and heal calls.
    zombie = Reflect.call(game.type("net.minecraft.world.entity.EntityType").getField("ZOMBIE").get(null), "create", Body.overworld(game));
    Reflect.call(zombie, "setNoAi", true);
    Reflect.call(Body.overworld(game), "addFreshEntity", zombie);
    // The upper half of the right arm goes: the arm counts as lost.
    Reflect.call(game.type(bodies), "carveBox", zombie, part("RIGHT_ARM"), 0, 3, 0, 5, 0, 3);
    int lost = game.type(bodies).getField("RIGHT_ARM_LOST").getInt(null);
    // injuries must equal the value of the static RIGHT_ARM_LOST field, read at run time rather
    // than written as a number.
    assertEquals(lost, Reflect.call(game.type(bodies), "injuries", zombie));
    Object state = Body.state(game, Body.id(zombie), false);
    // solid for the right arm at 0 and 5 must be 0 after the carve.
    assertEquals(0f, Reflect.call(game.type(bodies), "solid", state, part("RIGHT_ARM"), 0, 5));
    // heal takes the injuries back to 0, and the zombie is then discarded so it does not stay in
    // the overworld.
    Reflect.call(game.type(bodies), "heal", zombie);
    assertEquals(0, Reflect.call(game.type(bodies), "injuries", zombie));
    Reflect.call(zombie, "discard");
  }
}
