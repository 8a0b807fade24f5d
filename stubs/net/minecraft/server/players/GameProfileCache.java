// Stand-in for Minecraft's GameProfileCache (net.minecraft.server.players): profiles of players seen on this server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
  /**
   * Kept only in memory, unlike vanilla, which saves to usercache.json.
   */
  private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

  public void add(GameProfile p) { byId.put(p.getId(), p); }
  public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
  public Optional<GameProfile> m_11002_(UUID id) { return get(id); }
  public Optional<GameProfile> get(String name) {
    return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
  }
}
