package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.toolkit.WardShape;
import com.alvevo.authcore.voxel.VoxelGate;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Loaded in the game's class loader: the rest of the API called as an addon calls it, with its checks. */
public final class AddonCalls {
  private AddonCalls() {}

  /** A zombie standing at a point of the level. */
  public static Zombie zombie(ServerLevel level, double x, double y, double z) {
    Zombie z0 = new Zombie(EntityType.ZOMBIE, level);
    z0.setPos(x, y, z);
    level.addFreshEntity(z0);
    return z0;
  }

  /** Immunity, Mind, Standing, Seize: registries of predicates that the core and addons ask. */
  public static void predicates(ServerPlayer steve) {
    AtomicBoolean on = new AtomicBoolean(true);
    CoreConfig.overrideVoxel(true, null);
    var hit = steve.damageSources().generic();
    assertTrue(VoxelGate.allows(hit, steve));
    Immunity.register(Immunity.Kind.VOXEL, p -> on.get() && p == steve);
    Immunity.register(Immunity.Kind.VOXEL, p -> { throw new IllegalStateException("a broken source is skipped"); });
    assertFalse(VoxelGate.allows(hit, steve));
    assertFalse(Immunity.has(steve, Immunity.Kind.EMOTION));
    on.set(false);
    assertTrue(VoxelGate.allows(hit, steve));
    CoreConfig.clearVoxelOverrides();

    assertFalse(Mind.unbearable(steve));
    Mind.registerUnbearable(body -> body == steve);
    assertTrue(Mind.unbearable(steve));
    assertFalse(Mind.unbearable(null));

    steve.setPose(net.minecraft.world.entity.Pose.CROUCHING);
    assertTrue(Standing.crouching(steve));
    Standing.register(p -> p.getMainHandItem().isEmpty());
    assertFalse(Standing.crouching(steve));
    steve.setPose(net.minecraft.world.entity.Pose.STANDING);

    Zombie zombie = zombie(steve.serverLevel(), 3, 64, 0);
    assertEquals(Seize.Answer.TAKE, Seize.answer(zombie, steve, Seize.GRAB, null));
    Seize.registerSlip((target, by, kind, where) -> kind.equals(Seize.LINK));
    Seize.register((target, by, kind, where) -> target == zombie && where != null);
    assertEquals(Seize.Answer.SLIP, Seize.answer(zombie, steve, Seize.LINK, null));
    assertEquals(Seize.Answer.CUT, Seize.answer(zombie, steve, Seize.GRAB, zombie.position()));
    assertFalse(Seize.refuses(zombie, steve, Seize.TAKE));
    assertFalse(Seize.refuses(null, steve, Seize.LINK));
    Seize.registerTooStrong(body -> body.getMaxHealth() > 10);
    assertTrue(Seize.tooStrong(zombie));
    assertFalse(Seize.tooStrong(null));
    zombie.discard();
  }

  /** Bond and Hold: who is bound to, or holds, a body, each once and never the body itself. */
  public static void bonds(ServerPlayer steve) {
    Zombie a = zombie(steve.serverLevel(), 2, 64, 0);
    Zombie b = zombie(steve.serverLevel(), 4, 64, 0);
    Bond.register(t -> t == steve ? List.of(a, steve, b) : null);
    Bond.register(t -> List.of(a));
    Bond.register(t -> { throw new IllegalStateException("skipped"); });
    assertEquals(List.of(a, b), Bond.with(steve));
    assertEquals(List.of(), Bond.with(null));
    Hold.register(t -> t == a ? List.of(steve, a) : List.of());
    assertEquals(List.of(steve), Hold.holders(a));
    assertEquals(List.of(), Hold.holders(b));
    a.discard();
    b.discard();
  }

  /** Compulsion: the body turns to its victim and a registered move is forced. */
  public static void compulsion(ServerPlayer steve) {
    Zombie victim = zombie(steve.serverLevel(), steve.getX() + 5, steve.getY(), steve.getZ());
    AtomicInteger forced = new AtomicInteger();
    assertFalse(Compulsion.attack(steve, victim));
    Compulsion.register((body, v) -> { throw new IllegalStateException("treated as not fired"); });
    Compulsion.register((body, v) -> forced.incrementAndGet() > 0);
    assertTrue(Compulsion.attack(steve, victim));
    assertEquals(1, forced.get());
    // East of the player: yaw -90.
    assertEquals(-90f, steve.getYRot(), 0.01f);
    victim.discard();
    assertFalse(Compulsion.attack(steve, victim));
  }

  /** BladeCut: a splitter claims a huge spell, an arrow is sent back and re-owned, a beam is sent back. */
  public static void blade(ServerPlayer steve) {
    ServerLevel level = steve.serverLevel();
    Zombie archer = zombie(level, steve.getX() + 10, steve.getY(), steve.getZ());
    Arrow arrow = new Arrow(level, steve.getX() + 5, steve.getY() + 1, steve.getZ());
    arrow.setOwner(archer);
    arrow.setDeltaMovement(new Vec3(-1.5, 0, 0));
    level.addFreshEntity(arrow);

    assertFalse(BladeCut.huge(arrow));
    BladeCut.register(new BladeCut.Splitter() {
      public boolean huge(net.minecraft.world.entity.Entity spell) { return spell == arrow; }
      public boolean split(net.minecraft.world.entity.Entity spell, net.minecraft.world.entity.Entity cutter,
          float k, float degrees) { return degrees > 0; }
    });
    assertTrue(BladeCut.huge(arrow));
    assertTrue(BladeCut.split(arrow, steve, 1f, 30f));
    assertFalse(BladeCut.split(archer, steve, 1f, 30f));

    assertTrue(BladeCut.returnable(arrow));
    assertFalse(BladeCut.returnable(archer));
    assertTrue(BladeCut.sendBack(arrow, steve));
    assertEquals(steve, arrow.getOwner());
    Vec3 back = arrow.getDeltaMovement();
    assertTrue(back.x > 1.4 && Math.abs(back.z) < 1e-6, back.toString());

    assertTrue(BladeCut.beam(level.damageSources().sonicBoom(archer)));
    assertFalse(BladeCut.beam(level.damageSources().magic()));
    float before = archer.getHealth();
    BladeCut.sendBackBeam(steve, archer, 6f);
    assertEquals(before - 6f, archer.getHealth(), 0.01f);
    assertTrue(archer.getDeltaMovement().x > 0);
    archer.discard();
    arrow.discard();
  }

  /** MagicElement: elements of a damage source from vanilla types and the configured entities behind it. */
  public static void elements(ServerPlayer steve) {
    var sources = steve.damageSources();
    assertEquals(EnumSet.of(MagicElement.FIRE), MagicElement.of(sources.onFire()));
    assertEquals(EnumSet.of(MagicElement.WATER), MagicElement.of(sources.drown()));
    assertEquals(EnumSet.noneOf(MagicElement.class), MagicElement.of(sources.generic()));
    assertFalse(MagicDamage.is(sources.magic(), MagicDamage.ANY));
    assertEquals(EnumSet.of(MagicElement.YIN), MagicElement.of(sources.magic()));
  }

  /** AuthorityKeys: the active namespace's action first, else any catch-all that answers. */
  public static void keys() {
    AtomicInteger taunts = new AtomicInteger();
    assertFalse(AuthorityKeys.press(AuthorityKeys.Key.TAUNT, "reauthgreed"));
    AuthorityKeys.register(AuthorityKeys.Key.TAUNT, "reauthgreed", taunts::incrementAndGet);
    AuthorityKeys.registerAny(AuthorityKeys.Key.TAUNT, () -> taunts.addAndGet(10) > 0);
    assertTrue(AuthorityKeys.press(AuthorityKeys.Key.TAUNT, "reauthgreed"));
    assertEquals(1, taunts.get());
    assertTrue(AuthorityKeys.press(AuthorityKeys.Key.TAUNT, null));
    assertEquals(11, taunts.get());
    assertFalse(AuthorityKeys.press(AuthorityKeys.Key.POWER, "reauthgreed"));
  }

  /** Plough: on, the body is never in a wall, passes what it may break and carves its way; off ends it. */
  public static void plough(ServerPlayer steve) {
    ServerLevel level = steve.serverLevel();
    BlockPos head = BlockPos.containing(steve.getX(), steve.getEyeY(), steve.getZ());
    BlockPos floor = steve.blockPosition().below();
    var stone = Blocks.STONE.defaultBlockState();
    level.setBlockAndUpdate(head, stone);
    assertTrue(steve.isInWall());
    Plough.on(steve, 1.5, true, "");
    assertTrue(Plough.active(steve));
    assertFalse(steve.isInWall());
    assertTrue(Plough.through(steve, level, head, stone));
    assertFalse(Plough.through(steve, level, floor, stone));
    assertFalse(Plough.through(steve, level, head, Blocks.SMOOTH_STONE.defaultBlockState()));
    assertFalse(Plough.through(steve, level, head, Blocks.BEDROCK.defaultBlockState()));
    Plough.SOLID.add((l, p) -> p.equals(head.above(5)));
    assertFalse(Plough.through(steve, level, head.above(5), stone));

    // Moving east, it carves the stone ahead at head height and leaves the smooth stone and the floor.
    steve.setDeltaMovement(new Vec3(0.5, 0, 0));
    level.setBlockAndUpdate(head.east(), stone);
    level.setBlockAndUpdate(head.offset(2, 0, 0), Blocks.SMOOTH_STONE.defaultBlockState());
    level.setBlockAndUpdate(floor.east(), stone);
    assertEquals(2, Plough.carve(steve, 1.5, 8, true));
    assertTrue(level.getBlockState(head).isAir() && level.getBlockState(head.east()).isAir());
    assertFalse(level.getBlockState(head.offset(2, 0, 0)).isAir());
    assertFalse(level.getBlockState(floor.east()).isAir());
    steve.setDeltaMovement(Vec3.ZERO);
    level.setBlockAndUpdate(head.offset(2, 0, 0), Blocks.AIR.defaultBlockState());

    // A named gate: the sprint gate opens only while sprinting.
    Plough.on(steve, 1.5, true, "sprint");
    assertFalse(Plough.active(steve));
    steve.setSprinting(true);
    assertTrue(Plough.active(steve));
    steve.setSprinting(false);
  }

  /** Bulwark: a raised ward answers threats it can sense from other namespaces, and shelters what it holds. */
  public static void wards(ServerPlayer steve) {
    ServerLevel level = steve.serverLevel();
    Vec3 home = new Vec3(40, 64, 40);
    AtomicInteger asked = new AtomicInteger();
    Bulwark.Ward ward = Bulwark.raise(level, steve.getUUID(), "reauthgreed", () -> home, 8,
        (w, threat) -> asked.incrementAndGet() > 0 && threat.kind() == Bulwark.Kind.CUT ? null : WardShape.dome(3));
    // Its own namespace, out of reach, or unanswered: nothing held.
    Bulwark.warn(level, new Bulwark.Threat("reauthgreed", Bulwark.Kind.BLAST, home, Vec3.ZERO, 2, 5, 5));
    Bulwark.warn(level, new Bulwark.Threat("other", Bulwark.Kind.BLAST, home.add(11, 0, 0), Vec3.ZERO, 2, 5, 5));
    Bulwark.warn(level, new Bulwark.Threat("other", Bulwark.Kind.CUT, home, Vec3.ZERO, 2, 5, 5));
    assertEquals(1, asked.get());
    assertFalse(Bulwark.shelters(level, home));
    // A bolt passing 9 blocks from the ward, with a radius of 2, is within its sense of 8 + 2.
    Bulwark.warn(level, new Bulwark.Threat("other", Bulwark.Kind.BOLT, home.add(0, 0, 9), new Vec3(1, 0, 0), 2, 5, 5));
    assertTrue(Bulwark.shelters(level, home.add(0, 2.9, 0)));
    assertFalse(Bulwark.spares(level, home.x, home.y + 3.1, home.z));
    Bulwark.lower(level, ward);
    Bulwark.warn(level, new Bulwark.Threat("other", Bulwark.Kind.BLAST, home, Vec3.ZERO, 2, 5, 5));
    assertEquals(2, asked.get());
  }

  /** The builders refuse bad input with their own errors; the registry refuses once the server runs. */
  public static void registry() {
    ResourceLocation sloth = new ResourceLocation("reauthgreed", "sloth");
    assertEquals("threshold must be 0-100: reauthgreed:sloth", assertThrows(IllegalArgumentException.class,
        () -> Authority.builder(sloth, "sloth").threshold(101).build()).getMessage());
    assertThrows(IllegalArgumentException.class,
        () -> Authority.builder(sloth, "sloth").asVirtue().virtue(sloth).build());
    assertThrows(IllegalArgumentException.class, () -> Variant.of(sloth, "sloth", 0, List.of()));
    assertThrows(IllegalArgumentException.class, () -> Ability.of(sloth, "sloth", -1, 0, (p, v) -> { }));
    Authority late = Authority.builder(sloth, "sloth").build();
    assertTrue(assertThrows(IllegalStateException.class, () -> AuthorityRegistry.register(late)).getMessage()
        .startsWith("Too late to register reauthgreed:sloth"));
    assertEquals(null, AuthorityRegistry.get(sloth));
    assertEquals(2, AuthorityRegistry.all().size());
  }
}
