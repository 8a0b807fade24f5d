// Stand-in for Minecraft's ClipBlockStateContext (net.minecraft.world.level): a segment stopped by block states a predicate picks.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipBlockStateContext {
  private final Vec3 from, to;
  private final Predicate<BlockState> block;

  public ClipBlockStateContext(Vec3 from, Vec3 to, Predicate<BlockState> block) { this.from = from; this.to = to; this.block = block; }
  public Vec3 getFrom() { return from; }
  public Vec3 getTo() { return to; }
  public Predicate<BlockState> isTargetBlock() { return block; }
}
