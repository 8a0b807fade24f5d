// Stand-in for Minecraft's HitResult (net.minecraft.world.phys): where a ray ended and what it hit.
package net.minecraft.world.phys;

public abstract class HitResult {
  public enum Type { MISS, BLOCK, ENTITY }

  protected final Vec3 location;

  protected HitResult(Vec3 location) { this.location = location; }
  public Vec3 getLocation() { return location; }
  public Vec3 m_82450_() { return getLocation(); }
  public abstract Type getType();
  public Type m_6662_() { return getType(); }
}
