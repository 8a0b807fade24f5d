/*
 * Drives a running game through text commands and reflection to test the chopsticks kit, which
 * acts only for players whose UUID is in ReidSpec.REID. Setup puts Steve in that set and parks
 * Alex forty blocks east. Each test then holds the chopsticks, spawns AI-less zombies at offsets
 * from Steve, presses keys or runs /divine reid moves, and waits a set number of ticks before
 * reading health, static server and client collections, and pose state. All tests share one game
 * and the static steve reference, so they undo much of what they change: gate membership, spawned
 * mobs, placed blocks, health.
 */
package com.alvevo.authcore.devspec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Reid's kit behind its gate: test code alone puts Steve in ReidSpec.REID; the moves run from the keys. */
class ReidTest extends GameTest {
  /**
   * The server-side player for Steve, read in setup; reassigned after the respawn in the slot-key
   * test, since helpers below read it on every call.
   */
  private static Object steve;

  @BeforeAll
  static void reid() throws Exception {
    steve = Reflect.player(game, "Steve");
    @SuppressWarnings("unchecked")
    Set<UUID> reid = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "REID");
    // Adding his UUID here is what opens the gate; tests that need him outside it remove and
    // re-add the same UUID.
    reid.add((UUID) Reflect.call(steve, "getUUID"));
    game.run("join Alex");
    // Alex stands forty blocks along +X, at Steve's height and Z, so moves aimed along +Z near
    // Steve leave him out; the stomp test brings him to three blocks and sends him back here.
    Reflect.call(Reflect.player(game, "Alex"), "moveTo", (double) Reflect.call(steve, "getX") + 40,
        (double) Reflect.call(steve, "getY"), (double) Reflect.call(steve, "getZ"), 0f, 0f);
  }

  /** A zombie with no AI, {@code ahead} blocks in front of Steve (who looks along +Z). */
  static Object zombie(double ahead) throws Exception {
    return zombie(0, ahead);
  }

  /**
   * Spawns the zombie at Steve's position shifted by side on X and ahead on Z, with yaw 180 so it
   * faces back along -Z toward him; for example zombie(0.5, 6) stands half a block east and six
   * along +Z.
   */
  static Object zombie(double side, double ahead) throws Exception {
    Object level = Reflect.call(steve, "level");
    Object type = Reflect.field(game.type("net.minecraft.world.entity.EntityType"), "ZOMBIE");
    Object z = Reflect.call(type, "create", level);
    double x = (double) Reflect.call(steve, "getX"), y = (double) Reflect.call(steve, "getY"),
        zz = (double) Reflect.call(steve, "getZ");
    Reflect.call(z, "moveTo", x + side, y, zz + ahead, 180f, 0f);
    // Without AI it neither moves nor attacks; tests that need a swing turn AI back on and set its
    // target.
    Reflect.call(z, "setNoAi", true);
    Reflect.call(level, "addFreshEntity", z);
    return z;
  }

  static float health(Object e) throws Exception {
    return (float) Reflect.call(e, "getHealth");
  }

  @Test
  void reidCannotDropTheChopsticks() throws Exception {
    game.run("hold reauthcore:chopsticks");
    assertTrue(game.run("drop").contains("nothing dropped"));
  }

  @Test
  void aTapChainsAJabNearAndBlinksToItFar() throws Exception {
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    Object z = zombie(2);
    game.run("wait 2");
    @SuppressWarnings("unchecked")
    Set<UUID> reid = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "REID");
    // Two passes at the same zombie: first outside the gate, with no pose expected and health
    // still 20; then back inside, where the jab leaves 6.8, i.e. 13.2 damage.
    for (float left : new float[] {20f, 6.8f}) { // outside the gate no move, then his jab
      if (left < 20f) reid.add((UUID) Reflect.call(steve, "getUUID"));
      else reid.remove((UUID) Reflect.call(steve, "getUUID"));
      // Waits up to 80 ticks for any earlier pose to finish, so the key press below can start a
      // fresh move.
      for (int t = 0; t < 80 && posing(); t++) game.run("wait 1"); // an earlier move's pose ends
      game.run("key key.attack 1");
      game.run("wait 2");
      assertEquals(left < 20f, posing()); // the jab's pose on the animation layer
      game.run("wait 6");
      assertEquals(left, health(z), 0.01f);
    }
    Reflect.call(z, "discard");

    double from = (double) Reflect.call(steve, "getZ");
    // Ten blocks ahead is beyond the near jab's reach, so the same tap must take the blink path.
    Object far = zombie(10);
    game.run("wait 20");
    game.run("key key.attack 1"); // a tap at a far target: he blinks to it, then jabs
    game.run("wait 2");
    // A non-empty afterimage list on the client shows the blink was drawn.
    assertTrue(!((List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.ReidAfterimage"), "GHOSTS")).isEmpty());
    game.run("wait 6");
    // The player is looked up again, and he must have covered more than 7 of the 10 blocks toward
    // the target.
    assertTrue((double) Reflect.call(Reflect.player(game, "Steve"), "getZ") > from + 7);
    // The same 6.8 as the near jab: the blink ends in the same 13.2-damage blow.
    assertEquals(6.8f, health(far), 0.01f);
    Reflect.call(far, "discard");
  }

  /** Whether Steve's client plays one of his poses. */
  private static boolean posing() throws Exception {
    // Reads the client's public player field, which is a different object from the server-side
    // steve, and asks ReidAnimBridge whether it is moving.
    Object client = game.get("client");
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.devspec.client.ReidAnimBridge"), "moving",
        client.getClass().getField("player").get(client));
  }

  private static Object moves(String method, Object... args) throws Exception {
    // Calls a static method on ReidMoves; with "of" it returns Steve's per-player state, whose
    // private fields the tests read through get.
    return Reflect.call(game.type("com.alvevo.authcore.devspec.ReidMoves"), method, args);
  }

  private static boolean playing() throws Exception {
    // Cinema.isPlaying tells whether a scene is running for Steve.
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.Cinema"), "isPlaying", steve);
  }

  @Test
  void theSlotKeysSeverLightTheAuraAndYield() throws Exception {
    // Pitch -90 looks straight up, where no target is in sight, so sever acts on his own effects.
    game.run("look 0 -90"); // nothing in sight: sever cuts his own harm
    game.run("hold reauthcore:chopsticks");
    Object slowness = Reflect.field(game.type("net.minecraft.world.effect.MobEffects"), "MOVEMENT_SLOWDOWN");
    // A 600-tick slowness, built through the MobEffectInstance(MobEffect, int) constructor, is his
    // only effect, so an empty list afterwards means sever cleared it.
    Reflect.call(steve, "addEffect", game.type("net.minecraft.world.effect.MobEffectInstance")
        .getConstructor(game.type("net.minecraft.world.effect.MobEffect"), int.class).newInstance(slowness, 600));
    game.run("wait 1");
    game.run("press Z");
    game.run("wait 5");
    assertTrue(((java.util.Collection<?>) Reflect.call(steve, "getActiveEffects")).isEmpty());
    @SuppressWarnings("unchecked")
    java.util.Map<String, long[]> cd = (java.util.Map<String, long[]>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.client.ReidBar"), "CD");
    // The client bar's cooldown map is keyed by move name; sever's array must hold 80 in its
    // second slot.
    assertEquals(80L, cd.get("sever")[1]);
    String frame = game.run("frame"); // his moves on the ability bar, sever cooling down
    assertTrue(frame.contains(" Sever") && frame.contains(" Hundred")
        && java.util.regex.Pattern.compile(",96 [34]\\.\\d").matcher(frame).find(), frame); // the seconds left

    game.run("press I"); // a voice key: the clip plays on the server and holds the queue for its length
    game.run("wait 3");
    @SuppressWarnings("unchecked")
    java.util.Map<UUID, Object> voices = (java.util.Map<UUID, Object>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.ReidVoice"), "VOICES");
    Object voice = voices.get((UUID) Reflect.call(steve, "getUUID"));
    // freeAt later than the current game time shows the clip is still holding the voice queue.
    assertTrue((long) get(voice, "freeAt") > (long) Reflect.call(Reflect.call(steve, "level"), "getGameTime"));

    game.run("look 0 0");
    Object doomed = zombie(6);
    game.run("wait 1");
    game.run("press X"); // the hundred cuts: everything in the field dies at tick 52
    // After four ticks the client must already hold at least 300 cut lines.
    game.run("wait 4");
    assertTrue(((List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.CutLines"), "LINES")).size() >= 300);
    // 4 + 52 ticks after the press is past tick 52, when the field's contents die.
    game.run("wait 52");
    assertTrue(!(boolean) Reflect.call(doomed, "isAlive"));

    game.run("press C"); // the aura, with its scene
    game.run("wait 2");
    // Both the server-side aura flag and a running scene are required.
    assertTrue((boolean) get(moves("of", steve), "aura") && playing());
    @SuppressWarnings("unchecked")
    Set<Integer> lit = (Set<Integer>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.ReidClient"), "AURA");
    assertTrue(lit.contains((int) Reflect.call(steve, "getId")));
    game.run("wait 45");
    game.run("press C");
    game.run("wait 3");
    // The second press turns the aura off on the server and empties the client set.
    assertTrue(!(boolean) get(moves("of", steve), "aura") && lit.isEmpty());

    // Holding slot 4 for 61 ticks must answer with an action-bar message before the tap below
    // starts the scene.
    assertTrue(game.run("key key.reauthcore.slot_4 61").contains("[actionbar]"));
    game.run("wait 1");
    game.run("key key.reauthcore.slot_4 1");
    game.run("wait 3");
    assertTrue(playing());
    game.run("wait 62"); // the scene's rva_die cue, then its end
    assertTrue((boolean) Reflect.call(Reflect.player(game, "Steve"), "isDeadOrDying"));
    game.run("respawn");
    // The respawned player is fetched again, since later tests and helpers read steve.
    steve = Reflect.player(game, "Steve");
    @SuppressWarnings("unchecked")
    Set<UUID> yielding = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "YIELDING");
    assertTrue(yielding.isEmpty()); // back from his death he yields no more
  }

  private static Object get(Object on, String field) throws Exception {
    // getDeclaredField looks only at the object's own class, so a field declared on a superclass
    // throws NoSuchFieldException here.
    java.lang.reflect.Field f = on.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(on);
  }

  @Test
  void theMouseStabsStompsGentlyRushesAndCutsTheSky() throws Exception {
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    Object near = zombie(2);
    game.run("wait 1");
    game.run("key key.use 1"); // a tap: the stab
    game.run("wait 4");
    // The tap stab takes the zombie from 20 to 8, i.e. 12 damage.
    assertEquals(8f, health(near), 0.01f);
    Reflect.call(near, "discard");

    @SuppressWarnings("unchecked")
    Set<UUID> gentle = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "GENTLE");
    // Adding Steve to GENTLE makes his blows stop at 1 health against a player; cleared again
    // below.
    gentle.add((UUID) Reflect.call(steve, "getUUID"));
    Object alex = Reflect.player(game, "Alex");
    Reflect.call(alex, "moveTo", (double) Reflect.call(steve, "getX") + 3, (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ"), 0f, 0f);
    // At 2 health, a full stomp would kill Alex, so 1 health left proves the gentle rule applied.
    Reflect.call(alex, "setHealth", 2f);
    game.run("sneak");
    game.run("key key.use 1"); // sneaking: the stomp
    String out = game.run("wait 10");
    game.run("sneak off");
    assertEquals(1f, health(alex), 0.01f); // a gentle hand leaves a player 1 health
    assertTrue(out.contains("[to Alex]"), out); // and a taunt
    gentle.clear();
    Reflect.call(alex, "setHealth", 20f);
    // Alex goes back to full health and forty blocks east so the rush and sky cut below cannot
    // reach him.
    Reflect.call(alex, "moveTo", (double) Reflect.call(steve, "getX") + 40, (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ"), 0f, 0f);

    Object inPath = zombie(0.5, 6);
    game.run("wait 40");
    game.run("key key.attack 20"); // held: the rush, released through the zombie
    game.run("wait 20");
    // 20 - 3 × 6 = 2: three blows of 6 as he rushes through.
    assertEquals(2f, health(inPath), 0.01f); // three blows of 6
    Reflect.call(inPath, "discard");

    Object far = zombie(12);
    game.run("look 0 0");
    int x = (int) Math.floor((double) Reflect.call(steve, "getX")), y = (int) Math.floor((double) Reflect.call(steve, "getEyeY")),
        z = (int) Math.floor((double) Reflect.call(steve, "getZ"));
    // The stone sits at eye height 20 blocks ahead, past the zombie at 12, so the cut must pass
    // through the zombie and reach the block.
    String wall = x + " " + y + " " + (z + 20); // at eye height, past the zombie
    game.run("/setblock " + wall + " minecraft:stone");
    game.run("wait 1");
    game.run("key key.use 20"); // held and released: the sky cut, through the wall behind
    game.run("wait 4");
    assertTrue(!(boolean) Reflect.call(far, "isAlive"));
    Object pos = game.type("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(x, y, z + 20);
    // The stone's position now being air shows the cut broke it.
    assertTrue((boolean) Reflect.call(Reflect.call(Reflect.call(steve, "level"), "getBlockState", pos), "isAir"));
  }

  @Test
  void withTheChopsticksHeBreaksABlockOnlySneaking() throws Exception {
    game.run("/tp @s 0.5 64 0.5");
    game.run("hold reauthcore:chopsticks");
    // Standing up, mining leaves the grass; sneaking, the same block becomes air.
    assertTrue(game.run("mine 0 63 2").contains("minecraft:grass_block there"));
    game.run("sneak");
    assertTrue(game.run("mine 0 63 2").contains("minecraft:air there"));
    game.run("sneak off");
    // Restores the grass for tests that stand on this ground.
    game.run("/setblock 0 63 2 minecraft:grass_block");
  }

  @Test
  void sneakingAtABlockTheChopsticksUseTheBlockNotTheItem() throws Exception {
    List<Object> seen = new ArrayList<>();
    Class<?> click = game.type("net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickBlock");
    Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "addListener",
        Reflect.field(game.type("net.minecraftforge.eventbus.api.EventPriority"), "LOWEST"), true, click, (Consumer<Object>) seen::add);
    game.run("/tp @s 0.5 64 0.5");
    game.run("hold reauthcore:chopsticks");
    // Pitch 90 looks straight down, at the block under his feet.
    game.run("look 0 90");
    game.run("sneak");
    game.run("wait 1");
    String use = game.run("use"); // the client lets it through only sneaking at a block: the ground under his feet
    assertTrue(use.contains("use on 0 63 0: PASS"), use);
    // The event must allow the block's use and deny the item's.
    assertEquals("ALLOW DENY", Reflect.call(seen.get(0), "getUseBlock") + " " + Reflect.call(seen.get(0), "getUseItem"));
    game.run("sneak off");
    game.run("look 0 0");
  }

  @Test
  void standingStillOnTheGroundHeIdles() throws Exception {
    game.run("/tp @s 0.5 64 0.5");
    Object state = moves("of", steve);
    // an idle comes after 45 to 75 seconds standing still, out of a fight
    for (int i = 0; i < 160 && (long) get(state, "idleUntil") == 0; i++) game.run("wait 20");
    assertTrue((long) get(state, "idleUntil") > 0 && posing()); // its pose plays
  }

  @Test
  void hisTestMovesAnswerHimAloneAndThrowAnArrow() throws Exception {
    Object ops = Reflect.call(game.get("server"), "getPlayerList");
    Object alex = Reflect.call(Reflect.player(game, "Alex"), "getGameProfile");
    Reflect.call(ops, "op", alex);
    // Even an operator outside the gate gets no reid argument: the command tree rejects it.
    assertTrue(game.run("as Alex /divine reid throw").contains("Incorrect argument for command")); // an operator outside the gate
    Reflect.call(ops, "deop", alex);
    assertTrue(game.run("/divine reid nothing").contains("unknown: nothing"));
    game.run("look 0 0");
    // With no arrows held, the throw makes a new one.
    game.run("/divine reid throw"); // nothing caught: a fresh arrow, thrown back along his look
    game.run("wait 6");
    Object arrow = newest("Arrow");
    assertTrue(arrow != null && Reflect.call(arrow, "getOwner") == steve && (double) Reflect.call(arrow, "getBaseDamage") >= 5.0);
    Reflect.call(arrow, "discard");
    List<?> lines = (List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.CutLines"), "LINES");
    // Cleared first, so the count below holds only lines from the channel move.
    lines.clear();
    game.run("/divine reid channel"); // cracks at his feet on the client
    game.run("wait 2");
    assertTrue(lines.size() >= 6);
  }

  /** The newest living entity of a kind in Steve's level. */
  private static Object newest(String kind) throws Exception {
    Object found = null;
    // Matches the exact simple class name, so "Arrow" does not match other arrow classes; keeps
    // the last alive match in the level's iteration order, or null if there is none.
    for (Object e : (java.util.Collection<?>) Reflect.call(Reflect.call(steve, "level"), "entities"))
      if (e.getClass().getSimpleName().equals(kind) && (boolean) Reflect.call(e, "isAlive")) found = e;
    return found;
  }

  /** The count the chopsticks in his hand show (their rva_held custom data). */
  private static int heldCount() throws Exception {
    Object data = Reflect.field(game.type("net.minecraft.core.component.DataComponents"), "CUSTOM_DATA");
    Object empty = Reflect.field(game.type("net.minecraft.world.item.component.CustomData"), "EMPTY");
    // getOrDefault with CustomData.EMPTY avoids a null when the item has no custom data; copyTag
    // gives its compound tag.
    Object tag = Reflect.call(Reflect.call(Reflect.call(steve, "getMainHandItem"), "getOrDefault", data, empty), "copyTag");
    // A missing rva_held compound or missing n reads as 0 through the tag's default getters.
    return (int) Reflect.call(Reflect.call(tag, "getCompound", "rva_held"), "getInt", "n");
  }

  @Test
  void heCatchesTheSkeletonsArrowsAndThrowsThemBack() throws Exception {
    game.run("/tp @s 0.5 64 0.5");
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    float before = health(steve);
    game.run("/divine reid arrow"); // a skeleton with a bow, twelve blocks ahead
    Object skeleton = newest("Skeleton");
    String out = "";
    // Steps one tick at a time, up to 120 ticks, until two arrows are held, keeping all output for
    // the action-bar check.
    for (int t = 0; t < 120 && heldCount() < 2; t++) out += game.run("wait 1");
    assertTrue(out.contains("[actionbar] Arrows held: 2"), out);
    assertEquals(2, heldCount());
    // Catching both arrows left his health untouched.
    assertEquals(before, health(steve), 0.01f);
    game.run("key key.reauthcore.slot_4 1"); // a tap throws the newest back at the skeleton
    game.run("wait 8");
    // One of the two thrown: one left, and that throw killed the skeleton.
    assertEquals(1, heldCount());
    assertTrue(!(boolean) Reflect.call(skeleton, "isAlive"));
    game.run("key key.reauthcore.slot_4 20"); // held: all that is left
    out = game.run("wait 6");
    // The held key throws the rest: the count reaches 0 both on the item and in the message.
    assertTrue(out.contains("[actionbar] Arrows held: 0") && heldCount() == 0, out);
    Object arrow = newest("Arrow");
    assertTrue(arrow != null && Reflect.call(arrow, "getOwner") == steve);
    Reflect.call(arrow, "discard");
  }

  /** A sparring zombie (sword or none) from his test move, moved into its reach in front of him. */
  private static Object sparring(String move) throws Exception {
    // Runs the named test move, then moves the newest zombie one block ahead of him, facing back
    // at him, so its blow lands on the next swing.
    game.run("/divine reid " + move);
    Object z = newest("Zombie");
    Reflect.call(z, "moveTo", (double) Reflect.call(steve, "getX"), (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ") + 1, 180f, 0f);
    return z;
  }

  @Test
  void heCatchesASwordAndParriesABareBlowWhichHurtsAnyoneElse() throws Exception {
    game.run("/tp @s 0.5 64 0.5");
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    float before = health(steve);
    List<?> sparks = (List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.CutLines"), "SPARKS");
    // Sparks and timed screen cues are cleared so the checks below count only this exchange.
    sparks.clear();
    java.util.Collection<?> cues = (java.util.Collection<?>) Reflect.field(game.type("com.alvevo.authcore.client.fx.CoreFx"), "TIMED");
    cues.clear();
    Object sword = sparring("catch");
    game.run("wait 1");
    // A sword caught: at least 18 sparks and no timed cue.
    assertTrue(sparks.size() >= 18 && cues.isEmpty()); // caught in the sticks: steel sparks, no flash
    Reflect.call(sword, "discard");
    game.run("wait 3");
    Object bare = sparring("parry");
    game.run("wait 1");
    // A bare blow parried: exactly one timed cue and no damage.
    assertEquals(1, cues.size()); // parried: his screen flashes
    assertEquals(before, health(steve), 0.01f);
    @SuppressWarnings("unchecked")
    Set<UUID> reid = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "REID");
    // Outside the gate for 21 ticks, long enough for the same zombie to swing again; he is
    // re-added so later tests still find him inside.
    reid.remove((UUID) Reflect.call(steve, "getUUID"));
    game.run("wait 21");
    reid.add((UUID) Reflect.call(steve, "getUUID"));
    assertTrue(health(steve) < before); // outside the gate the same blow lands
    Reflect.call(bare, "discard");
    Reflect.call(steve, "setHealth", 20f);
  }

  private static String motion(Object e) throws Exception {
    Object v = Reflect.call(e, "getDeltaMovement");
    double[] xyz = new double[3];
    // rounded through a long, which has no -0, so -0.001 prints as 0.00
    for (int i = 0; i < 3; i++) xyz[i] = Math.round(v.getClass().getField("xyz".substring(i, i + 1)).getDouble(v) * 100) / 100.0;
    // Locale.ROOT fixes the decimal point so the string matches the expected text anywhere.
    return String.format(java.util.Locale.ROOT, "(%.2f, %.2f, %.2f)", xyz[0], xyz[1], xyz[2]);
  }

  @Test
  void aBlowFromBehindIsDodgedALowOneHoppedAndOneDuringAChargeBreaksIt() throws Exception {
    game.run("/tp @s 0.5 64 0.5");
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    float before = health(steve);
    Object client = game.get("client");
    Object me = client.getClass().getField("player").get(client);
    Object back = zombie(0, -1);
    // AI is turned back on and aimed at Steve so the zombie swings from behind.
    Reflect.call(back, "setNoAi", false);
    Reflect.call(back, "setTarget", steve);
    game.run("wait 1");
    // The client player's yaw must be ±180, facing -Z toward the zombie.
    assertEquals(180f, Math.abs((float) Reflect.call(me, "getYRot")), 0.01f); // turned to face it
    assertEquals("(-0.76, 0.12, 0.00)", motion(me)); // stepping to his left, west
    assertTrue(posing());
    assertEquals(before, health(steve), 0.01f);
    Reflect.call(back, "discard");

    game.run("/setblock 0 64 0 minecraft:stone");
    // Steve stands on a placed stone one block up while the zombie stays at ground level one block
    // along -Z, so its blow comes from below him.
    game.run("/tp @s 0.5 65 0.5");
    game.run("look 0 0");
    Object low = zombie(0, -1);
    Reflect.call(low, "moveTo", 0.5, 64.0, -0.5, 0f, 0f);
    Reflect.call(low, "setNoAi", false);
    Reflect.call(low, "setTarget", steve);
    game.run("wait 1");
    // +0.48 on Z moves him away from the zombie at -Z, with a 0.45 lift.
    assertEquals("(0.00, 0.45, 0.48)", motion(me)); // he hops back over the low blow
    assertEquals(before, health(steve), 0.01f);
    Reflect.call(low, "discard");
    game.run("/setblock 0 64 0 minecraft:air");

    game.run("/tp @s 0.5 64 0.5");
    game.run("look 0 0");
    ((java.util.Map<?, ?>) get(moves("of", steve), "cd")).clear();
    Object bare = sparring("parry");
    game.run("key key.use 30"); // the sky's charge, hit twenty ticks after the first parry
    game.run("wait 3");
    assertTrue(health(steve) < before);
    // With the cooldown map still empty, the charge never became a cut.
    assertTrue(((java.util.Map<?, ?>) get(moves("of", steve), "cd")).isEmpty()); // the charge broke: no cut
    Reflect.call(bare, "discard");
    Reflect.call(steve, "setHealth", 20f);
  }

  @Test
  void aPlayersBlowOpensAFightAndHeSaysWhoHeIs() throws Exception {
    game.run("wait 1");
    @SuppressWarnings("unchecked")
    java.util.Map<UUID, Object> voices = (java.util.Map<UUID, Object>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.ReidVoice"), "VOICES");
    // Removed first, so any voice entry read below comes only from this blow.
    voices.remove((UUID) Reflect.call(steve, "getUUID"));
    game.run("/damage Steve 1 minecraft:player_attack by Alex");
    Object voice = voices.get((UUID) Reflect.call(steve, "getUUID"));
    // The first queued line after a player's blow must be "who".
    assertEquals("who", ((java.util.Deque<?>) get(voice, "queue")).peekFirst());
  }

  @Test
  void aLateViewerIsToldHisAuraIsOn() throws Exception {
    game.run("join Bob");
    Object bob = Reflect.player(game, "Bob");
    @SuppressWarnings("unchecked")
    Set<UUID> reid = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "REID");
    // Bob joins the gate so the test move can light his aura.
    reid.add((UUID) Reflect.call(bob, "getUUID"));
    Class<?> level = game.type("net.minecraft.world.level.Level");
    Object server = game.get("server");
    Reflect.call(bob, "teleportTo", Reflect.call(server, "getLevel", Reflect.field(level, "NETHER")), 0.5, 64.0, 0.5, 0f, 0f);
    // In the Nether, Steve's client does not track Bob, so the aura_on message has no viewer
    // there.
    moves("test", bob, "aura"); // lit where Steve does not see him
    game.run("wait 2");
    @SuppressWarnings("unchecked")
    Set<Integer> lit = (Set<Integer>) Reflect.field(game.type("com.alvevo.authcore.devspec.client.ReidClient"), "AURA");
    int id = (int) Reflect.call(bob, "getId");
    assertTrue(!lit.contains(id));
    // At 5.5 in the overworld, five blocks from Steve's spot, Steve's client begins tracking Bob
    // and must be told the aura is on.
    Reflect.call(bob, "teleportTo", Reflect.call(server, "overworld"), 5.5, 64.0, 0.5, 0f, 0f);
    game.run("wait 2");
    assertTrue(lit.contains(id)); // Steve starts tracking him: aura_on to him alone
    // Toggles Bob's aura off before he leaves; his UUID then leaves the gate.
    moves("test", bob, "aura");
    game.run("wait 2");
    game.run("leave Bob");
    reid.remove((UUID) Reflect.call(bob, "getUUID"));
  }

  @Test
  void inFormHeRefusesSeizesAndIsImmune() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    Class<?> seize = game.type("com.alvevo.authcore.api.Seize");
    // Refusal depends on the order of the arguments: true with Steve first, false with Alex first.
    assertTrue((boolean) Reflect.call(seize, "refuses", steve, alex, "grab"));
    assertTrue(!(boolean) Reflect.call(seize, "refuses", alex, steve, "grab"));
    Class<?> immunity = game.type("com.alvevo.authcore.api.Immunity");
    Object emotion = Reflect.field(game.type("com.alvevo.authcore.api.Immunity$Kind"), "EMOTION");
    // Only the player in the gate has EMOTION immunity.
    assertTrue((boolean) Reflect.call(immunity, "has", steve, emotion));
    assertTrue(!(boolean) Reflect.call(immunity, "has", alex, emotion));
  }
}
