/*
 * Tests the Knight spec in the shared game by putting player UUIDs into KnightSpec.KNIGHTS, then
 * driving the knife, form changes, battles and drawing through commands, key presses and
 * reflective reads of server and client state. knights, inForm, clientForm, battleOf and spec
 * reach KnightSpec, RkBattle and the client classes by name, and get and set open a battle's
 * private fields. Steve joins the set once for the class. Alex is added only inside tests, which
 * put him in form and afterwards take him out of form, out of the set and away. Battle states are
 * compared as raw numbers.
 */
package com.alvevo.authcore.devspec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The Knight behind his gate: test code alone puts Steve in KnightSpec.KNIGHTS; Alex stays outside. */
class KnightTest extends GameTest {
  /**
   * Steve's server player, read once and used as the reference point for positions, ids and
   * battles.
   */
  private static Object steve;

  @BeforeAll
  static void knight() throws Exception {
    steve = Reflect.player(game, "Steve");
    // Steve is added once for the whole class; the one test that removes him adds him back.
    knights().add((UUID) Reflect.call(steve, "getUUID"));
    game.run("join Alex");
    away();
  }

  /** Alex out of Steve's way. */
  static void away() throws Exception {
    // Puts Alex 30 blocks along +X from Steve at Steve's height, with yaw and pitch 0.
    Reflect.call(Reflect.player(game, "Alex"), "moveTo", (double) Reflect.call(steve, "getX") + 30,
        (double) Reflect.call(steve, "getY"), (double) Reflect.call(steve, "getZ"), 0f, 0f);
  }

  @SuppressWarnings("unchecked")
  static Set<UUID> knights() throws Exception {
    // This is the live set held by the static field, so adding and removing entries here changes
    // who the game treats as a Knight.
    return (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), "KNIGHTS");
  }

  static Object knife() throws Exception {
    // BLACK_KNIFE holds a registry object, so get is called to reach the item, which is then
    // wrapped in a new stack of one.
    Object item = Reflect.call(Reflect.field(game.type("com.alvevo.authcore.ModItems"), "BLACK_KNIFE"), "get");
    return game.type("net.minecraft.world.item.ItemStack").getConstructor(game.type("net.minecraft.world.level.ItemLike"))
        .newInstance(item);
  }

  static boolean inForm() throws Exception {
    // Server-side form check, which the tests compare with the client-side clientForm.
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), "inForm", steve);
  }

  @SuppressWarnings("unchecked")
  static boolean clientForm() throws Exception {
    // The client tracks forms by entity id, so Steve's network id is looked up, not his UUID.
    Set<Integer> forms = (Set<Integer>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.RkClient"), "FORMS");
    return forms.contains((int) Reflect.call(steve, "getId"));
  }

  @Test
  void theKnifeStaysWithTheKnightAlone() throws Exception {
    game.run("hold reauthcore:black_knife");
    assertTrue(game.run("drop").contains("nothing dropped"));
    Object alex = Reflect.player(game, "Alex");
    Object inventory = Reflect.call(alex, "getInventory");
    // Alex is not in KNIGHTS, so one tick after the knife is added, his inventory must be empty.
    Reflect.call(inventory, "add", knife());
    game.run("wait 1");
    assertTrue((boolean) Reflect.call(inventory, "isEmpty")); // taken from a non-Knight
    // Steve leaves the set only for the next use, then is added back.
    knights().remove((UUID) Reflect.call(steve, "getUUID"));
    assertTrue(game.run("use").contains("PASS")); // the knife does nothing outside the gate
    knights().add((UUID) Reflect.call(steve, "getUUID"));
    // drop returns the dropped item entity, which one tick later must be removed.
    Object dropped = Reflect.call(steve, "drop", knife(), false);
    game.run("wait 1");
    assertTrue((boolean) Reflect.call(dropped, "isRemoved")); // a dropped knife vanishes
  }

  @Test
  void holdingTheKnifeTogglesTheForm() throws Exception {
    game.run("hold reauthcore:black_knife");
    // me is the client's local player, needed to read the knife's item property the way it is
    // drawn.
    Object client = game.get("client"), me = client.getClass().getField("player").get(client);
    // rite is the rk_rite property registered for the knife; unclampedCall reads it for a stack, a
    // level and a holder.
    Object rite = Reflect.call(game.type("net.minecraft.client.renderer.item.ItemProperties"), "getProperty",
        Reflect.call(Reflect.field(game.type("com.alvevo.authcore.ModItems"), "BLACK_KNIFE"), "get"),
        Reflect.call(game.type("net.minecraft.resources.ResourceLocation"), "tryParse", "reauthcore:rk_rite"));
    // Two rounds check both directions from whatever form Steve starts in: in and out, or out and
    // in.
    for (int k = 0; k < 2; k++) {
      boolean was = inForm();
      game.run("use");
      game.run("wait 2"); // out of form the stab's pose plays: the knife's rk_rite reads 1
      assertEquals(was ? 0f : 1f, Reflect.call(rite, "unclampedCall", knife(), Reflect.call(me, "level"), me, 0));
      // Together with the 2 ticks above this makes 25 ticks after the use, by which time the form
      // has changed on both server and client.
      game.run("wait 23");
      assertTrue(inForm() != was && clientForm() != was);
      if (!was) { // his transform's smoke, and his echoes every 3 ticks in form
        assertTrue(!((List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightSmoke"), "PUFFS")).isEmpty());
        assertTrue(!((List<?>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightRender"), "GHOSTS")).isEmpty());
      }
    }
    // Two toggles return Steve to the form he started in, so if that was out of form, one more use
    // and 25 ticks put him in.
    if (!inForm()) { game.run("use"); game.run("wait 25"); }
    game.run("key key.attack 1"); // in form, an attack click is the knight's blow on every client that sees him
    game.run("wait 2");
    @SuppressWarnings("unchecked")
    java.util.Map<Integer, ?> acts = (java.util.Map<Integer, ?>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightRender"), "ACTS");
    // ACTS maps entity ids to what is being played, and Steve's entry must have attack as its
    // anim.
    assertEquals("attack", get(acts.get((int) Reflect.call(steve, "getId")), "anim"));
  }

  private static Object spec(String method, Object... args) throws Exception {
    // Calls a static KnightSpec method such as toggleForm or engage, with a player as the first
    // argument.
    return Reflect.call(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), method, args);
  }

  private static Object battleOf(Object player) throws Exception {
    // The tests expect null from this once a battle has ended.
    return Reflect.call(game.type("com.alvevo.authcore.devspec.knight.RkBattle"), "of", player);
  }

  private static Object get(Object on, String field) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, not inherited ones.
    java.lang.reflect.Field f = on.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(on);
  }

  private static String screenName() throws Exception {
    Object client = game.get("client");
    Object s = client.getClass().getField("screen").get(client);
    // Gives the simple class name of the client's open screen, or none when no screen is open.
    return s == null ? "none" : s.getClass().getSimpleName();
  }

  /** Steve in form, knife in hand, looking along +Z at a new entity {@code ahead} blocks away. */
  private static Object spawnInForm(String type, double ahead) throws Exception {
    // Yaw 0 faces +Z, where the new entity is placed ahead blocks away with yaw 180, facing back
    // at Steve.
    game.run("look 0 0");
    game.run("hold reauthcore:black_knife");
    if (!inForm()) { game.run("use"); game.run("wait 25"); }
    Object level = Reflect.call(steve, "level");
    Object e = Reflect.call(Reflect.field(game.type("net.minecraft.world.entity.EntityType"), type), "create", level);
    Reflect.call(e, "moveTo", (double) Reflect.call(steve, "getX"), (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ") + ahead, 180f, 0f);
    // Only a zombie has its AI turned off, so it stays where it was placed.
    if (e.getClass().getSimpleName().equals("Zombie")) Reflect.call(e, "setNoAi", true);
    Reflect.call(level, "addFreshEntity", e);
    return e;
  }

  @Test
  void aBattleAgainstAStandRunsItsTurnsAndTheKnightFlees() throws Exception {
    spawnInForm("ARMOR_STAND", 3);
    // Using the knife while sneaking engages what is ahead, here the stand 3 blocks away.
    game.run("sneak");
    game.run("use");
    game.run("sneak off");
    game.run("wait 1");
    Object battle = battleOf(steve);
    assertTrue(battle != null);
    assertEquals("BattleScreen", screenName());
    assertTrue(((java.util.Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightRender"), "MARKS"))
        .containsKey(Reflect.call(((List<?>) get(battle, "party")).get(0), "getId"))); // a heart over the one he engaged
    // The first turn starts in state 1.
    assertEquals(1, get(battle, "state"));
    game.run("press Z"); // the Knight's picker: auto
    game.run("wait 2");
    assertEquals(3, get(battle, "state")); // the stand defended at once: its action is told
    game.run("wait 30");
    // After 30 ticks the Knight's attack is running in state 4, and it is stars.
    assertEquals(4, get(battle, "state"));
    assertEquals("stars", get(battle, "attackId"));
    // After 400 more ticks the attack has ended and turn 2 starts back in state 1.
    game.run("wait 400");
    assertEquals(1, get(battle, "state"));
    assertEquals(2, get(battle, "turn"));
    // Escape, Right, then Z is the leave sequence.
    game.run("press ESCAPE");
    game.run("press RIGHT");
    game.run("press Z"); // yes, leave: the Knight flees
    // 61 ticks let the closing battle be dropped, after which battleOf returns null.
    game.run("wait 61");
    assertEquals(null, battleOf(steve));
  }

  @Test
  void aMemberFightsDodgesAndFlees() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    knights().add((UUID) Reflect.call(alex, "getUUID"));
    // In these tests toggleForm with false puts a player in form and with true takes him out of
    // it.
    spec("toggleForm", alex, false);
    double x = (double) Reflect.call(steve, "getX"), y = (double) Reflect.call(steve, "getY"),
        z = (double) Reflect.call(steve, "getZ");
    // Alex stands 3 blocks from Steve along -Z and engages him, so the battle is Steve's as well.
    Reflect.call(alex, "moveTo", x, y, z - 3, 0f, 0f);
    spec("engage", alex, 1);
    game.run("wait 1");
    Object battle = battleOf(steve);
    assertEquals("BattleScreen", screenName());
    game.run("press Z"); // FIGHT
    game.run("press Z"); // the one target
    game.run("wait 600"); // the Knight never picks: auto
    assertEquals(2, get(battle, "state"));
    // The 33 ticks into state 2 time the Z press that stops the bar.
    game.run("wait 33");
    game.run("press Z"); // stop the bar near its mark
    game.run("wait 1");
    // The blow must have taken the battle's kHp below 1400.
    assertTrue((float) get(battle, "kHp") < 1400f, "kHp " + get(battle, "kHp"));
    game.run("wait 31");
    // The leave sequence works in state 4 too; one tick later the battle is gone and no screen is
    // open.
    assertEquals(4, get(battle, "state"));
    game.run("press ESCAPE");
    game.run("press RIGHT");
    game.run("press Z");
    game.run("wait 1");
    assertEquals(null, battleOf(steve));
    assertEquals("none", screenName());
    // 60 ticks let the closing battle finish before Alex leaves form.
    game.run("wait 60"); // the battle closes
    spec("toggleForm", alex, true);
    knights().remove((UUID) Reflect.call(alex, "getUUID"));
    away();
  }

  @Test
  void theWheelCastsTheStarsAloneAndTheirCrystalsHurt() throws Exception {
    // The zombie starts at 20 health, which the stars must lower.
    Object zombie = spawnInForm("ZOMBIE", 5);
    // Clicking first rests the pointer on the top entry, so the wheel that C opens finds it there.
    game.run("click 213 45"); // the pointer rests on the wheel's top entry, the stars
    game.run("press C");
    game.run("wait 1");
    assertEquals("KnightWheelScreen", screenName());
    game.run("click 213 45");
    game.run("wait 300");
    assertTrue((float) Reflect.call(zombie, "getHealth") < 20f);
    @SuppressWarnings("unchecked")
    java.util.Map<Integer, long[]> cd = (java.util.Map<Integer, long[]>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightBar"), "CD");
    // After the cast, KnightBar's CD entry for key 2 holds 40 in its second slot.
    assertEquals(40L, cd.get(2)[1]);
    game.run("press C");
    game.run("wait 1");
    game.run("click 213 195"); // the bottom entry is not ready
    assertTrue(game.run("wait 1").contains("* Not yet."));
    // The zombie is discarded so it is gone before later tests run.
    Reflect.call(zombie, "discard");
  }

  @Test
  void inFormAPlayerIsDrawnAsTheKnight() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    knights().add((UUID) Reflect.call(alex, "getUUID"));
    game.run("look 0 0");
    // Alex stands 4 blocks ahead, facing Steve, who looks along +Z, so Alex is inside Steve's
    // frame.
    Reflect.call(alex, "moveTo", (double) Reflect.call(steve, "getX"), (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ") + 4, 180f, 0f);
    game.run("wait 2");
    assertTrue(game.run("frame").contains(" Alex")); // the player, with his name tag
    spec("toggleForm", alex, false);
    game.run("wait 2");
    assertFalse(game.run("frame").contains(" Alex")); // the knight model in his place
    spec("toggleForm", alex, true);
    knights().remove((UUID) Reflect.call(alex, "getUUID"));
    away();
  }

  @Test
  void onlookersLearnHisFormLateAndWatchHisBattleInTheWorld() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    knights().add((UUID) Reflect.call(alex, "getUUID"));
    Object server = game.get("server");
    // Alex is sent to the Nether first, so his form change happens where Steve's client does not
    // track him.
    Reflect.call(alex, "teleportTo", Reflect.call(server, "getLevel",
        Reflect.field(game.type("net.minecraft.world.level.Level"), "NETHER")), 0.5, 64.0, 0.5, 0f, 0f);
    spec("toggleForm", alex, false); // where Steve does not see him
    game.run("wait 2");
    @SuppressWarnings("unchecked")
    Set<Integer> forms = (Set<Integer>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.RkClient"), "FORMS");
    assertFalse(forms.contains((int) Reflect.call(alex, "getId")));
    double x = (double) Reflect.call(steve, "getX"), y = (double) Reflect.call(steve, "getY"),
        z = (double) Reflect.call(steve, "getZ");
    // Bringing Alex 6 blocks from Steve in the overworld makes Steve's client track him; two ticks
    // later FORMS holds his id.
    Reflect.call(alex, "teleportTo", Reflect.call(server, "overworld"), x + 6, y, z, 0f, 0f);
    game.run("wait 2");
    assertTrue(forms.contains((int) Reflect.call(alex, "getId"))); // told when Steve starts seeing him

    Object level = Reflect.call(steve, "level");
    // The stand is 3 blocks from Alex along +Z and gives him something to engage.
    Object stand = Reflect.call(Reflect.field(game.type("net.minecraft.world.entity.EntityType"), "ARMOR_STAND"), "create", level);
    Reflect.call(stand, "moveTo", x + 6, y, z + 3, 180f, 0f);
    Reflect.call(level, "addFreshEntity", stand);
    spec("engage", alex, 1);
    game.run("wait 640"); // the Knight never picks: auto, then his attack, drawn over them in every frame
    @SuppressWarnings("unchecked")
    java.util.Map<Integer, ?> battles = (java.util.Map<Integer, ?>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.RkClient"), "BATTLES");
    // RkClient keeps battle views keyed by the battle's id, read here from Alex's server battle.
    // Steve's view must have a board while Steve has no screen open.
    Object view = battles.get((int) get(battleOf(alex), "id"));
    assertTrue(view != null && get(view, "board") != null && screenName().equals("none"));
    Reflect.call(alex, "teleportTo", Reflect.call(server, "overworld"), x + 106, y, z, 0f, 0f); // out of Steve's reach
    Reflect.call(stand, "discard"); // nobody left: the battle ends
    game.run("wait 2");
    assertEquals("left", get(view, "result")); // and Steve, who watched it, hears so
    // 59 more ticks finish the closing before Alex leaves form.
    game.run("wait 59");
    spec("toggleForm", alex, true);
    knights().remove((UUID) Reflect.call(alex, "getUUID"));
    away();
  }

  @Test
  void bulletsHurtLessWhenDefendingMoreWhenCanonAndALastHitLoses() throws Exception {
    // This battle is used only as a target for direct hurt calls, not played through its turns.
    spawnInForm("ARMOR_STAND", 3);
    game.run("sneak");
    game.run("use");
    game.run("sneak off");
    Object battle = battleOf(steve);
    float[] hp = (float[]) get(battle, "hp");
    // From 140, hp falls by 23: 75 less 6 is 69, and a third of 69 is 23, which leaves 117.
    Reflect.call(battle, "hurt", 0, 75f); // 75 less 6, a third of it
    assertEquals(117f, hp[0]);
    ((boolean[]) get(battle, "defending"))[0] = true;
    // A third off 23 leaves about 15.3; hp lands on the whole number 102.
    Reflect.call(battle, "hurt", 0, 75f); // and a third off that
    assertEquals(102f, hp[0]);
    // A negative amount acts as a fraction: -0.5 is half of 102, which is 51, and defending takes
    // a third off that, 34, leaving 68.
    Reflect.call(battle, "hurt", 0, -0.5f); // half of what is left, defended
    assertEquals(68f, hp[0]);
    @SuppressWarnings("unchecked")
    Set<UUID> canon = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), "CANON");
    canon.add((UUID) Reflect.call(steve, "getUUID"));
    // For a canon Knight the third is not taken, so the full 69 less a third for defending is 46,
    // and hp falls to 22.
    Reflect.call(battle, "hurt", 0, 75f); // the full 69, defended
    assertEquals(22f, hp[0]);
    canon.clear();
    // 206 is far past the 22 left, so Steve is marked out and the result is lost.
    Reflect.call(battle, "hurt", 0, 206f);
    assertEquals(1, ((int[]) get(battle, "out"))[0]);
    assertEquals("lost", get(battle, "result"));
    game.run("wait 61");
    assertEquals(null, battleOf(steve));
  }

  /** Ticks until the battle is in {@code state}, at most {@code max} ticks. */
  private static void until(Object battle, int state, int max) throws Exception {
    // Polls in steps of 10 ticks, so it can pass the change by up to 9 ticks and stops after at
    // most max ticks rounded up to a multiple of 10, then asserts the state.
    for (int t = 0; t < max && (int) get(battle, "state") != state; t += 10) game.run("wait 10");
    assertEquals(state, get(battle, "state"));
  }

  @Test
  void aMemberDefendsEatsAndSpares() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    knights().add((UUID) Reflect.call(alex, "getUUID"));
    spec("toggleForm", alex, false);
    Reflect.call(alex, "moveTo", (double) Reflect.call(steve, "getX"), (double) Reflect.call(steve, "getY"),
        (double) Reflect.call(steve, "getZ") - 3, 0f, 0f);
    game.run("hold minecraft:bread");
    spec("engage", alex, 1);
    game.run("wait 1");
    Object battle = battleOf(steve);
    float[] hp = (float[]) get(battle, "hp");
    float[] tp = (float[]) get(battle, "tp");
    // Four presses right move the menu from its first entry to DEFEND.
    for (int i = 0; i < 4; i++) game.run("press RIGHT");
    game.run("press Z"); // DEFEND
    game.run("wait 600"); // the Knight never picks
    // After defending, Steve's tp reads 16.
    assertEquals(16f, tp[0]);
    assertTrue(((String) get(battle, "text")).contains("Steve defended."));
    // The next action needs a new turn, so the test waits up to 2000 ticks for state 1.
    until(battle, 1, 2000);

    // At 100, the 50 that bread heals would pass the 140 maximum, so the result must stop at 140.
    hp[0] = 100f;
    // From DEFEND, two presses left reach ITEMS.
    game.run("press LEFT");
    game.run("press LEFT");
    game.run("press Z"); // ITEMS
    game.run("press Z"); // the bread in the first slot
    game.run("wait 600");
    assertEquals(140f, hp[0]); // bread heals 50, up to the most
    // The bread in Steve's hand was used up.
    assertTrue((boolean) Reflect.call(Reflect.call(steve, "getMainHandItem"), "isEmpty"));
    until(battle, 1, 2000);

    // One press right from ITEMS reaches SPARE.
    game.run("press RIGHT");
    game.run("press Z"); // SPARE
    game.run("press Z"); // the one target
    game.run("wait 600");
    assertTrue(((String) get(battle, "text")).contains("coughed")); // his guard is up
    game.run("press ESCAPE");
    game.run("press RIGHT");
    game.run("press Z");
    game.run("wait 61");
    assertEquals(null, battleOf(steve));
    spec("toggleForm", alex, true);
    knights().remove((UUID) Reflect.call(alex, "getUUID"));
    away();
  }

  private static void set(Object on, String field, Object value) throws Exception {
    // Writes a field declared on the object's own class, which is used to jump a battle straight
    // to a phase and turn.
    java.lang.reflect.Field f = on.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(on, value);
  }

  @Test
  void hisGlowingHandsLowerHisGuardAndSurvivingHisRoarWins() throws Exception {
    spawnInForm("ARMOR_STAND", 3);
    game.run("sneak");
    game.run("use");
    game.run("sneak off");
    Object battle = battleOf(steve);
    set(battle, "phase", 4); // his last phase, at its second turn
    set(battle, "turn", 2);
    game.run("wait 1");
    game.run("press Z"); // auto
    until(battle, 4, 100);
    // At this phase and turn the Knight's attack is none.
    assertEquals("none", get(battle, "attackId"));
    until(battle, 1, 1000);
    // The lowest bit of flags is set together with the lowered-guard message.
    assertEquals(1, (int) get(battle, "flags") & 1);
    assertEquals("* The enemy suddenly let down its guard!", get(battle, "text"));
    ((float[]) get(battle, "hp"))[0] = 1e6f; // the stand outlasts whatever hits it
    // Z picks auto again for the next turn.
    game.run("press Z");
    until(battle, 4, 100);
    assertEquals("roaring", get(battle, "attackId"));
    @SuppressWarnings("unchecked")
    java.util.Map<Integer, ?> acts = (java.util.Map<Integer, ?>)
        Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.KnightRender"), "ACTS");
    // During the roaring attack, Steve's entry in ACTS plays roar.
    assertEquals("roar", get(acts.get((int) Reflect.call(steve, "getId")), "anim"));
    // Waits up to 3000 ticks, in steps of 20, for a result; with the stand's hp this high it must
    // be won.
    for (int t = 0; t < 3000 && get(battle, "result") == null; t += 20) game.run("wait 20");
    assertEquals("won", get(battle, "result"));
    // 61 ticks let the battle close before the next test.
    game.run("wait 61");
  }
}
