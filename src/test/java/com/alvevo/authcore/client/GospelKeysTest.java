/*
 * Drives the mod's client through GameHarness as a player would: each test sends key presses,
 * clicks, scrolls and drags with game.run, then checks the open screen, text drawn in the frame,
 * values read by reflection and the TOML and options.txt files under run. The private helpers turn
 * a row label or ribbon index into screen coordinates by reading the open screen's bookX, bookY,
 * bookH, scroll and rows fields, so they only work while a screen with those fields is open. setUp
 * prepares Steve once for the class, and close runs after every test, so later tests find the
 * Gospel on again even after one turns it off.
 */
package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameHarness;
import standin.GameTest;
import standin.Reflect;

/** The mod's keys and the Gospel, driven as a player does: key presses and clicks on the open book. */
class GospelKeysTest extends GameTest {
  /**
   * The Authority id that setUp gives the affinity command and the first binding.
   */
  private static final String GREED = "reauthgreed:greed";
  /**
   * Ribbon labels in on-screen order; ribbon(i) sums the widths of the labels before i, so this
   * order and spelling must match the book, and ribbon indexes count from 0 at Authorities.
   */
  private static final String[] RIBBONS = {"Authorities", "Keys", "HUD", "Settings", "Stack"};

  /**
   * Runs once for the whole class, so every test sees Steve bound to greed and charity after the
   * affinity command for greed with 100; the trailing wait lets a tick pass after the commands.
   */
  @BeforeAll
  static void setUp() throws Exception {
    game.run("/auth affinity 100 " + GREED);
    game.run("/auth bind Steve " + GREED);
    game.run("/auth bind Steve reauthgreed:charity");
    game.run("wait 1");
  }

  /**
   * After every test this calls m_91152_ on the client with null, then sets MenuConfig.GOSPEL back
   * to true, since the first test turns the Gospel off and the tests that open it with its key
   * need it on.
   */
  @AfterEach
  void close() throws Exception {
    Reflect.call(client(), "m_91152_", (Object) null);
    Class<?> menu = game.type("com.alvevo.authcore.client.MenuConfig");
    Reflect.call(menu, "set", menu.getField("GOSPEL").get(null), true);
  }

  @Test
  void theGospelOpensOnItsKeyAndItsSettingsWriteTheConfigFiles() throws Exception {
    game.run("key key.reauthcore.menu");
    assertEquals("GospelScreen", Frames.screen(game).getClass().getSimpleName());
    game.run("click 420 235"); // skips the opening (off the book, should it be open already)
    // The frame is read after a tick so the page is the one drawn after the click; the Coin entry
    // must show its key Z, a 2 s cooldown and +5.
    String page = game.run("wait 1") + game.run("frame");
    assertTrue(page.contains(" [Z] Coin") && page.contains(" 2s +5"), page);
    row("[Z] Coin"); // a line without an action pins its details
    page = game.run("wait 1") + game.run("frame");
    assertTrue(page.contains(" Key: Z") && page.contains(" Cooldown: 2.0 s") && page.contains(" Madness cost: 5"), page);
    game.run("press M");
    assertNull(Frames.screen(game));
    game.run("key key.reauthcore.menu");
    game.run("click 420 235");
    ribbon(3);
    // Reads the Graphics row's current value, clicks the row, then expects a different value and
    // that new value, quoted, in reauthcore-client.toml, so one click both cycles the setting and
    // saves it.
    String mode = label("Graphics", true);
    row("Graphics");
    assertTrue(!label("Graphics", true).equals(mode));
    assertTrue(Files.readString(run.resolve("config/reauthcore-client.toml"))
        .contains("\"" + label("Graphics", true) + "\""));
    row("Quiet chat");
    assertTrue(Files.readString(run.resolve("config/reauthcore-menu.toml")).contains("quietChat = true"));
    // an addon's toggle shows in its own category (from the next rebuild) and flips its value
    int[] changed = {0};
    // addToggle is a static call on GospelScreen given the MUTE_VOICES setting, a label and a
    // callback; changed counts callback runs, and reopening the Settings ribbon rebuilds the rows
    // so the new one can be found.
    Reflect.call(game.type("com.alvevo.authcore.client.GospelScreen"), "addToggle",
        game.type("com.alvevo.authcore.client.MenuConfig").getField("MUTE_VOICES").get(null), "addon.mute",
        (Runnable) () -> changed[0]++);
    ribbon(3);
    row("addon.mute");
    assertEquals(1, changed[0]);
    assertTrue(Files.readString(run.resolve("config/reauthcore-menu.toml")).contains("muteVoices = true"));
    // two clicks turn the Gospel off; M then opens nothing
    row("Turn the Gospel off");
    assertEquals("GospelScreen", Frames.screen(game).getClass().getSimpleName());
    row("Click again to turn the Gospel off");
    assertNull(Frames.screen(game));
    assertTrue(Files.readString(run.resolve("config/reauthcore-menu.toml")).contains("gospel = false"));
    game.run("key key.reauthcore.menu");
    assertNull(Frames.screen(game));
    // without the Gospel the wheel key opens the plain wheel; a click on a wedge selects its entry
    game.run("key key.reauthcore.authority_wheel");
    assertEquals("AuthorityWheelScreen", Frames.screen(game).getClass().getSimpleName());
    // Frames.drawn gives where the Virtues text was drawn; clicking 3 px right and down from there
    // lands on its wedge, which selects Virtues and leaves no screen open.
    int[] at = Frames.drawn(game.run("wait 1") + game.run("frame"), "Virtues");
    game.run("click " + (at[0] + 3) + " " + (at[1] + 3));
    assertTrue(game.run("wait 1").contains("[actionbar] Authority: Virtues"));
    assertNull(Frames.screen(game));
  }

  @Test
  void theStackPageEditsTheLoadoutsOnTheServerAndTheNumberKeysUseThemWhileSilenced() throws Exception {
    game.run("key key.reauthcore.menu");
    game.run("click 420 235");
    ribbon(4);
    // The Loadouts row turns loadouts on through the server, so each check of ClientLoadouts first
    // waits a tick for the reply.
    row("Loadouts");
    game.run("wait 1");
    assertEquals(true, call("ClientLoadouts", "on"));
    row("Loadout B");
    game.run("wait 1");
    assertEquals(1, call("ClientLoadouts", "active"));
    row("Loadout A");
    // Clicking a slot row and then an Authority row fills that slot, so slot(0, 0) reads
    // reauthgreed:coin afterwards, and editing under Loadout A also leaves active back at 0 after
    // Loadout B set it to 1.
    row("1  Empty");
    row("Coin");
    game.run("wait 1");
    assertEquals("reauthgreed:coin", call("ClientLoadouts", "slot", 0, 0));
    assertEquals(0, call("ClientLoadouts", "active"));
    row("Virtues");
    assertTrue(game.run("wait 1").contains("[actionbar] Authority: Virtues"));
    // KEYS: silence is unbound; the row listens and the next click binds the mouse button to it
    ribbon(1);
    game.run("scroll -1"); // the wheel over the list moves it a line
    // After one line of scrolling the Keys list reports its window as rows 2-15 out of the total,
    // which the regex checks without fixing the total.
    assertTrue((game.run("wait 1") + game.run("frame")).matches("(?s).*\\[frame] \\d+,\\d+ 2-15 / \\d+\\R.*"));
    row("Silence the voices");
    game.run("click 30 200");
    assertEquals("key.mouse.left", bound("key.reauthcore.silence"));
    assertTrue(Files.readString(run.resolve("options.txt")).contains("key_key.reauthcore.silence:key.mouse.left"));
    // m_91152_ is called with null as in close(), after which the HUD's Coin entry is drawn again.
    Reflect.call(client(), "m_91152_", (Object) null);
    assertTrue((game.run("wait 1") + game.run("frame")).contains(" Coin"));
    assertTrue(game.run("key key.reauthcore.silence").contains("[actionbar] The voices fall silent."));
    assertFalse((game.run("wait 1") + game.run("frame")).contains(" Coin")); // silence hides the HUD too
    // silenced with loadouts on, the hotbar's 1 fires loadout slot 1
    assertTrue((game.run("key key.hotbar.1") + game.run("wait 1")).contains("A coin changes hands."));
    assertTrue(game.run("key key.reauthcore.silence").contains("[actionbar] The voices return."));
  }

  @Test
  void theHudEditorDragsScalesRestylesAndFreesTheBar() throws Exception {
    game.run("key key.reauthcore.menu");
    game.run("click 420 235");
    ribbon(2);
    row("Place the bar");
    assertEquals("HudEditScreen", Frames.screen(game).getClass().getSimpleName());
    // The drag starts 2 px inside the bar's Z label and drops at 200,150, so the bar must land
    // more than 150 px right of where it was; the file must then hold barFree = true and no barX =
    // 10 line.
    int[] bar = Frames.drawn(game.run("wait 1") + game.run("frame"), "Z");
    game.run("drag " + (bar[0] + 2) + " " + (bar[1] + 2) + " 200 150");
    String menu = Files.readString(run.resolve("config/reauthcore-menu.toml"));
    assertTrue(menu.contains("barFree = true") && !menu.contains("barX = 10\n"), menu);
    assertTrue(Frames.drawn(game.run("wait 1") + game.run("frame"), "Z")[0] > bar[0] + 150);
    // One scroll notch and TAB are checked together: the file must show hudScale = 110 and
    // barStyle STRIP; R then writes barFree = false, and ENTER goes back to the Gospel.
    game.run("scroll 1");
    game.run("press TAB");
    menu = Files.readString(run.resolve("config/reauthcore-menu.toml"));
    assertTrue(menu.contains("hudScale = 110") && menu.contains("barStyle = \"STRIP\""), menu);
    game.run("press R");
    assertTrue(Files.readString(run.resolve("config/reauthcore-menu.toml")).contains("barFree = false"));
    game.run("press ENTER");
    assertEquals("GospelScreen", Frames.screen(game).getClass().getSimpleName());
    row("Minimal"); // a preset writes the whole bar at once
    menu = Files.readString(run.resolve("config/reauthcore-menu.toml"));
    assertTrue(menu.contains("barStyle = \"COMPACT\"") && menu.contains("hudScale = 90") && menu.contains("hudOpacity = 70"), menu);
    Class<?> config = game.type("com.alvevo.authcore.client.MenuConfig");
    // Applies preset 0 by a direct static call on MenuConfig rather than through a row.
    Reflect.call(config, "preset", 0);
  }

  @Test
  void anAddonsGaugeTakesAColumnAndTheGospelHidesIt() throws Exception {
    Class<?> bars = game.type("com.alvevo.authcore.client.SideBars");
    // Both gauges register with always-true suppliers, gold with 10 and debt with 8, in that
    // order; right(id, 427) gives a gauge's right edge for a width of 427, 421 for the first
    // column.
    Reflect.call(bars, "register", "reauthgreed:gold", 10, (java.util.function.BooleanSupplier) () -> true);
    Reflect.call(bars, "register", "reauthgreed:debt", 8, (java.util.function.BooleanSupplier) () -> true);
    assertEquals(421, Reflect.call(bars, "right", "reauthgreed:gold", 427)); // the right edge, less the margin
    int debt = (Integer) Reflect.call(bars, "right", "reauthgreed:debt", 427);
    assertTrue(debt < 421 - 10, "the second column stands beside the first: " + debt);
    game.run("key key.reauthcore.menu");
    game.run("click 420 235");
    ribbon(2);
    // Clicking the gauge's row hides it: its value reads Hidden, debt moves into the first column
    // at 421, and the id is saved quoted in reauthcore-menu.toml; a second click shows it again.
    row("reauthgreed:gold");
    assertEquals("Hidden", label("reauthgreed:gold", true));
    assertEquals(false, Reflect.call(bars, "visible", "reauthgreed:gold"));
    assertEquals(421, Reflect.call(bars, "right", "reauthgreed:debt", 427)); // it moves into the freed column
    assertTrue(Files.readString(run.resolve("config/reauthcore-menu.toml")).contains("\"reauthgreed:gold\""));
    row("reauthgreed:gold");
    assertEquals(true, Reflect.call(bars, "visible", "reauthgreed:gold"));
  }

  @Test
  void aMoveAnAddonInterceptsNeverReachesTheServer() throws Exception {
    // The supplier counts each call and always answers true, so the intercept keeps the move;
    // after a cooldown reset, slot 1's coin message must not arrive and the supplier must have run
    // exactly once.
    int[] taken = {0};
    Reflect.call(game.type("com.alvevo.authcore.client.SlotIntercept"), "register", "reauthgreed.coin",
        (java.util.function.BooleanSupplier) () -> ++taken[0] > 0);
    game.run("/auth cd reset Steve");
    assertFalse((game.run("key key.reauthcore.slot_1") + game.run("wait 2")).contains("A coin changes hands."));
    assertEquals(1, taken[0]);
    // Registering the same id again with a supplier that answers false is expected to replace the
    // first one, so the move then reaches the server.
    Reflect.call(game.type("com.alvevo.authcore.client.SlotIntercept"), "register", "reauthgreed.coin",
        (java.util.function.BooleanSupplier) () -> false);
    assertTrue((game.run("key key.reauthcore.slot_1") + game.run("wait 2")).contains("A coin changes hands."));
  }

  @Test
  void hotbarModeTakesTheUpperSlotsForAnAddonsMode() throws Exception {
    List<String> used = new ArrayList<>();
    Class<?> type = game.type("com.alvevo.authcore.client.HotbarModes$Mode");
    // The proxy stands in for an addon's Mode: available is true, sweep 0, use records its two
    // arguments as "slot:flag", drawSlot draws "rune" and the slot at the given x,y with the
    // client's font, label returns "Rune of" and the slot, and every other method returns null.
    Object mode = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> switch (m.getName()) {
      case "available" -> true;
      case "sweep" -> 0f;
      case "use" -> {
        used.add(a[0] + ":" + a[1]);
        yield null;
      }
      case "drawSlot" -> {
        Reflect.call(a[0], "drawString", client().getClass().getField("font").get(client()), "rune " + a[1], a[2], a[3], -1);
        yield null;
      }
      case "label" -> Reflect.call(game.type("net.minecraft.network.chat.Component"), "literal", "Rune of " + a[0]);
      default -> null;
    });
    Reflect.call(game.type("com.alvevo.authcore.client.HotbarModes"), "register", mode);
    game.run("key key.reauthcore.hotbar_mode");
    assertEquals(true, call("HotbarModes", "active"));
    game.run("key key.hotbar.9");
    assertEquals(6, call("HotbarModes", "selectedTaken")); // two slots kept, the ninth is the seventh taken
    Thread.sleep(300); // the slots flip over in real time
    String frame = game.run("wait 1") + game.run("frame");
    // Runes 0 through 6 are drawn and rune 7 is not, matching seven taken slots, and the label for
    // selected slot 6 is drawn too.
    assertTrue(frame.contains(" rune 0") && frame.contains(" rune 6") && !frame.contains(" rune 7"), frame);
    assertTrue(frame.contains(" Rune of 6"), frame);
    game.run("key key.use 3");
    game.run("wait 1");
    // Holding use for 3 ticks with slot 6 selected must call use twice, first with true and then
    // with false.
    assertEquals(List.of("6:true", "6:false"), used);
    game.run("key key.reauthcore.hotbar_mode");
    assertEquals(false, call("HotbarModes", "active"));
  }

  @Test
  void aReboundKeyOutlivesTheGameAndTheMigrationBindsUnboundSlotsOnce() throws Exception {
    // Binds Hide the HUD and Hide the gauges to the left mouse button: each row click makes the
    // row listen, and the click at 30,200 is taken as its new binding.
    game.run("key key.reauthcore.menu");
    game.run("click 420 235");
    ribbon(1);
    row("Hide the HUD");
    game.run("click 30 200");
    row("Hide the gauges");
    game.run("click 30 200");
    Reflect.call(client(), "m_91152_", (Object) null);
    assertTrue(game.run("key key.reauthcore.hide_hud").contains("[actionbar] HUD hidden"));
    assertFalse((game.run("wait 1") + game.run("frame")).contains(" Coin")); // the bar is gone
    assertTrue(game.run("key key.reauthcore.hide_hud").contains("[actionbar] HUD shown"));
    assertTrue(game.run("key key.reauthcore.hide_gauges").contains("[actionbar] Gauges hidden"));
    assertEquals(true, Reflect.call(game.type("com.alvevo.authcore.client.SideBars"), "hidden"));
    assertTrue(game.run("key key.reauthcore.hide_gauges").contains("[actionbar] Gauges shown"));
    // slot 4 unbound by hand in options.txt, the migration's marker gone
    Path options = run.resolve("options.txt");
    // The game is stopped before options.txt is edited, then slot 4 is set to unknown and the
    // migration marker deleted; a new game on the same run directory replaces the static game for
    // the checks below.
    game.stop();
    Files.writeString(options, Files.readString(options)
        .replace("key_key.reauthcore.slot_4:key.keyboard.v", "key_key.reauthcore.slot_4:key.keyboard.unknown"));
    Files.delete(run.resolve("config/reauthcore-keys-v2.done"));
    game = GameHarness.start("Steve", run);
    // The binding made by hand must survive the restart, while slot 4, unbound with the marker
    // gone, gets key V back after a tick and the marker is written again.
    assertEquals("key.mouse.left", bound("key.reauthcore.hide_hud"));
    game.run("wait 1");
    assertEquals("key.keyboard.v", bound("key.reauthcore.slot_4"));
    assertTrue(Files.exists(run.resolve("config/reauthcore-keys-v2.done")));
    assertTrue(Files.readString(options).contains("key_key.reauthcore.slot_4:key.keyboard.v"));
  }

  // ---- the open book, as the player sees it ----

  private static Object client() throws Exception {
    return game.get("client");
  }

  /**
   * Reads a declared int field of on, private ones included; a field that doesn't hold an Integer
   * fails on the cast.
   */
  private static int field(Object on, String name) throws Exception {
    Field f = on.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (Integer) f.get(on);
  }

  /** Clicks the ribbon of section i (ribbons sit side by side, each its label's width plus 16 apart). */
  private static void ribbon(int i) throws Exception {
    // x starts 12 px right of bookX and each earlier ribbon adds its label length times 6 plus 16;
    // for ribbon(3) that is 12 + 82 + 40 + 34 = 168, and the click lands 3 px further right, 5 px
    // above bookY.
    int x = field(Frames.screen(game), "bookX") + 12;
    for (int j = 0; j < i; j++) x += RIBBONS[j].length() * 6 + 16;
    game.run("click " + (x + 3) + " " + (field(Frames.screen(game), "bookY") - 5));
  }

  /** The page's rows, as label texts. */
  private static List<String> rows() throws Exception {
    Field f = Frames.screen(game).getClass().getDeclaredField("rows");
    f.setAccessible(true);
    List<String> out = new ArrayList<>();
    // Each row's label is a game text object, turned into a String by text().
    for (Object r : (List<?>) f.get(Frames.screen(game))) out.add(text(Reflect.call(r, "label")));
    return out;
  }

  /** The value shown beside the row whose label contains text (or the label itself). */
  private static String label(String text, boolean value) throws Exception {
    Field f = Frames.screen(game).getClass().getDeclaredField("rows");
    f.setAccessible(true);
    for (Object r : (List<?>) f.get(Frames.screen(game))) {
      // The first row whose label contains text wins, so a short text shared by two rows picks the
      // upper one; value chooses between the row's value and its label.
      if ((text(Reflect.call(r, "label"))).contains(text)) {
        return text(Reflect.call(r, value ? "value" : "label"));
      }
    }
    throw new AssertionError("no row " + text + " in " + rows());
  }

  /** Scrolls the list until the row whose label contains text is in view, and clicks it. */
  private static void row(String text) throws Exception {
    int i = -1;
    List<String> rows = rows();
    // The loop stops at the first match, so i is the index of the topmost row containing text.
    for (int k = 0; k < rows.size() && i < 0; k++) if (rows.get(k).contains(text)) i = k;
    if (i < 0) throw new AssertionError("no row " + text + " in " + rows);
    // Rows start 26 px below bookY and are 11 px tall, and the book's bottom 12 px hold none; with
    // bookH 180, visible is (180 - 12 - 26) / 11 = 12 rows.
    int top = field(Frames.screen(game), "bookY") + 26;
    int visible = (field(Frames.screen(game), "bookY") + field(Frames.screen(game), "bookH") - 12 - top) / 11;
    int x = field(Frames.screen(game), "bookX") + 14;
    while (i < field(Frames.screen(game), "scroll")) Reflect.call(Frames.screen(game), "m_6050_", (double) x, 100.0, 1.0);
    while (i >= field(Frames.screen(game), "scroll") + visible) Reflect.call(Frames.screen(game), "m_6050_", (double) x, 100.0, -1.0);
    // The loops above call m_6050_ at x with 1.0 while i is above scroll and with -1.0 while i is
    // at or past scroll + visible; the click then lands 5 px into the row's line, so row 14 with
    // scroll 5 is clicked at bookY + 26 + 99 + 5.
    game.run("click " + x + " " + (top + (i - field(Frames.screen(game), "scroll")) * 11 + 5));
  }

  private static String text(Object component) throws Exception {
    // Text objects are read through their getString method, looked up at run time.
    return (String) component.getClass().getMethod("getString").invoke(component);
  }

  private static String bound(String key) throws Exception {
    // saveString gives the key's name as written to options.txt, such as key.mouse.left.
    Object k = Reflect.call(game.type("net.minecraft.client.KeyMapping"), "byName", key);
    return (String) Reflect.call(k, "saveString");
  }

  /**
   * A static call on a class in the client package, named by its simple name or a subpackage path
   * such as madness.MadnessLooks.
   */
  private static Object call(String type, String method, Object... args) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.client." + type), method, args);
  }
}
