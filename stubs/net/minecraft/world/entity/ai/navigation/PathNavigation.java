// Stand-in for Minecraft's PathNavigation (net.minecraft.world.entity.ai.navigation): a mob's path-finder; the stand-in has no AI, so no path is made.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
  protected final Mob mob;

  public PathNavigation(Mob mob) { this.mob = mob; }

  /** Would path the mob to x, y, z at the speed modifier; false: no path. */
  public boolean moveTo(double x, double y, double z, double speed) { return false; }
}
