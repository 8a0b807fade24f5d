/*
 * Unit tests over the toolkit's plain Java helpers, with no game harness. Each test feeds fixed
 * numbers through one group of classes: clocks and timelines, springs and shake, combat meters,
 * shapes and meshes, render maths, collision and flight, and the hotbar takeover. Each compares
 * the results with values worked out by hand. Many helpers keep state between calls, so the calls
 * within a test run in order and each assertion relies on the ones before it.
 */
package com.alvevo.authcore.toolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The toolkit: the addons' engine-free maths, one test per group of purpose. */
class ToolkitTest {

  @Test
  void timing() {
    // A 4-tick clip at half speed runs ticks 0..4 on every other advance, then ends.
    FilmClock clock = new FilmClock(4, 0.5f);
    List<Integer> ran = new ArrayList<>();
    int calls = 0;
    while (clock.advance(ran::add)) calls++;
    assertEquals(List.of(0, 1, 2, 3, 4), ran);
    assertEquals(8, calls);
    // After the clip ends, time with a partial of 0.5 reads 4.25: the last tick, 4, plus half of
    // the 0.5 step.
    assertEquals(4.25, clock.time(0.5f), 1e-9);

    Action action = new Action();
    action.begin("slash");
    action.begin("slash");
    // Each begin counts, even for the same name, so two begins give serial 2.
    assertEquals(2, action.serial());
    // With a length of 2 the action reports done on the second tick call, and after that it is no
    // longer active.
    assertFalse(action.tick(2));
    assertTrue(action.at(1) && action.within(0, 1));
    assertTrue(action.tick(2));
    assertFalse(action.active());

    // Samples that skip ticks still cross each event tick once.
    Timeline.Edge edge = new Timeline.Edge();
    edge.advance(1);
    assertTrue(edge.crossed(0) && edge.crossed(1));
    edge.advance(5);
    // The jump from 1 to 5 crosses ticks 2 to 5 in one sample, so 3 is crossed, while 1, already
    // crossed, and 6, not yet reached, are not.
    assertTrue(edge.crossed(3) && !edge.crossed(1) && !edge.crossed(6));
    // Advancing to the same tick again crosses nothing and returns false.
    assertFalse(edge.advance(5));
    assertEquals(1f, Timeline.ramp(3, 3, 3));
    assertEquals(0.25f, Timeline.pulse(12, 10, 4, 1f), 1e-6f);

    TimeScale.Clock game = new TimeScale.Clock();
    game.millis(0);
    game.setRate(2, 1_000_000_000L);
    // Anchored at 0 ms, one second at rate 1 then one at rate 2 gives 1000 + 2000 = 3000.
    assertEquals(3000, game.millis(2_000_000_000L));
    game.setRate(-1, 2_000_000_000L);
    game.jumpTicks(2);
    // Jumping two ticks adds 100 ms, and the seven seconds at rate -1 add nothing, so the clock
    // reads 3000 + 100.
    assertEquals(3100, game.millis(9_000_000_000L));
    TimeScale.Fraction fraction = new TimeScale.Fraction();
    int whole = 0;
    for (int i = 0; i < 40; i++) whole += fraction.steps(0.05);
    // Forty steps of 0.05 add up to 2.0, and the fraction carries the remainders so that exactly
    // two whole steps come out.
    assertEquals(2, whole);
    TimeScale.Envelope slow = new TimeScale.Envelope(0.2, 10, 5, 10);
    // The readings fit 10 ticks easing in, 5 held and 10 easing out: halfway in is 1 - 0.8 × 0.5 =
    // 0.6, tick 12 is held at 0.2, and tick 25 is back at 1.
    assertEquals(0.6, slow.rateAt(5), 1e-9);
    assertEquals(0.2, slow.rateAt(12), 1e-9);
    assertEquals(1.0, slow.rateAt(25), 1e-9);
    assertEquals(2.0, TimeScale.compensation(10), 1e-9);
  }

  @Test
  void feel() {
    // A spring ends where it ends however the time is split.
    Spring once = new Spring(2f, 0.5f, 0f).set(0f);
    Spring split = new Spring(2f, 0.5f, 0f).set(0f);
    once.update(1f, 0.4f);
    for (int i = 0; i < 4; i++) split.update(1f, 0.1f);
    // One step of 0.4 and four of 0.1 must end within 0.001 of each other.
    assertEquals(once.get(), split.get(), 1e-3f);
    for (int i = 0; i < 200; i++) once.update(1f, 0.05f);
    // Two hundred more steps of 0.05 leave the spring at its target of 1.
    assertEquals(1f, once.get(), 1e-3f);

    Follow chain = new Follow(3, 4f, 0.7f, 0.5f);
    chain.set(0f);
    chain.update(1f, 0.05f);
    // The first link of the chain lags behind the moving target, so its extra is negative but less
    // than one unit.
    assertTrue(chain.extra(0) < 0f && chain.extra(0) > -1f);

    float[] squashed = Squash.scale(0.25f);
    // Squash keeps the volume: the product of the three scales stays 1.
    assertEquals(1f, squashed[0] * squashed[1] * squashed[2], 1e-5f);
    Squash squash = new Squash(3f, 0.4f);
    squash.hit(0.5f);
    for (int i = 0; i < 200; i++) squash.update(0.05f);
    assertEquals(1f, squash.update(0.05f), 1e-3f);

    Impact impact = new Impact();
    impact.hit(0.1f);
    assertFalse(impact.frozen());
    impact.hit(2f);
    // The weak hit of 0.1 froze nothing; the hit of 2 sets six stop ticks, and each frozen() call
    // spends one, taking 6 to 5.
    assertEquals(6, impact.stopTicksLeft());
    assertTrue(impact.frozen());
    assertEquals(5, impact.stopTicksLeft());
    assertEquals(-5f, impact.fovOffset(), 1e-6f);
    assertEquals(1f, impact.trauma.level(), 1e-6f);
    impact.update(0.5f);
    // Half a second of update lowers trauma from 1 to 0.55.
    assertEquals(0.55f, impact.trauma.level(), 1e-5f);
    // Shake is bounded by the maximum times trauma squared: 10 × 0.55 × 0.55 = 3.025 degrees.
    assertTrue(Math.abs(impact.trauma.yaw(10f)) <= 10f * 0.55f * 0.55f + 1e-5f);

    Inertia inertia = new Inertia();
    inertia.start(2f, 0f, 0.5f);
    assertEquals(2f, inertia.offset(), 1e-6f);
    for (int i = 0; i < 100 && inertia.active(); i++) inertia.update(0.05f);
    assertFalse(inertia.active());

    assertEquals(0.5f, Smooth.easeInOutCubic(0.5f), 1e-6f);
    float twoSteps = Smooth.approach(Smooth.approach(0f, 1f, 0.01f, 0.08f), 1f, 0.01f, 0.08f);
    // Two approach steps of 0.01 must land where one step of 0.02 does.
    assertEquals(Smooth.approach(0f, 1f, 0.02f, 0.08f), twoSteps, 1e-6f);
  }

  @Test
  void combatMeters() {
    // Posture: emptied, broken by the next hit, then recovered to full.
    Posture posture = new Posture(10, 5, 1, 3, 2);
    // A hit of 12 on a meter of 10 empties it without breaking; the next hit of 1 breaks it, and a
    // hit while broken does not break again.
    assertFalse(posture.hit(12));
    assertEquals(Posture.State.EMPTY, posture.state());
    assertTrue(posture.hit(1));
    assertFalse(posture.hit(1));
    for (int i = 0; i < 3; i++) posture.tick();
    assertEquals(Posture.State.RECOVER, posture.state());
    posture.tick();
    posture.tick();
    // Three ticks after the break the state is RECOVER, and two more bring COMMON with the meter
    // full at 10.
    assertEquals(Posture.State.COMMON, posture.state());
    assertEquals(10, posture.value(), 1e-9);

    // Mashing the parry key shrinks the window.
    ParryWindow parry = new ParryWindow(8, 3, 10, 3, 0.5, 20);
    assertEquals(8, parry.press(0));
    assertTrue(parry.isParry(7) && !parry.isParry(8));
    parry.press(4);
    // The second press four ticks after the first cuts the window from 8 to 4, so tick 8 + 4 = 12
    // is outside it.
    assertEquals(4, parry.press(8));
    assertFalse(parry.isParry(12));
    // By tick 29 the window is back at its full 8.
    assertEquals(8, parry.window(29));

    DamageBuckets<Posture.State> buckets = new DamageBuckets<>(Posture.State.class,
        Map.of(Posture.State.BREAK, 10.0), 2, 1.0);
    assertFalse(buckets.add(Posture.State.BREAK, 6));
    buckets.tick();
    // After one tick with decay 1.0, the 6 has become 5, and 5 out of the threshold of 10 is 0.5.
    assertEquals(0.5, buckets.progress(Posture.State.BREAK), 1e-9);
    // 5 + 5 reaches the threshold of 10 and breaks; the 50 that follows does not report a second
    // break, and EMPTY has no threshold at all.
    assertTrue(buckets.add(Posture.State.BREAK, 5));
    assertFalse(buckets.add(Posture.State.BREAK, 50));
    assertFalse(buckets.add(Posture.State.EMPTY, 50));
    buckets.tick();
    buckets.tick();
    assertFalse(buckets.isBroken(Posture.State.BREAK));

    UUID boss = UUID.randomUUID();
    UUID a = UUID.randomUUID();
    UUID b = UUID.randomUUID();
    UUID c = UUID.randomUUID();
    CombatCredit credit = new CombatCredit(100, 10, 8, 2);
    assertTrue(credit.hit(boss, a, 0, 1, false));
    assertFalse(credit.hit(boss, c, 0, 400, false));
    credit.hit(boss, b, 50, 1, false);
    credit.hit(boss, c, 60, 1, false);
    assertEquals(Set.of(b, c), credit.snapshot(boss).keySet());
    // At time 155, b's last hit was 105 ticks ago and c's was 95, and only c is returned;
    // completing also removes the encounter.
    assertEquals(Set.of(c), credit.complete(boss, 155, Map.of(b, 1.0, c, 1.0), Set.of()));
    assertEquals(0, credit.encounterCount());

    ReadyBarrier barrier = new ReadyBarrier(List.of(a, b), 5, 40);
    barrier.ready(a);
    barrier.ready(c);
    // c is not in the list, so its ready is not counted, and only b is still waited on.
    assertEquals(1, barrier.waiting());
    barrier.drop(b);
    assertFalse(barrier.open(4));
    assertTrue(barrier.open(5));
    // With b dropped nobody is waited on: the barrier opens at tick 5 and reports true only on
    // that one call.
    assertFalse(barrier.open(6));

    float gap = GapShield.gapYaw(170f, 5f, 0f, 20f);
    assertEquals(-100f, gap, 1e-4f);
    // -95 lies within 10 of the gap at -100, while 90 does not.
    assertTrue(GapShield.through(-95f, gap, 10f) && !GapShield.through(90f, gap, 10f));
    assertEquals(1.0, GapShield.sweep(5, 0, 10, 20, 2.0), 1e-9);
    assertEquals(-2.0, GapShield.sweep(20, 0, 10, 20, 2.0), 1e-9);
  }

  @Test
  void geometryAndMeshes() {
    // In a dome of radius 3, the point (0, 2.9, 0) is inside and (2.2, 2.2, 0) is about 3.11 from
    // the centre, so it is outside.
    assertTrue(WardShape.dome(3).holds(0, 2.9, 0) && !WardShape.dome(3).holds(2.2, 2.2, 0));
    // A wall facing +X, 4 ahead, 2 either side, 3 high.
    WardShape wall = WardShape.wall(0, 4, 2, 3);
    assertTrue(wall.holds(5, 0, 1.5) && !wall.holds(6, 0, 0) && !wall.holds(4, 0, 2.5) && !wall.holds(4, 3.5, 0));
    // The point (3, 4, 9) lies hypot(3, 4) = 5 from the line through the origin along z.
    assertEquals(5.0, WardShape.toLine(3, 4, 9, 0, 0, 0, 0, 0, 1), 1e-9);

    ShockFront front = new ShockFront(10, 5, 20);
    assertEquals(0, front.radiusAt(5), 1e-9);
    assertEquals(10, front.radiusAt(40), 1e-9);
    // timeAt undoes radiusAt, so the round trip gives back time 12.
    assertEquals(12, front.timeAt(front.radiusAt(12)), 1e-9);
    assertTrue(front.passed(3, 12) == front.radiusAt(12) >= 3);

    AnalyticCrater crater = new AnalyticCrater(42L, 8, 3);
    assertEquals(3, crater.lower(0, 0), 1e-9);
    // Depth is 3 at the centre and 0 at distance 9, outside the radius of 8.
    assertEquals(0, crater.lower(9, 0), 1e-9);
    double edge = crater.edge(0);
    assertEquals(0, crater.rim(edge - 0.1, 0), 1e-9);
    assertTrue(crater.rim(edge + 1, 0) > 0);

    // A pit of at most 10 blocks takes the 10 nearest breakable ones, never the unbreakable.
    Set<String> gone = new HashSet<>();
    Excavation pit = new Excavation(0, 10, 0, 2, 7, 10);
    Excavation.Ground ground = new Excavation.Ground() {
      public boolean inBounds(int x, int z) { return true; }
      public int top(int x, int z) { return 11; }
      public boolean canBreak(int x, int y, int z) { return !(x == 0 && z == 0 && y == 9); }
      public void remove(int x, int y, int z) { gone.add(x + "," + y + "," + z); }
    };
    int ticks = 0;
    while (!pit.tick(ground, 16)) ticks++;
    assertEquals(10, pit.broken());
    assertEquals(10, gone.size());
    // (0,10,0) is just under the top of 11 and is taken, (0,9,0) is refused by canBreak, and
    // (2,7,2) lies outside the ten nearest.
    assertTrue(gone.contains("0,10,0") && !gone.contains("0,9,0") && !gone.contains("2,7,2"), gone.toString());
    Excavation resumed = new Excavation(0, 10, 0, 2, 7, 10);
    resumed.load(pit.save());
    // The restored pit already holds its ten broken blocks, so a tick with a budget of 1 finishes
    // it.
    assertTrue(resumed.tick(ground, 1));

    SheetShape sheet = new SheetShape().lip(1f, 1f);
    assertEquals(-1f, sheet.height(0f), 1e-3f);
    assertEquals(SheetShape.rimHeight, sheet.height(1f), 1e-6f);
    assertEquals(0f, sheet.height(2.6f));
    SheetShape swung = sheet.swung(2f, -0.5f, 0f);
    assertEquals(0f, swung.lip);
    assertEquals(SheetShape.domeGain, swung.bump, 1e-6f);
    assertEquals(1f, SheetShape.spring(0f));
    assertEquals(0f, SheetShape.spring(1f), 1e-6f);

    // A billboard spun a quarter turn lays its width along camera up.
    List<float[]> corners = new ArrayList<>();
    new Facing(1, 0, 0, 0, 1, 0, 0, 0, 5).billboard(0, 0, 0, 1, 2, (float) (Math.PI / 2),
        (x, y, z, u, v, shade) -> corners.add(new float[] {x, y, z, u, v}), 1f);
    // The quarter turn puts the height of 2 on x and the width of 1 on y, and the uv corners
    // follow, at (0,1) and (1,0).
    assertArrayEquals(new float[] {2, -1, 0, 0, 1}, corners.get(0), 1e-6f);
    assertArrayEquals(new float[] {-2, 1, 0, 1, 0}, corners.get(2), 1e-6f);

    Shapes.Quads ring = Shapes.ring(0f, 1f, 2f, 16);
    assertEquals(16, ring.quadCount());
    // Vertex 1 lies on the outer radius of 2.
    assertEquals(2f, (float) Math.hypot(ring.x(1), ring.z(1)), 1e-4f);
  }

  @Test
  void renderMaths() {
    // A light 10 ahead through a plain perspective lands in the middle tiles; one behind is culled.
    float[] projection = new float[16];
    projection[0] = 1f;
    projection[5] = 1f;
    projection[10] = -1f;
    projection[11] = -1f;
    LightClusters clusters = new LightClusters();
    // Lights are four floats each; the light at z -10 is in front of the camera and the one at z
    // +10 is behind it.
    clusters.build(new float[] {0, 0, -10, 1, 0, 0, 10, 1}, 2, projection);
    int middle = LightClusters.cell(11, 7, LightClusters.slice(10));
    assertEquals(1, clusters.counts[middle]);
    assertEquals(0, clusters.indices[clusters.offsets[middle]]);
    assertEquals(0, clusters.counts[LightClusters.cell(0, 0, LightClusters.slice(10))]);
    // The fourth float, 1, acts as the light's radius: it spans depths 9 to 11, over 4 × 2 tiles
    // on each of those slices.
    assertEquals(4 * 2 * (LightClusters.slice(11) - LightClusters.slice(9) + 1), clusters.total);
    // Attenuation is 0 at distance 16 and 1 at distance 0.
    assertEquals(0f, LightClusters.attenuation(16f, 4f));
    assertEquals(1f, LightClusters.attenuation(0f, 4f), 1e-6f);

    assertEquals(0.5f, BlendFuse.fuse(0.5f, 0f), 1e-6f);
    assertEquals(0.75f, BlendFuse.fuse(0.5f, 0.5f), 1e-6f);
    assertEquals(1f, BlendFuse.fuse(1f, 0.3f));
    assertEquals(3f, BlendFuse.add(0.5f, 3f));
    float[] field = DistortStack.empty();
    assertEquals(1f, DistortStack.gate(field, 0f));
    DistortStack.add(field, 0.1f, 0f, 0.7f, 5f);
    DistortStack.add(field, 0.1f, 0f, 0.7f, 3f);
    // The two entries placed at 5 and at 3 close the gate at 3, while at 3.5 it stays open.
    assertEquals(0f, DistortStack.gate(field, 3f));
    assertEquals(1f, DistortStack.gate(field, 3.5f));
    assertEquals(0f, DistortStack.shade(field));

    // A sigil gear: constant spin plus one eased step per period after its phase.
    assertEquals(2 * 50 + 30 * 1.5, SigilMotion.angle(50, 2, 30, 10, 40, 5), 1e-9);
    assertEquals(0.5, SigilMotion.ease(0.5), 1e-9);
    assertEquals(SigilMotion.ease(0.12), 0.5 * 0.12 / 0.88, 1e-9);
    assertEquals(1.0, SigilMotion.present(1.0, 0.9, 0.0));
    assertEquals(4.0, SigilMotion.radius(16, 4, 2, 5), 1e-9);

    assertEquals(0.5, WorldMath.reachScale(6, 8, 5), 1e-9);
    // 21 items in packets of 10 need 3 packets.
    assertEquals(3, WorldMath.packets(21, 10));
    assertEquals(0f, WorldMath.separation(0.1f));
    assertEquals(1f, WorldMath.separation(0.82f));
    // Halfway between black and white is 0x80 on each colour channel, with alpha staying at 0xFF.
    assertEquals(0xFF808080, Shade.mix(0xFF000000, 0xFFFFFFFF, 0.5));
  }

  @Test
  void physics() {
    // One full block at (0,0,0); a small body dropped on it comes to its top and bounces up.
    double[] cube = {0, 0, 0, 1, 1, 1};
    VoxelSection section = VoxelSection.builder().put(VoxelSection.cell(0, 0, 0), cube).build();
    ParticleCollider.World world = (cx, cy, cz) -> cx == 0 && cy == 0 && cz == 0 ? section : VoxelSection.EMPTY;
    assertTrue(VoxelSection.builder().build().isEmpty());
    // Dropping from y 3 at x 0.5 finds the cube's top at 1.0; at x 1.5 there is no block under the
    // body, which yields NaN.
    assertEquals(1.0, ParticleCollider.groundTop(world, 0.5, 3, 0.5, 5), 1e-9);
    assertTrue(Double.isNaN(ParticleCollider.groundTop(world, 1.5, 3, 0.5, 5)));
    ParticleCollider.Body body = new ParticleCollider.Body();
    body.x = 0.5;
    body.y = 1.5;
    body.z = 0.5;
    body.vy = -1;
    ParticleCollider.step(world, body, 1, 0.5, 0.0);
    assertEquals(1, body.contacts);
    assertEquals(1.0, body.ny, 1e-9);
    // The body falling at 1 from y 1.5 touches the top once with an upward normal and ends at or
    // above 1.05, moving up.
    assertTrue(body.y >= 1.05 - 1e-6 && body.vy > 0, body.y + " " + body.vy);

    // A flight frame reads back its angles and pitches through the vertical without locking.
    FlightModel flight = new FlightModel(30, 20, 0);
    assertEquals(30, flight.yaw(), 1e-9);
    assertEquals(20, flight.pitch(), 1e-9);
    assertEquals(0, flight.roll(), 1e-9);
    FlightModel.Stats stats = new FlightModel.Stats();
    stats.smoothing = 0;
    stats.banking = 0;
    flight.set(0, 0, 0);
    // Seventy-five steps of pitch input with smoothing and banking off carry the frame over the
    // top: forward ends along -z and up points down, and yaw reads 180 rather than locking.
    for (int i = 0; i < 75; i++) flight.step(1, 0, 0, 1, 0, stats);
    assertEquals(-1, flight.forward()[2], 1e-6);
    assertEquals(-1, flight.up()[1], 1e-6);
    assertEquals(180, Math.abs(flight.yaw()), 1e-6);

    BoxSweep.Hit hit = new BoxSweep.Hit();
    assertTrue(BoxSweep.cast(0, 2, 0, 0.5, 0.5, 0.5, 0, -2, 0, -1, 0, -1, 1, 1, 1, hit));
    // The box's bottom starts at 1.5 and must travel 0.5 of the 2 units to reach the top at 1, so
    // t = 0.25.
    assertEquals(0.25, hit.t, 1e-6);
    assertEquals(1.0, hit.ny, 1e-9);
    // At x 5 the swept box never overlaps the target box, which spans -1 to 1 on x.
    assertFalse(BoxSweep.cast(5, 2, 0, 0.5, 0.5, 0.5, 0, -2, 0, -1, 0, -1, 1, 1, 1, new BoxSweep.Hit()));
  }

  @Test
  void hotbarTakeover() {
    HotbarTakeover bar = new HotbarTakeover(3);
    bar.toggle(1000, 5);
    assertTrue(bar.taken(5) && !bar.taken(2));
    assertEquals(2, bar.vanillaSelected());
    assertEquals(2, bar.selectedTaken());
    bar.select(1);
    assertEquals(1, bar.vanillaSelected());
    bar.scroll(-2);
    // Scrolling back by 2 from slot 1 wraps around the nine slots to 8, and the vanilla selection
    // stays at 1.
    assertEquals(8, bar.selected());
    assertEquals(1, bar.vanillaSelected());
    // Slot 8 starts its flip 90 ms late and settles 180 ms after that.
    assertEquals(0f, bar.flip(8, 1090));
    assertEquals(1f, bar.slotScaleY(8, 1090), 1e-6f);
    assertEquals(0f, bar.slotScaleY(8, 1180), 1e-6f);
    assertTrue(bar.showsTaken(8, 1180) && !bar.showsTaken(8, 1179));
    // Slot 8 starts at 1000 + 90 and settles 180 ms later, so the animation ends at 1270.
    assertTrue(bar.animating(1269) && !bar.animating(1270));
  }
}
