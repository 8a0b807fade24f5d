// Stand-in for Minecraft's LevelData (net.minecraft.world.level.storage): a level's time and flags.
package net.minecraft.world.level.storage;

public interface LevelData {
  long getGameTime();
  long getDayTime();
  default boolean isHardcore() { return false; }
}
