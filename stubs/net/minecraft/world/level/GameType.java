// Stand-in for Minecraft's GameType (net.minecraft.world.level): survival/creative/adventure/spectator.
package net.minecraft.world.level;

public enum GameType {
  SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");
  private final String name;
  GameType(String name) { this.name = name; }
  public String getName() { return name; }
  public int getId() { return ordinal(); }
  public static GameType byId(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }
}
