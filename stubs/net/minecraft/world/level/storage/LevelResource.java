// Stand-in for Minecraft's LevelResource (net.minecraft.world.level.storage): named places inside the world folder.
package net.minecraft.world.level.storage;

/**
 * Only four of vanilla's named locations are defined here.
 */
public class LevelResource {
  public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
  public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
  public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
  public static final LevelResource ROOT = new LevelResource(".");

  private final String id;
  private LevelResource(String id) { this.id = id; }
  public String getId() { return id; }
}
