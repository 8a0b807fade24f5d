// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): the stand-in has no fluids, so always empty.
package net.minecraft.world.level.material;

public class FluidState {
  public static final FluidState EMPTY = new FluidState();

  public boolean isEmpty() { return true; }
  public boolean m_76178_() { return isEmpty(); }
  public boolean isSource() { return false; }
}
