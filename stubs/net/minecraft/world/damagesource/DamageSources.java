// Stand-in for Minecraft's DamageSources (net.minecraft.world.damagesource): factory of the vanilla damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
  public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key, null, null, null); }
  public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(key, entity, entity, null); }
  public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(key, direct, causing, null); }
  public DamageSource at(ResourceKey<DamageType> key, Vec3 pos) { return new DamageSource(key, null, null, pos); }

  public DamageSource generic() { return source(DamageTypes.GENERIC); }
  public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
  public DamageSource magic() { return source(DamageTypes.MAGIC); }
  public DamageSource fall() { return source(DamageTypes.FALL); }
  public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
  public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
  public DamageSource lava() { return source(DamageTypes.LAVA); }
  public DamageSource drown() { return source(DamageTypes.DROWN); }
  public DamageSource playerAttack(Player p) { return source(DamageTypes.PLAYER_ATTACK, p); }
  public DamageSource mobAttack(LivingEntity e) { return source(DamageTypes.MOB_ATTACK, e); }
  public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
  public DamageSource sonicBoom(Entity e) { return source(DamageTypes.SONIC_BOOM, e); }
  public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
  /**
   * Vanilla picks PLAYER_EXPLOSION whenever both entities are non-null, whatever the causing
   * entity is; this stub picks it only when the causing entity is a Player, so a non-player causer
   * gets EXPLOSION here.
   */
  public DamageSource explosion(Entity direct, Entity causing) {
    return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
  }
}
