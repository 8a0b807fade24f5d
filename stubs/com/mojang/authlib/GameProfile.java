// Stand-in for Mojang authlib's GameProfile (com.mojang.authlib): a player's UUID, name and property map.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
  private final UUID id;
  private final String name;
  private final PropertyMap properties = new PropertyMap();

  /**
   * Accepts any id and name without a check, while authlib's own constructor throws when both are
   * null.
   */
  public GameProfile(UUID id, String name) { this.id = id; this.name = name; }

  public UUID getId() { return id; }
  public String getName() { return name; }
  public PropertyMap getProperties() { return properties; }

  @Override public boolean equals(Object o) {
    return o instanceof GameProfile g && Objects.equals(id, g.id) && Objects.equals(name, g.name);
  }
  @Override public int hashCode() { return Objects.hash(id, name); }
  @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + ", properties=" + properties + "}"; }
}
