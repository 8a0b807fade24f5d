// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): type, direct/causing entity, position.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
  private final ResourceKey<DamageType> key;
  private final DamageType type;
  private final Entity causingEntity;
  private final Entity directEntity;
  private final Vec3 damageSourcePosition;

  DamageSource(ResourceKey<DamageType> key, Entity direct, Entity causing, Vec3 pos) {
    this.key = key;
    this.type = DamageTypes.Table.type(key);
    this.directEntity = direct;
    this.causingEntity = causing;
    this.damageSourcePosition = pos;
  }
  public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
    this.key = type.unwrapKey().orElse(null);
    this.type = type.value();
    this.directEntity = direct;
    this.causingEntity = causing;
    this.damageSourcePosition = null;
  }
  public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
  public DamageSource(Holder<DamageType> type) { this(type, null, null); }

  public Entity getEntity() { return causingEntity; }
  public Entity m_7639_() { return getEntity(); }
  public Entity getDirectEntity() { return directEntity; }
  public Entity m_7640_() { return getDirectEntity(); }
  public Vec3 getSourcePosition() {
    if (damageSourcePosition != null) return damageSourcePosition;
    return directEntity != null ? directEntity.position() : null;
  }
  public Vec3 m_7270_() { return getSourcePosition(); }
  public DamageType type() { return type; }
  public boolean is(TagKey<DamageType> tag) { return DamageTypes.Table.inTag(key, tag); }
  public boolean m_269533_(TagKey<DamageType> tag) { return is(tag); }
  public boolean is(ResourceKey<DamageType> k) { return key != null && key.equals(k); }
  public boolean m_276093_(ResourceKey<DamageType> k) { return is(k); }
  public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

  /**
   * Vanilla uses the plain key with the killer's name when the source has an entity, keeps
   * ".player" for a killer taken from the victim's kill credit, and adds an ".item" form for a
   * named weapon; this stub appends ".player" whenever an entity is set and has no ".item" form.
   */
  public Component getLocalizedDeathMessage(LivingEntity victim) {
    String base = "death.attack." + type.msgId();
    Entity killer = causingEntity != null ? causingEntity : directEntity;
    return killer == null ? Component.translatable(base, victim.getDisplayName())
        : Component.translatable(base + ".player", victim.getDisplayName(), killer.getDisplayName());
  }

  @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
