/*
 * Checks that hits arriving through the game itself (an arrow, a player's and a zombie's melee, a
 * kill, a blast, repeated hits on a corpse, a heavy hit) leave wounds, corpses, torn parts or a
 * knockdown. The tests reach private state through reflection: the bleed and pending-hit maps are
 * static fields read by class name, and entities are found by simple class name through Body. Each
 * test opens the gate beforehand; afterwards corpses are discarded, the gate closed, the body
 * healed, health set back to 20 and 20 ticks waited, so exact entity counts in the next test start
 * from zero.
 */
package com.alvevo.authcore.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Wounds on hurt (arrows, a player's and a zombie's melee), the death corpse and its torn parts, knockdown. */
class VoxelWoundsTest extends GameTest {
  /**
   * Class names resolved with game.type, so the static maps can be read without compiling against
   * them.
   */
  private static final String DAMAGE = "com.alvevo.authcore.voxel.common.ServerDamageEvents";
  private static final String MANAGER = "com.alvevo.authcore.voxel.common.VoxelDamageManager";

  /**
   * Opens the body for every player, without which the hits below would leave no wounds to look
   * for.
   */
  @BeforeEach
  void gateOpen() throws Exception {
    game.run("/authvoxel everyone on");
  }

  @AfterEach
  void healed() throws Exception {
    // Corpses go first, since several tests assert an exact count of PlayerRagdollEntity.
    for (Object corpse : Body.all(game, "PlayerRagdollEntity")) Reflect.call(corpse, "discard");
    game.run("/authvoxel off");
    game.run("/authvoxel damage heal");
    Reflect.call(Reflect.player(game, "Steve"), "setHealth", 20f);
    game.run("wait 20");
  }

  @Test
  void anArrowCarvesThePartItLandsOnBleedsAndReachesTheClient() throws Exception {
    // The player's UUID keys both the wound state and the bleed map.
    UUID steve = Body.id(Reflect.player(game, "Steve"));
    game.run("/authvoxel shoot front body");
    game.run("wait 3");
    String body = game.run("/authvoxel info state body");
    // 264 skin voxels is the whole body, so any other count means the arrow carved something.
    assertFalse(body.contains("skin=264/384"), body);
    // In this call the third argument is true, and the assertion's message ties it to the state
    // having reached the client.
    assertTrue(Body.wounded(game, steve, true), "message 0 brought the state to the client");
    // A bleed is registered under the hit player's UUID.
    assertTrue(((Map<?, ?>) Reflect.field(game.type(DAMAGE), "ACTIVE_BLEEDS")).containsKey(steve));
  }

  @Test
  void meleeOfAPlayerAndOfAZombieStoreTheirHitForTheHurtThatFollows() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    UUID id = Body.id(steve);
    // The live map is kept, so entries added by the hits below show up in it without reading it
    // again.
    Map<?, ?> latest = (Map<?, ?>) Reflect.field(game.type(MANAGER), "LATEST_PENDING_HITS");
    game.run("join Alex");
    Object alex = Reflect.player(game, "Alex");
    // Places the second player 1.5 blocks along +Z, turned to yaw 180, so the attack lands from in
    // front.
    Reflect.call(alex, "moveTo", x(steve), y(steve), z(steve) + 1.5, 180f, 0f);
    Reflect.call(alex, "attack", steve);
    assertNotNull(latest.get(id), "PlayerMixin stored the precise hit");
    assertTrue(Body.wounded(game, id, false));
    game.run("leave Alex");

    game.run("/authvoxel damage heal");
    game.run("wait 20");
    // Emptied so the zombie's entry cannot be confused with the one left by the player's hit.
    latest.clear();
    // EntityType.ZOMBIE.create(level) builds the zombie, and addFreshEntity below puts it in the
    // world.
    Object zombie = Reflect.call(game.type("net.minecraft.world.entity.EntityType").getField("ZOMBIE").get(null), "create", Body.overworld(game));
    // 1.2 blocks away, close enough that it attacks within the two ticks waited below.
    Reflect.call(zombie, "setPos", x(steve), y(steve), z(steve) + 1.2);
    Reflect.call(Body.overworld(game), "addFreshEntity", zombie);
    game.run("wait 2");
    assertNotNull(latest.get(id), "MobMixin stored the precise hit");
    assertTrue(Body.wounded(game, id, false));
    Reflect.call(zombie, "discard");
  }

  @Test
  void bleedingDripsFromTheWoundedSideWhicheverWayThePlayerFaces() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    Object rightArm = game.type("com.alvevo.authcore.voxel.common.VoxelBodyPart").getField("RIGHT_ARM").get(null);
    // Facing -X (yaw 90) a player's right is -Z.
    steve.getClass().getField("f_20883_").set(steve, 90f);
    // bleedAnchor gives the point the blood drips from for a given part.
    Object at = Reflect.call(game.type(DAMAGE), "bleedAnchor", steve, rightArm);
    // With yaw 90 the right arm sits 0.34 toward -Z from the player's centre; the tolerance only
    // absorbs floating-point rounding.
    assertEquals(z(steve) - 0.34, (double) at.getClass().getField("z").get(at), 1e-6);
  }

  @Test
  void deathLeavesACorpseWithTheWoundsAndAnExplosionTearsThePartsOff() throws Exception {
    UUID id = Body.id(Reflect.player(game, "Steve"));
    // Carved before death so the corpse has wounds to carry.
    game.run("/authvoxel damage carve body 30");
    game.run("/kill");
    Object corpse = Body.all(game, "PlayerRagdollEntity").get(0);
    // The corpse has its own damage state id, and the wounds are found under it rather than under
    // the player's.
    assertTrue(Body.wounded(game, (UUID) Reflect.call(corpse, "damageStateId"), false));
    game.run("respawn");
    assertFalse(Body.wounded(game, id, false), "the clone starts whole");
    Object steve = Reflect.player(game, "Steve");
    // Kept to prove below that the blast moves the first corpse.
    Object corpsePos = Reflect.call(corpse, "position");
    // Half a block east and one up from the respawned player, radius 4: heavy enough to kill again
    // and leave a second corpse.
    explode(x(steve) + 0.5, y(steve) + 1, z(steve), 4f);
    game.run("wait 2");
    assertEquals(2, Body.all(game, "PlayerRagdollEntity").size());
    assertNotEquals(corpsePos, Reflect.call(corpse, "position"), "the blast pushes the first corpse");
    assertTrue(Body.all(game, "DetachedBodyPartEntity").size() >= 5, "a heavy blast tears every limb off");
    Object blasted = Body.all(game, "PlayerRagdollEntity").stream().filter(c -> c != corpse).findFirst().get();
    assertTrue(Body.wounded(game, (UUID) Reflect.call(blasted, "damageStateId"), false), "the blast's wounds are on the new corpse");
    game.run("respawn");
    // 220 ticks are enough for every torn part to decay, while both corpses remain.
    game.run("wait 220");
    assertEquals(0, Body.all(game, "DetachedBodyPartEntity").size(), "torn parts decay");
    assertEquals(2, Body.all(game, "PlayerRagdollEntity").size());
    // With the 222 ticks already waited, more than 6000 ticks have passed since either corpse
    // appeared, so both are gone.
    game.run("wait 5800");
    assertEquals(0, Body.all(game, "PlayerRagdollEntity").size(), "corpses go after 6000 ticks");
    game.run("/authvoxel damage heal");
  }

  @Test
  void aCorpsePartHitSixTimesInSevenTicksTearsOff() throws Exception {
    game.run("/authvoxel dummy spawn bob");
    game.run("wait 40"); // it falls and lies two blocks ahead
    // Turns the view 40 degrees down toward where the dummy lies; it is set back to level at the
    // end.
    game.run("look 0 40");
    game.run("wait 1");
    // Five hits of 1 damage from the player on the lying dummy's corpse.
    for (int i = 0; i < 5; i++) game.run("/damage @e[type=reauthcore:player_ragdoll,limit=1] 1 minecraft:player_attack by Steve");
    game.run("wait 3");
    assertEquals(0, Body.all(game, "DetachedBodyPartEntity").size(), "five hits leave it whole");
    // The sixth hit comes about three ticks after the first five, inside the seven-tick window,
    // and tears one part off.
    game.run("/damage @e[type=reauthcore:player_ragdoll,limit=1] 1 minecraft:player_attack by Steve");
    game.run("wait 3");
    assertEquals(1, Body.all(game, "DetachedBodyPartEntity").size());
    game.run("look 0 0");
    game.run("/authvoxel dummy clear");
  }

  @Test
  void aHeavyHitKnocksDownForTheConfiguredTicksAndAnAddonCanHoldOrRelease() throws Exception {
    String knockdown = "com.alvevo.authcore.voxel.Knockdown";
    Object onHeavy = game.type("com.alvevo.authcore.CoreConfig").getField("RAGDOLL_ON_HEAVY_HIT").get(null);
    // The heavy-hit knockdown is switched on only for this test and switched off again at the end.
    Reflect.call(onHeavy, "set", true);
    game.run("join Alex");
    Object steve = Reflect.player(game, "Steve");
    // Nine damage from the second player counts as a heavy hit.
    game.run("/damage Steve 9 minecraft:player_attack by Alex");
    assertEquals(true, Reflect.call(game.type(knockdown), "isKnockedDown", steve));
    // While knocked down the player is invisible.
    assertEquals(true, Reflect.call(steve, "isInvisible"));
    game.run("wait 10");
    assertEquals(true, Reflect.call(game.type(knockdown), "isKnockedDown", steve), "the other levels' ticks leave it alone");
    // 55 ticks in all are past the configured duration: the player stands again, no ragdoll is
    // left and visibility is back.
    game.run("wait 45");
    assertEquals(false, Reflect.call(game.type(knockdown), "isKnockedDown", steve));
    assertEquals(0, Body.all(game, "PlayerRagdollEntity").size());
    assertEquals(false, Reflect.call(steve, "isInvisible"));

    // force knocks the player down for 5 ticks and reports that it did.
    assertEquals(true, Reflect.call(game.type(knockdown), "force", steve, 5));
    // tieniGiu keeps the player down for 40 ticks, so 20 ticks later, well past the forced 5, a
    // ragdoll is still there.
    Reflect.call(game.type(knockdown), "tieniGiu", steve, 40);
    game.run("wait 20");
    assertNotNull(Reflect.call(game.type(knockdown), "ragdollEntityOf", steve));
    // rilascia ends the knockdown at once and removes the ragdoll.
    Reflect.call(game.type(knockdown), "rilascia", steve);
    assertEquals(false, Reflect.call(game.type(knockdown), "isKnockedDown", steve));
    assertEquals(0, Body.all(game, "PlayerRagdollEntity").size());
    Reflect.call(onHeavy, "set", false);
    game.run("leave Alex");
  }

  /** A blast whose source (as a primed TNT would be) sits at its centre, so the damage has a position. */
  private static void explode(double x, double y, double z, float radius) throws Exception {
    // ExplosionInteraction.NONE makes the blast hurt entities without breaking blocks.
    Object none = game.type("net.minecraft.world.level.Level$ExplosionInteraction").getField("NONE").get(null);
    Object level = Body.overworld(game);
    // An arrow at the blast's centre is the source entity, so the damage carries a position.
    Object source = game.type("net.minecraft.world.entity.projectile.Arrow")
        .getConstructor(game.type("net.minecraft.world.level.Level"), double.class, double.class, double.class)
        .newInstance(level, x, y, z);
    Reflect.call(level, "explode", source, x, y, z, radius, none);
  }

  /**
   * Coordinate readers through reflection, since the entity types are only reachable through the
   * running game's classes.
   */
  private static double x(Object e) throws Exception {
    return (double) Reflect.call(e, "getX");
  }

  private static double y(Object e) throws Exception {
    return (double) Reflect.call(e, "getY");
  }

  private static double z(Object e) throws Exception {
    return (double) Reflect.call(e, "getZ");
  }
}
