package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;

/** The frame after a tick draws the HUD: the ability bar of a bound sin, seen through the console's frame verb. */
class AbilityBarTest extends GameTest {
  @Test
  void aFrameDrawsTheBoundSinsAbilityBar() throws Exception {
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("wait 2");
    String frame = game.run("frame");
    // greed's one shape: the instant move on the first slot key, the held move on the second
    assertTrue(frame.matches("(?s).*\\[frame] \\d+,\\d+ Z\\R\\[frame] \\d+,\\d+ Coin\\R.*"), frame);
    assertTrue(frame.matches("(?s).*\\[frame] \\d+,\\d+ X\\R\\[frame] \\d+,\\d+ Grasp\\R.*"), frame);
  }
}
