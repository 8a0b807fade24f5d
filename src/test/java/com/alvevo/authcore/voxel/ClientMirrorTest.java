/*
 * Spawns a dummy and joins a second player on the server, then finds both in the client's level by
 * entity id. Each client copy must be a separate object that shares the server entity's identity.
 * After the dummy is cleared and the player leaves, the client level must no longer hold them and
 * the earlier copies must report removed.
 */
package com.alvevo.authcore.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** What the server adds in the player's level reaches the client level by id, and leaves it with the server's. */
class ClientMirrorTest extends GameTest {

  @Test
  void aDummyAndAnotherPlayerAreOnTheClientByIdUntilTheyGo() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    game.run("/authvoxel dummy spawn");
    Object dummy = Reflect.call(game.type("com.alvevo.authcore.voxel.DummyRegistry"), "of", steve);
    int id = (int) Reflect.call(dummy, "getId");
    Object copy = Reflect.call(clientLevel(), "getEntity", id);
    // The client copy is its own entity object; only the UUID and the id tie it to the server one.
    assertNotSame(dummy, copy);
    assertEquals(Reflect.call(dummy, "getUUID"), Reflect.call(copy, "getUUID"));
    // The owner came over in the ragdoll's own spawn data.
    assertEquals(Reflect.call(steve, "getUUID"), Reflect.call(copy, "playerId"));

    game.run("join Alex");
    game.run("wait 1");
    Object alex = Reflect.call(clientLevel(), "getEntity", (int) Reflect.call(Reflect.player(game, "Alex"), "getId"));
    // The tick of waiting lets Alex reach the client, where he appears as the RemotePlayer class.
    assertEquals("RemotePlayer", alex.getClass().getSimpleName());

    game.run("/authvoxel dummy clear");
    game.run("leave Alex");
    game.run("wait 1");
    // The id is looked up again after a tick, so the lookup sees the removal the server sent.
    assertNull(Reflect.call(clientLevel(), "getEntity", id));
    assertTrue((boolean) Reflect.call(copy, "isRemoved"));
    assertTrue((boolean) Reflect.call(alex, "isRemoved"));
  }

  private static Object clientLevel() throws Exception {
    Object client = game.get("client");
    return client.getClass().getField("level").get(client);
  }
}
