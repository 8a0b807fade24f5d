package com.alvevo.authcore.client;

import standin.GameHarness;

/** What the client tests read off the game's frames: where a text was drawn, and the open screen. */
final class Frames {
  private Frames() {
  }

  /** Where the frame drew a text ("[frame] x,y text"), or a failure. */
  static int[] drawn(String frame, String text) {
    for (String line : frame.split("\\R")) {
      if (line.startsWith("[frame] ") && line.endsWith(" " + text) && line.indexOf(',') > 0) {
        String[] xy = line.substring(8, line.indexOf(' ', 8)).split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
      }
    }
    throw new AssertionError("no " + text + " drawn in " + frame);
  }

  /** The screen open on the client, or null. */
  static Object screen(GameHarness game) throws ReflectiveOperationException {
    Object client = game.get("client");
    return client.getClass().getField("screen").get(client);
  }
}
