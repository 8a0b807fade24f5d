package com.alvevo.authcore.core;

import standin.GameHarness;
import standin.Reflect;

/** What the core's tests share: a config switch set the way the running game reads it, and a player looked up. */
final class Play {
  private Play() {
  }

  /** Sets a CoreConfig value (field name) in the running game, as an edited TOML read back would. */
  static void config(GameHarness game, String field, Object value) throws Exception {
    Object v = game.type("com.alvevo.authcore.CoreConfig").getField(field).get(null);
    v.getClass().getMethod("set", Object.class).invoke(v, value);
  }

  /** A logged-in server player by name. */
  static Object player(GameHarness game, String name) throws Exception {
    return Reflect.player(game, name);
  }

  /** Calls a static method of a game class whose parameters are a player and then the given arguments. */
  static Object call(GameHarness game, String type, String method, Object... args) throws Exception {
    return Reflect.call(game.type(type), method, args);
  }
}
