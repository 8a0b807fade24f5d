package com.alvevo.authcore.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.alvevo.authcore.api.AddonCalls.zombie;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Loaded in the game's class loader: anim called as an addon calls it, on the server's level. */
public final class AnimCalls {
  private AnimCalls() {}

  /** Starts a 4 m, 10-tick dash toward a target 9 m east (contact gap 1, so scaled 2x). */
  public static Zombie dash(ServerLevel level, AtomicReference<Vec3> target) {
    Zombie runner = zombie(level, 0.5, 64, 20.5);
    RootMotion.start(runner, new MoveWarp.Path(new float[] {0, 10}, new float[] {0, 4}), target::get, 1f, 3f, 5);
    assertTrue(RootMotion.active(runner));
    return runner;
  }

  /** Sweep.along: living bodies along a swing, nearest first, capped; touches with a radius. */
  public static void sweep(ServerLevel level) {
    Zombie near = zombie(level, 2.5, 64, -10.5);
    Zombie far = zombie(level, 6.5, 64, -10.5);
    Zombie off = zombie(level, 4.5, 64, -6.5);
    Vec3 from = new Vec3(0.5, 65, -10.5);
    Vec3 to = new Vec3(9.5, 65, -10.5);
    assertEquals(List.of(near, far), Sweep.along(level, from, to, 0.2, 5, e -> true));
    assertEquals(List.of(near), Sweep.along(level, from, to, 0.2, 1, e -> true));
    assertEquals(List.of(far), Sweep.along(level, from, to, 0.2, 5, e -> e != near));
    assertFalse(Sweep.touches(off, from, to, 0.2));
    assertTrue(Sweep.touches(off, from, to, 4.0));
    near.discard();
    far.discard();
    off.discard();
  }

  /** LegSolver: a leg over a step rises toward it at its speed, and drops back in the air. */
  public static void legs(ServerLevel level) {
    BlockPos step = new BlockPos(30, 64, 30);
    level.setBlockAndUpdate(step, Blocks.STONE.defaultBlockState());
    // Feet at y 64 beside the step; the front leg (forward 1 at yaw 0 = +Z) stands over it.
    LegSolver.Leg front = new LegSolver.Leg(1f, 0f, 0.6f);
    LegSolver.Leg back = new LegSolver.Leg(-1f, 0f, 0.6f);
    LegSolver solver = new LegSolver(0.25f, 0.5f, front, back);
    for (int i = 0; i < 2; i++) solver.tick(level, 30.5, 64, 29.5, 0f, true, 1f);
    assertEquals(0.5f, front.lift(1f), 1e-6f);
    assertEquals(0.375f, front.lift(0.5f), 1e-6f);
    solver.tick(level, 30.5, 64, 29.5, 0f, true, 1f);
    assertEquals(0.6f, front.lift(1f), 1e-6f);
    assertEquals(0f, back.lift(1f), 1e-6f);
    solver.tick(level, 30.5, 64, 29.5, 0f, false, 1f);
    assertEquals(0.1f, front.lift(1f), 1e-6f);
    level.setBlockAndUpdate(step, Blocks.AIR.defaultBlockState());
  }
}
