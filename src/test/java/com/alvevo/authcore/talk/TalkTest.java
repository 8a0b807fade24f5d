/*
 * Exercises the talk box from the server call to the drawn client frame. Talk.say and Talk.ask
 * send lines built with Talk$Line.of, and the harness's frame command prints each drawn text with
 * its screen position. Key, use, click and drag commands drive the box and its TalkChoices panel.
 * Answers are proxies that record each pick as session and index, so a case can compare the whole
 * sequence of picks, including the negative codes for Esc and for a timeout.
 */
package com.alvevo.authcore.talk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The talk box: lines an addon says or asks, shown a glyph a tick, paged, answered through the choice panel. */
class TalkTest extends GameTest {

  private Class<?> talk() throws Exception {
    return game.type("com.alvevo.authcore.talk.Talk");
  }

  private Object line(String speaker, String text) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.talk.Talk$Line"), "of", speaker, text, 0xFFCC8844);
  }

  /** An Answer that keeps each pick as "session:index". */
  private Object answer(List<String> picks) throws Exception {
    Class<?> type = game.type("com.alvevo.authcore.talk.Talk$Answer");
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      // Only chosen is recorded: arguments 1 and 2 become the text, so session 7 and index 1 give
      // "7:1". Every call returns null.
      if (m.getName().equals("chosen")) picks.add(a[1] + ":" + a[2]);
      return null;
    });
  }

  /** Each case starts with the box empty: the talk is closed and what is left is read out. */
  @AfterEach
  void quiet() throws Exception {
    Reflect.call(talk(), "close", Reflect.player(game, "Steve"));
    Class<?> box = game.type("com.alvevo.authcore.talk.client.TalkBox");
    // Capped at 40 rounds so a box that never empties ends the cleanup rather than looping
    // forever. Each round waits three ticks, then presses space to finish or turn the page.
    for (int i = 0; i < 40 && (Reflect.field(box, "current") != null || !((Collection<?>) Reflect.field(box, "QUEUE")).isEmpty()); i++) {
      game.run("wait 3");
      game.run("press SPACE");
    }
  }

  private static long glyphs(String frame) {
    // The body's glyphs are drawn one by one; the other texts (speaker, page counter) are longer, the arrow aside.
    return frame.lines().filter(l -> l.matches("\\[frame\\] \\d+,\\d+ [^▾]")).count();
  }

  @Test
  void aSaidLineIsTypedAGlyphATickAndSpaceFinishesAndTurnsThePage() throws Exception {
    Object player = Reflect.player(game, "Steve");
    // The text runs to four pages, as the 1/4 counter shows.
    Reflect.call(talk(), "say", player, line("Anna", "Good morning. " + "Rain came down on the roofs of the capital all night long, " .repeat(3)));
    String frame = game.run("wait 5") + game.run("frame");
    assertTrue(frame.contains("[frame] 18,19 ANNA\n"), frame);
    assertTrue(frame.contains(" 1/4\n"), frame);
    // Five ticks after the line arrives, five glyphs are drawn, one per tick.
    assertEquals(5, glyphs(frame), frame);
    assertEquals(true, Reflect.call(game.type("com.alvevo.authcore.client.HudToggles"), "hudHidden"), "the HUD hides");

    game.run("press SPACE");
    frame = game.run("wait 1") + game.run("frame");
    // The first space finishes typing, and thirteen glyphs show that page 1 holds only "Good
    // morning.".
    assertEquals("Good morning.".length(), glyphs(frame), frame);
    game.run("press SPACE");
    frame = game.run("wait 1") + game.run("frame");
    // The second space turns to page 2, which restarts typing, so one tick later one glyph is
    // drawn.
    assertTrue(frame.contains(" 2/4\n") && glyphs(frame) == 1, frame);
  }

  @Test
  void usingTheSpeakerSkipsInsteadOfUsingTheHand() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "teleportTo", 0.5, 64.0, 0.5);
    // Yaw 0 faces +Z, so the zombie two blocks along Z is the entity in front of the player.
    game.run("look 0 0");
    Object level = Reflect.call(game.get("server"), "overworld");
    Class<?> type = game.type("net.minecraft.world.entity.EntityType");
    Object zombie = game.type("net.minecraft.world.entity.monster.Zombie")
        .getConstructor(type, game.type("net.minecraft.world.level.Level"))
        .newInstance(Reflect.field(type, "ZOMBIE"), level);
    Reflect.call(zombie, "setPos", 0.5, 64.0, 2.5);
    Reflect.call(level, "addFreshEntity", zombie);
    // The line is tied to the zombie as its speaker by entity id.
    Object said = Reflect.call(line("Zombie", "Braaains, all of them."), "from", Reflect.call(zombie, "getId"));
    Reflect.call(talk(), "say", player, said);
    game.run("wait 4");
    assertTrue(game.run("use").contains("[console] use: taken by the client"));
    // One tick after the use, the whole line is drawn: using the speaker finished the typing.
    assertEquals("Braaains, all of them.".length(), glyphs(game.run("wait 1") + game.run("frame")));
    // The zombie is removed so it does not stay in the level for later cases.
    Reflect.call(zombie, "discard");
  }

  @Test
  void aWrappedPageThatIsNotTheLastShowsTheNextPageArrow() throws Exception {
    Object player = Reflect.player(game, "Steve");
    String longer = "The rain came down on the roofs of the capital all night long, and nobody slept at all. ";
    // Two long sentences plus a short one wrap over more than one page. The press after three
    // ticks finishes typing page 1, and the sixteen frames that follow give the arrow a chance to
    // appear.
    Reflect.call(talk(), "say", player, line("Rem", longer + longer + "Then morning."));
    game.run("wait 3");
    game.run("press SPACE");
    String frames = "";
    for (int i = 0; i < 16; i++) frames += game.run("wait 1") + game.run("frame");
    assertTrue(frames.contains("▾"), frames);
  }

  @Test
  void anAskedLineOpensTheChoicePanelWhosePickReachesTheAnswer() throws Exception {
    Object player = Reflect.player(game, "Steve");
    List<String> picks = new ArrayList<>();
    // Session 7 has two options and a limit of 60, which the two waits below fall on either side
    // of.
    Object ask = Reflect.call(line("Marek", "Will you stay?"), "asking", 7, List.of("Yes", "(leave)"), 60);
    Reflect.call(talk(), "ask", player, ask, answer(picks));
    game.run("wait 20");
    String frame = game.run("frame");
    assertTrue(frame.contains("[frame] screen TalkChoices") || frame.contains("screen com.alvevo.authcore.talk.client.TalkChoices"), frame);
    assertTrue(frame.contains(" Yes\n") && frame.contains(" (leave)\n") && frame.contains("0 / Esc: say nothing"), frame);
    // Key 1 picks the first option, and options are numbered from 1, so the answer records 7:1.
    game.run("press 1");
    game.run("wait 1");
    assertEquals(List.of("7:1"), picks);
    assertTrue(game.run("frame").contains(" STEVE\n"), "the pick is echoed as the player's own line");

    // Esc says nothing; waiting out the timer is -2.
    Reflect.call(talk(), "ask", player, ask, answer(picks));
    game.run("wait 40");
    // 40 ticks is under the limit of 60, so Esc is what answers, recorded as index -1.
    game.run("press ESCAPE");
    game.run("wait 1");
    Reflect.call(talk(), "ask", player, ask, answer(picks));
    // 100 ticks passes the limit of 60, so the timeout answers with -2.
    game.run("wait 100");
    // A click on the second row.
    Reflect.call(talk(), "ask", player, ask, answer(picks));
    game.run("wait 20");
    game.run("click 50 81");
    game.run("wait 1");
    // The order of picks is the order of the four asks: key 1, Esc, timeout, then the click on row
    // 2.
    assertEquals(List.of("7:1", "7:-1", "7:-2", "7:2"), picks);
  }

  @Test
  void closingTheTalkPutsThePanelAwayForGood() throws Exception {
    Object player = Reflect.player(game, "Steve");
    List<String> picks = new ArrayList<>();
    Reflect.call(talk(), "ask", player, Reflect.call(line("Beatrice", "Well?"), "asking", 9, List.of("Yes", "No"), 200),
        answer(picks));
    game.run("wait 30");
    Object mc = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    assertTrue(String.valueOf(mc.getClass().getField("screen").get(mc)).contains("TalkChoices"));
    Reflect.call(talk(), "close", player);
    game.run("wait 3");
    // Three ticks after close the screen is null, and no pick was recorded; Esc, by contrast,
    // answered -1.
    assertEquals(null, mc.getClass().getField("screen").get(mc));
    assertTrue(picks.isEmpty());
  }

  @Test
  void theBoxCanBeDraggedWhileAScreenIsOpenAndKeepsItsPlace() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Reflect.call(talk(), "ask", player, Reflect.call(line("Ram", "Hm."), "asking", 3, List.of("Yes"), 400), answer(new ArrayList<>()));
    game.run("wait 10");
    // The box starts at 2% / 5% of the 427x240 screen: x 9, y 12. Dragging needs a screen open: the choices are.
    game.run("drag 20 20 120 100");
    java.nio.file.Path saved = run.resolve("config/reauthcore-talk.json");
    // Grabbed 11 right and 8 below the corner, dropped at 120,100: the corner goes to 109,92.
    assertEquals("{\"boxX\":" + (109f / 427) + ",\"boxY\":" + (92f / 240) + "}", java.nio.file.Files.readString(saved));
    String frame = game.run("wait 1") + game.run("frame");
    // RAM is drawn at 9 right and 7 below the corner 109,92, the same offset that puts ANNA at
    // 18,19 from the default corner 9,12.
    assertTrue(frame.contains("[frame] 118,99 RAM\n"), frame);
  }
}
