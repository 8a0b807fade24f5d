package com.alvevo.authcore.voxel;

import java.util.Collection;
import java.util.UUID;
import standin.GameHarness;
import standin.Reflect;

/** What the voxel tests share: a player's voxel state on either side, and the entities of a kind in the overworld. */
final class Body {
  private Body() {
  }

  static Object state(GameHarness game, UUID id, boolean client) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.voxel.common.VoxelDamageManager"),
        client ? "clientState" : "serverState", id);
  }

  static boolean wounded(GameHarness game, UUID id, boolean client) throws Exception {
    return (boolean) Reflect.call(state(game, id, client), "hasDamage");
  }

  static UUID id(Object entity) throws Exception {
    return (UUID) Reflect.call(entity, "getUUID");
  }

  static Object overworld(GameHarness game) throws Exception {
    return Reflect.call(game.get("server"), "overworld");
  }

  /** The overworld's live entities whose class has this simple name. */
  static java.util.List<Object> all(GameHarness game, String simpleName) throws Exception {
    java.util.List<Object> found = new java.util.ArrayList<>();
    for (Object e : (Collection<?>) Reflect.call(overworld(game), "entities")) {
      if (e.getClass().getSimpleName().equals(simpleName) && !(boolean) Reflect.call(e, "isRemoved")) found.add(e);
    }
    return found;
  }
}
