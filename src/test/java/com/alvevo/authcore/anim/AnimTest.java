/*
 * Tests that need the running game get Steve's server level and call AnimCalls by reflection, so
 * that the code runs as an addon would run it. The pure maths tests call MoveWarp, AimBlend,
 * ChainBuffer and StateSpectrum directly.
 */
package com.alvevo.authcore.anim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** anim: root motion on the server tick, sweeps and legs on the level, and the engine-free maths. */
class AnimTest extends GameTest {

  /**
   * Builds a Vec3 from the game's class, so that it can be passed to AnimCalls.dash through the
   * untyped AtomicReference.
   */
  private static Object vec(double x, double y, double z) throws Exception {
    return game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(x, y, z);
  }

  /**
   * Unwraps the reflective wrapper, so that an assertion failing inside AnimCalls reports as that
   * failure itself.
   */
  private static void calls(String name, Object level) throws Throwable {
    try {
      Reflect.call(game.type("com.alvevo.authcore.anim.AnimCalls"), name, level);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  @Test
  void rootMotionDrivesADashTowardItsTrackedTarget() throws Throwable {
    Object level = Reflect.call(Reflect.player(game, "Steve"), "serverLevel");
    // The runner starts at x 0.5 on the same row, so this target lies 9 m east.
    AtomicReference<Object> target = new AtomicReference<>(vec(9.5, 64, 20.5));
    Object runner = Reflect.call(game.type("com.alvevo.authcore.anim.AnimCalls"), "dash", level, target);
    game.run("wait 1");
    // Tick 1 of 10 on a path scaled to 8 m east: 0.8 m wanted.
    Object v = Reflect.call(runner, "getDeltaMovement");
    assertEquals(0.8, (double) v.getClass().getField("x").get(v), 1e-6);
    assertEquals(0.0, (double) v.getClass().getField("z").get(v), 1e-6);
    // The target moves north while it is still tracked: the dash turns toward it.
    target.set(vec(0.5, 64, 11.5));
    game.run("wait 1");
    v = Reflect.call(runner, "getDeltaMovement");
    // A z below -1 means the dash has swung toward the new target to the north.
    assertTrue((double) v.getClass().getField("z").get(v) < -1.0, v.toString());
    Class<?> root = game.type("com.alvevo.authcore.anim.RootMotion");
    assertEquals(true, Reflect.call(root, "active", runner));
    // With the two single waits this makes 10 ticks, the length of the dash path, after which
    // RootMotion reports it inactive.
    game.run("wait 8");
    assertEquals(false, Reflect.call(root, "active", runner));
  }

  @Test
  void sweepsFindTheBodiesAlongASwing() throws Throwable {
    calls("sweep", Reflect.call(Reflect.player(game, "Steve"), "serverLevel"));
  }

  @Test
  void legsRiseOntoAStepAndDropInTheAir() throws Throwable {
    calls("legs", Reflect.call(Reflect.player(game, "Steve"), "serverLevel"));
  }

  @Test
  void movePathsScaleAndInterpolate() {
    // Two keys share time 4. Traced: at 2 the value is halfway from 0 to 2, so 1. At 4 it is 2,
    // the earlier key. At 5 it is 3 plus one sixth of 3, so 3.5. Past the last time it holds at 6.
    MoveWarp.Path path = new MoveWarp.Path(new float[] {0, 4, 4, 10}, new float[] {0, 2, 3, 6});
    assertEquals(1f, path.at(2), 1e-6f);
    assertEquals(2f, path.at(4), 1e-6f);
    assertEquals(3.5f, path.at(5), 1e-6f);
    assertEquals(6f, path.at(99), 1e-6f);
    assertEquals(2f, MoveWarp.scale(2, 5, 1, 3), 1e-6f);
    assertEquals(0f, MoveWarp.scale(2, 0.5f, 1, 3), 1e-6f);
    assertEquals(3f, MoveWarp.scale(2, 50, 1, 3), 1e-6f);
    // Times that go down are rejected.
    assertThrows(IllegalArgumentException.class, () -> new MoveWarp.Path(new float[] {2, 1}, new float[] {0, 1}));
  }

  @Test
  void aimChainAndSpectrumGiveWhatTheirCallersRead() {
    // Head 350 over a body at 10 is 20 degrees left across the seam; at pitch 45 half of it.
    assertArrayEquals(new float[] {10f, -10f}, AimBlend.counterYaw(10f, 350f, 45f), 1e-4f);
    // Pitch -45 weighs half, the same half used at pitch 45 in the counter-yaw case above.
    assertEquals(0.5f, AimBlend.weight(-45f), 1e-6f);
    ChainBuffer chain = new ChainBuffer(30f, 2, 5f, 0.5f);
    chain.tick(10f, 350f);
    assertEquals(-30f, chain.angle(1f), 1e-4f);
    assertEquals(-15f, chain.angle(0.5f), 1e-4f);
    for (int i = 0; i < 3; i++) chain.tick(10f, 10f);
    assertEquals(-25f, chain.angle(1f), 1e-4f);
    assertEquals(-25f * 2f / 4.5f, chain.wave(2, 3, 1f), 1e-4f);
    StateSpectrum s = StateSpectrum.build().phase(new StateSpectrum.Phase(0f, 0.2f, 0.7f, 0.8f, 1f)).done();
    assertEquals(false, s.is(StateSpectrum.CAN_ACT, 0.5f));
    // At 0.7, the third bound of the phase, CAN_ACT turns true and ATTACKING turns false.
    assertEquals(true, s.is(StateSpectrum.CAN_ACT, 0.7f));
    assertEquals(true, s.is(StateSpectrum.ATTACKING, 0.2f));
    assertEquals(false, s.is(StateSpectrum.ATTACKING, 0.7f));
    assertEquals(1, s.get(StateSpectrum.PHASE, 0.9f));
    // A third bound below the second is rejected.
    assertThrows(IllegalArgumentException.class, () -> new StateSpectrum.Phase(0f, 0.5f, 0.4f, 0.8f, 1f));
  }
}
