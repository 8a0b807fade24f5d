// Stand-in for Minecraft's LevelEntityGetter (net.minecraft.world.level.entity): lookups over a level's entities.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
  T get(int id);
  T get(UUID uuid);
  Iterable<T> getAll();
  default Iterable<T> m_142273_() { return getAll(); }
}
