// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): creative/flight flags.
package net.minecraft.world.entity.player;

public class Abilities {
  public boolean invulnerable, f_35934_;
  public boolean flying;
  public boolean mayfly;
  public boolean instabuild;
}
