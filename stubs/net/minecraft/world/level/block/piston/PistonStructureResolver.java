// Stand-in for Minecraft's PistonStructureResolver (net.minecraft.world.level.block.piston): blocks a piston would push or break.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
  private final Level level;
  private final BlockPos startPos;
  private final Direction pushDirection;
  private final List<BlockPos> toPush = new ArrayList<>();
  private final List<BlockPos> toDestroy = new ArrayList<>();

  public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
    this.level = level;
    this.pushDirection = extending ? facing : facing.getOpposite();
    this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
  }
  /** Up to 12 non-air blocks in a line (no sticky or slime rules in the stand-in). */
  public boolean resolve() {
    toPush.clear(); toDestroy.clear();
    BlockPos p = startPos;
    while (!level.getBlockState(p).isAir()) {
      if (toPush.size() >= 12) return false;
      toPush.add(p);
      p = p.relative(pushDirection);
    }
    return true;
  }
  public List<BlockPos> getToPush() { return toPush; }
  public List<BlockPos> getToDestroy() { return toDestroy; }
}
