/*
 * Drives server damage and addon hooks, lets the harness run client frames, then reads the voxel
 * renderer's static caches, builders and hook fields by reflection to see what those frames did.
 * Whether a player went through the voxel renderer is read from APPOGGIO_ORA, and whether its
 * wounded skin was built is read from SKIN_GEOMETRY_CACHE. The detail level is read from the
 * vertex totals of the skin, blood and bone builders. Every hook or config value a test changes is
 * set back, and every joined player leaves, before the test ends.
 */
package com.alvevo.authcore.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The client side in the frame: voxel players, corpses and parts drawn, poses captured and synced, the precise crosshair. */
class VoxelClientTest extends GameTest {
  private static final String RENDERER = "com.alvevo.authcore.voxel.client.render.VoxelPlayerRenderer";
  private static final String POSES = "com.alvevo.authcore.voxel.common.VoxelPoseSyncManager";

  /** Whether the voxel renderer built the wounded skin of this state in a frame. */
  private static boolean drawn(Object state) throws Exception {
    // The cache is keyed by the damage state object itself; the tests pass the client-side state
    // from Body.state with client set to true.
    return ((Map<?, ?>) Reflect.field(game.type(RENDERER), "SKIN_GEOMETRY_CACHE")).containsKey(state);
  }

  /** Whether a frame drew this player through the voxel renderer (which settles its legs each time). */
  private static boolean voxelPlayer(UUID id) throws Exception {
    // Keyed by player UUID; the value is a float array whose first entry the legs test reads as
    // how far the body has sunk.
    return ((Map<?, ?>) Reflect.field(game.type(RENDERER), "APPOGGIO_ORA")).containsKey(id);
  }

  private static Object clientLevel() throws Exception {
    Object client = game.get("client");
    // The client's level is a public field, read by reflection.
    return client.getClass().getField("level").get(client);
  }

  private static long time() throws Exception {
    // Poses are looked up by the server overworld's game time, so each lookup asks for the current
    // tick.
    return (long) Reflect.call(Body.overworld(game), "getGameTime");
  }

  @Test
  void aWoundedOrForcedPlayerIsDrawnAsVoxelsAndPosesAreCapturedOnBothSides() throws Exception {
    // Voxel mode is switched on for everyone, with Alex and Cara placed one block to either side
    // of Steve and three ahead.
    game.run("/authvoxel everyone on");
    game.run("join Alex");
    game.run("join Cara");
    game.run("/tp Alex ~1 ~ ~3");
    game.run("/tp Cara ~-1 ~ ~3");
    UUID alex = Body.id(Reflect.player(game, "Alex"));
    UUID cara = Body.id(Reflect.player(game, "Cara"));
    game.run("wait 1");
    // Alex is still whole, so the frame after the wait has not put him in APPOGGIO_ORA.
    assertFalse(voxelPlayer(alex), "a whole body keeps the vanilla model");
    game.run("/damage Alex 4 minecraft:player_attack by Steve");
    game.run("wait 1");
    assertTrue(Body.wounded(game, alex, true));
    Object engine = game.get("client").getClass().getField("particleEngine").get(game.get("client"));
    // particles is private on the particle engine, so it is opened with setAccessible before its
    // list is read.
    java.lang.reflect.Field live = engine.getClass().getDeclaredField("particles");
    live.setAccessible(true);
    assertTrue(((java.util.List<?>) live.get(engine)).stream().anyMatch(p -> p.getClass().getSimpleName().equals("BloodDropParticle")),
        "the wound's blood drops reach the client through their provider");
    assertTrue(voxelPlayer(alex) && drawn(Body.state(game, alex, true)));
    assertFalse(voxelPlayer(cara));
    Object caraCopy = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(Reflect.player(game, "Cara"), "getId"));
    // The predicate compares by identity with Cara's client copy, because frames hand the renderer
    // the client entity and not the server player.
    game.type(RENDERER).getField("forceVoxel").set(null, (Predicate<Object>) p -> p == caraCopy);
    game.run("wait 1");
    assertTrue(voxelPlayer(cara), "forceVoxel draws a whole body as voxels");
    // A predicate that answers false ends the forcing once the check is done.
    game.type(RENDERER).getField("forceVoxel").set(null, (Predicate<Object>) p -> false);

    UUID steve = Body.id(Reflect.player(game, "Steve"));
    assertNotNull(Reflect.call(game.type(POSES), "serverPose", steve, time()), "the server pose of the tick");
    // Alex stands about three blocks away, inside the 9 the message names.
    assertNotNull(Reflect.call(game.type(POSES), "clientPose", alex, time()), "the rendered pose of a player within 9 blocks");
    assertNotNull(Reflect.call(game.type(POSES), "clientPose", steve, time()), "the local player's pose each tick");
    game.run("leave Alex");
    Map<?, ?> states = (Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.voxel.common.VoxelDamageManager"), "SERVER_STATES");
    // SERVER_STATES no longer holds Alex's UUID once he has left, even though he was wounded.
    assertFalse(states.containsKey(alex), "a wound does not outlive a logout");
    game.run("leave Cara");
    game.run("/authvoxel off");
  }

  @Test
  void aFarPlayerStaysVanillaUnlessNoLimits() throws Exception {
    game.run("/authvoxel everyone on");
    game.run("join Dan");
    // Dan stands 30 blocks ahead, past the 18 the check below names.
    game.run("/tp Dan ~ ~ ~30");
    game.run("/damage Dan 4 minecraft:player_attack by Steve");
    game.run("wait 1");
    UUID dan = Body.id(Reflect.player(game, "Dan"));
    // The client state holds the wound, so only distance keeps Dan from the voxel renderer.
    assertTrue(Body.wounded(game, dan, true));
    assertFalse(voxelPlayer(dan), "beyond 18 blocks another player keeps the vanilla model");
    Object noLimits = game.type("com.alvevo.authcore.CoreConfig").getField("VOXEL_NO_LIMITS").get(null);
    // VOXEL_NO_LIMITS is switched through its set method; one frame later Dan is drawn as voxels,
    // and the value is switched back before he leaves.
    Reflect.call(noLimits, "set", true);
    game.run("wait 1");
    assertTrue(voxelPlayer(dan) && drawn(Body.state(game, dan, true)), "noLimits draws it at any distance");
    Reflect.call(noLimits, "set", false);
    game.run("leave Dan");
    game.run("/authvoxel off");
  }

  /** The vertices the frames gave one of the voxel renderer's own builders so far. */
  private static long vertices(String builder) throws Exception {
    // The builder is a static field of the renderer read by name, and its vertex count only grows,
    // so callers compare totals taken before and after a frame.
    return (long) Reflect.call(Reflect.field(game.type(RENDERER), builder), "vertices");
  }

  @Test
  void aWoundedPlayerIsDrawnAtTheDetailOfItsDistance() throws Exception {
    game.run("/authvoxel everyone on");
    game.run("join Eve");
    // Fifteen blocks lies inside the 12 to 18 band.
    game.run("/tp Eve ~ ~ ~15");
    game.run("/damage Eve 4 minecraft:player_attack by Steve");
    game.run("wait 1");
    UUID eve = Body.id(Reflect.player(game, "Eve"));
    assertTrue(voxelPlayer(eve));
    long skin = vertices("SKIN_BUILDER");
    // Both totals are taken before one more frame, which must add skin vertices and no blood
    // vertices.
    long blood = vertices("BLOOD_BUILDER");
    game.run("wait 1");
    // Between 12 and 18 blocks: MEDIUM, the bloody skin faces drawn as plain skin.
    assertTrue(vertices("SKIN_BUILDER") > skin);
    assertEquals(blood, vertices("BLOOD_BUILDER"));
    // Relative coordinates are taken from Steve, who runs the commands, so Eve now stands 3 blocks
    // ahead.
    game.run("/tp Eve ~ ~ ~3");
    game.run("wait 1");
    // The blood total is sampled after the move has had a frame, so the next frame is measured on
    // its own.
    blood = vertices("BLOOD_BUILDER");
    game.run("wait 1");
    assertTrue(vertices("BLOOD_BUILDER") > blood, "within 12 blocks: HIGH, the wound's skin faces drawn in blood");
    // The bone builder is checked the same way, over one more frame.
    long bone = vertices("BONE_BUILDER");
    game.run("wait 1");
    assertTrue(vertices("BONE_BUILDER") > bone, "the flesh and bone under the holed shell");
    game.run("leave Eve");
    game.run("/authvoxel off");
  }

  @Test
  void armorGrowthOfAnAddonAsksForTheWornPieceAndItsAnswerBuildsIt() throws Exception {
    game.run("/authvoxel everyone on");
    game.run("join Fay");
    game.run("/tp Fay ~ ~ ~3");
    game.run("/damage Fay 4 minecraft:player_attack by Steve");
    game.run("wait 1");
    Object fay = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(Reflect.player(game, "Fay"), "getId"));
    Class<?> slot = game.type("net.minecraft.world.entity.EquipmentSlot");
    Object head = slot.getField("HEAD").get(null);
    Object helmet = game.type("net.minecraft.world.item.ItemStack").getConstructor(game.type("net.minecraft.world.level.ItemLike"))
        .newInstance(game.type("net.minecraft.world.item.Items").getField("IRON_HELMET").get(null));
    // The helmet is set on Fay's client copy, not on the server player.
    Reflect.call(fay, "setItemSlot", head, helmet); // as the equipment packet puts it on the client's copy
    List<Object> asked = new ArrayList<>();
    float[] growth = {0f};
    Class<?> hook = game.type(RENDERER + "$ArmorGrowth");
    // The proxy acts as an addon's ArmorGrowth: it records the second argument whenever the first
    // is Fay's client copy and answers with growth[0]. The one-element array lets the lambda see
    // the later change to 1.
    Object addon = Proxy.newProxyInstance(hook.getClassLoader(), new Class<?>[] {hook}, (proxy, method, args) -> {
      if (args[0] == fay) asked.add(args[1]);
      return growth[0];
    });
    // The renderer's own hook is kept in full and put back at the end.
    Object full = Reflect.field(game.type(RENDERER), "armorGrowth");
    game.type(RENDERER).getField("armorGrowth").set(null, addon);
    Object frame = Reflect.call(Reflect.call(game.get("client"), "renderBuffers"), "bufferSource");
    // builder is a private field of the frame's BufferSource, opened with setAccessible so its
    // vertex count can be read.
    Field builder = game.type("net.minecraft.client.renderer.MultiBufferSource$BufferSource").getDeclaredField("builder");
    builder.setAccessible(true);
    Object frameBuilder = builder.get(frame);
    long before = (long) Reflect.call(frameBuilder, "vertices");
    game.run("wait 1");
    // hidden is what one frame adds with growth 0; a frame with growth 1 must add more.
    long hidden = (long) Reflect.call(frameBuilder, "vertices") - before;
    // asked collects every call for Fay during the frame, so this requires exactly one question,
    // for HEAD.
    assertEquals(List.of(head), asked, "asked once, for the one piece worn");
    growth[0] = 1f;
    before = (long) Reflect.call(frameBuilder, "vertices");
    game.run("wait 1");
    assertTrue((long) Reflect.call(frameBuilder, "vertices") - before > hidden, "a grown helmet is drawn");
    game.type(RENDERER).getField("armorGrowth").set(null, full);
    game.run("leave Fay");
    game.run("/authvoxel off");
  }

  @Test
  void theRenderHooksOfAnAddonSettleTheLegsAndDrawOnePartOfAnyBody() throws Exception {
    game.run("join Alex");
    game.run("/tp Alex ~ ~ ~3");
    Object alexServer = Reflect.player(game, "Alex");
    UUID alex = Body.id(alexServer);
    Class<?> part = game.type("com.alvevo.authcore.voxel.common.VoxelBodyPart");
    // The two bottom rows of both legs go: the body sinks by two voxels to stand on what is left.
    for (String leg : new String[] {"RIGHT_LEG", "LEFT_LEG"}) {
      // Rows 10 and 11 of each leg are carved on the server player; the client frames then settle
      // the body.
      Reflect.call(game.type("com.alvevo.authcore.voxel.common.VoxelBodies"), "carveBox", alexServer, part.getField(leg).get(null), 0, 3, 10, 11, 0, 3);
    }
    game.run("wait 5"); // it sinks by at most 0.07 a tick
    Map<?, ?> sinking = (Map<?, ?>) Reflect.field(game.type(RENDERER), "APPOGGIO_ORA");
    // Two rows at 1/16 each give a sink of 0.125, which at no more than 0.07 a tick takes two
    // ticks, so five leave room.
    assertEquals(2 / 16f, ((float[]) sinking.get(alex))[0], 1e-6);
    // gambeAltrui answering true for every player must take the sink back to 0 within three ticks.
    game.type(RENDERER).getField("gambeAltrui").set(null, (Predicate<Object>) p -> true);
    game.run("wait 3");
    assertEquals(0f, ((float[]) sinking.get(alex))[0], 1e-6, "gambeAltrui keeps the body up");
    game.type(RENDERER).getField("gambeAltrui").set(null, (Predicate<Object>) p -> false);

    Object client = game.get("client");
    // renderEntityBone is called directly, outside a frame, with a new PoseStack and the client's
    // buffer source.
    Object buffers = Reflect.call(Reflect.call(client, "renderBuffers"), "bufferSource");
    Object skin = game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance("minecraft:textures/entity/steve.png");
    Object pose = game.type("com.mojang.blaze3d.vertex.PoseStack").getConstructor().newInstance();
    Object alexCopy = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(alexServer, "getId"));
    Object local = client.getClass().getField("player").get(client);
    Object leg = part.getField("RIGHT_LEG").get(null);
    // For Alex's client copy, whose legs were carved, it returns true; for the local player, whose
    // body is whole, false.
    assertEquals(true, Reflect.call(game.type(RENDERER), "renderEntityBone", pose, buffers, 15728880, 0, alexCopy, skin, leg, 0, 11, 0f, 0f));
    assertEquals(false, Reflect.call(game.type(RENDERER), "renderEntityBone", pose, buffers, 15728880, 0, local, skin, leg, 0, 11, 0f, 0f),
        "a whole body has nothing to draw");
    game.run("leave Alex");
  }

  @Test
  void theCorpseAndItsTornPartsAreDrawnWithThePosesTheServerSends() throws Exception {
    game.run("/authvoxel everyone on");
    game.run("/authvoxel dummy spawn bob");
    // The dummy's body is carved and its right arm torn so that a ragdoll and a detached part
    // appear; the three ticks let them and their poses reach the client.
    game.run("/authvoxel damage carve body 20");
    game.run("/authvoxel damage tear right_arm");
    game.run("wait 3");
    Object corpse = Body.all(game, "PlayerRagdollEntity").get(0);
    Object part = Body.all(game, "DetachedBodyPartEntity").get(0);
    Object corpseCopy = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(corpse, "getId"));
    Object partCopy = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(part, "getId"));
    assertNotNull(Reflect.call(corpseCopy, "poseSnapshot"), "message 1 brought the corpse's pose");
    assertNotNull(Reflect.call(partCopy, "poseSnapshot"), "and the part's");
    // The torn right arm must not be shown on the corpse's client copy.
    assertEquals(false, Reflect.call(corpseCopy, "isPartVisible", game.type("com.alvevo.authcore.voxel.common.VoxelBodyPart").getField("RIGHT_ARM").get(null)));
    // The corpse names its damage state by damageStateId, and the client state of that id must
    // have been drawn.
    UUID stateId = (UUID) Reflect.call(corpse, "damageStateId");
    assertTrue(drawn(Body.state(game, stateId, true)));

    // A decal on the ground below the corpse; each of the three draws through the renderer registered for it.
    Object down = game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class).newInstance(0.0, -1.0, 0.0);
    Object above = Reflect.call(Reflect.call(corpse, "position"), "add", 0.0, 0.3, 0.0);
    // The decal is tried from 0.3 above the corpse, pointing straight down, with 0.3f and 600 as
    // the last two arguments.
    Reflect.call(game.type("com.alvevo.authcore.voxel.common.BloodEffects"), "trySpawnDecal", Body.overworld(game), above, down, 0.3f, 600);
    game.run("wait 1");
    Object decal = Body.all(game, "BloodDecalEntity").get(0);
    Object decalCopy = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(decal, "getId"));
    Object dispatcher = Reflect.call(game.get("client"), "getEntityRenderDispatcher");
    // Each client copy is matched to its renderer by the renderer class's simple name.
    assertEquals("VoxelRagdollRenderer", Reflect.call(dispatcher, "getRenderer", corpseCopy).getClass().getSimpleName());
    assertEquals("VoxelDetachedLimbRenderer", Reflect.call(dispatcher, "getRenderer", partCopy).getClass().getSimpleName());
    assertEquals("BloodDecalRenderer", Reflect.call(dispatcher, "getRenderer", decalCopy).getClass().getSimpleName());
    game.run("/authvoxel dummy clear");
    game.run("/authvoxel off");
  }

  @Test
  void theCrosshairTakesThePreciseLimbWithinThreeBlocksAndMissesBeyond() throws Exception {
    game.run("join Alex");
    game.run("/tp Alex ~ ~ ~2");
    // Alex stands 2 blocks along +z, and look 0 0 turns Steve's view that way.
    game.run("look 0 0");
    game.run("wait 2");
    Object client = game.get("client");
    // f_91077_ is read as a public field of the client and must hold an EntityHitResult here.
    Object hit = client.getClass().getField("f_91077_").get(client);
    assertEquals("EntityHitResult", hit.getClass().getSimpleName());
    Object at = Reflect.call(hit, "getLocation");
    // The eye ray meets the near face of Alex's drawn head (8 voxels at 1/16 of the model's 0.9375 scale),
    // inside the vanilla box that begins at 2.2.
    assertEquals(2.5 - 4 * 0.9375 / 16, (double) at.getClass().getField("z").get(at), 1e-3);

    game.run("/tp Alex ~ ~ ~4");
    game.run("wait 1");
    hit = client.getClass().getField("f_91077_").get(client);
    // At 4 blocks, past three, the same field must hold a BlockHitResult and f_91076_ must be
    // null.
    assertEquals("BlockHitResult", hit.getClass().getSimpleName());
    assertNull(client.getClass().getField("f_91076_").get(client));
    game.run("leave Alex");
  }
}
