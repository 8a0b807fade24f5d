// Stand-in for Minecraft's LiquidBlock (net.minecraft.world.level.block): a fluid's block (no fluids flow in the stand-in).
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
  public LiquidBlock(Properties p) { super(p.noCollission()); }
}
