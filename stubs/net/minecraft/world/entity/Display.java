// Stand-in for Minecraft's Display (net.minecraft.world.entity): display entities (transform, interpolation, brightness) — drawn by nobody here.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
  private Transformation transformation;
  private int interpolationDuration, interpolationDelay;
  private Brightness brightnessOverride;

  protected Display(EntityType<?> type, Level level) {
    super(type, level);
    noPhysics = f_19794_ = true;
    noCulling = f_19811_ = true;
  }

  // Private like the game's: the mod reaches them through its mixin invokers (DisplayAccessor).
  private void setTransformation(Transformation t) { transformation = t; }
  private void setTransformationInterpolationDuration(int d) { interpolationDuration = d; }
  private void setTransformationInterpolationDelay(int d) { interpolationDelay = d; }
  private void setBrightnessOverride(Brightness b) { brightnessOverride = b; }

  public static class BlockDisplay extends Display {
    private BlockState blockState = Blocks.AIR.defaultBlockState();

    public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

    // Private like the game's: reached through the mod's BlockDisplayAccessor invoker.
    private void setBlockState(BlockState s) { blockState = s; }
    private BlockState getBlockState() { return blockState; }
  }
}
