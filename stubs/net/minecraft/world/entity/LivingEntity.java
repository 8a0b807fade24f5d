// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): health, attributes, effects, equipment, hurt/death with Forge events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Keeps health in synched data, clamped to the max-health attribute. Damage runs through Forge's
 * attack, hurt and damage events, and death runs through the death event. Much of the state that
 * renderers read is fixed here.
 */
public abstract class LivingEntity extends Entity {
  private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
  private final AttributeMap attributes = new AttributeMap();
  private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
  private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
  private float absorption;
  private float lastHurt;
  protected boolean dead;
  private LivingEntity lastHurtByMob;
  private DamageSource lastDamageSource;
  protected ItemStack useItem = ItemStack.EMPTY;
  protected int useItemRemaining;
  private InteractionHand usedHand = InteractionHand.MAIN_HAND;

  public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
  public float f_20883_, f_20884_, f_20885_, f_20886_;
  public int deathTime, hurtTime, hurtDuration = 10;
  public int f_20919_, f_20916_;
  public boolean swinging, f_20911_;
  public InteractionHand swingingArm, f_20912_;
  public int swingTime;
  public float attackAnim, oAttackAnim;
  public final WalkAnimationState walkAnimation = new WalkAnimationState();
  public final WalkAnimationState f_267362_ = walkAnimation;

  protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
    super(type, level);
    Attributes.defaultsFor(this, attributes);
    setHealth(getMaxHealth());
  }

  @Override protected void m_8097_() {
    super.m_8097_();
    entityData.define(DATA_HEALTH_ID, 1.0F);
  }

  // ---- health ----
  public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
  public float m_21223_() { return getHealth(); }
  public void setHealth(float h) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(h, getMaxHealth()))); }
  public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
  public float m_21233_() { return getMaxHealth(); }
  /**
   * Posts no Forge heal event, unlike Forge's heal, so listeners cannot change or cancel healing.
   */
  public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
  public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
  public boolean m_21224_() { return isDeadOrDying(); }
  @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
  public float getAbsorptionAmount() { return absorption; }
  public void setAbsorptionAmount(float a) { absorption = Math.max(0.0F, a); }

  // ---- attributes ----
  public AttributeInstance getAttribute(Attribute a) { return attributes.getInstance(a); }
  public double getAttributeValue(Attribute a) { return attributes.getValue(a); }
  public double m_21133_(Attribute a) { return getAttributeValue(a); }

  // ---- effects ----
  public boolean addEffect(MobEffectInstance e) { return addEffect(e, null); }
  public boolean m_7292_(MobEffectInstance e) { return addEffect(e); }
  /**
   * There is no canBeAffected check and no Forge effect event, unlike vanilla with Forge; an
   * effect already present is merged through update.
   */
  public boolean addEffect(MobEffectInstance e, Entity source) {
    MobEffectInstance old = activeEffects.get(e.getEffect());
    if (old == null) { activeEffects.put(e.getEffect(), e); return true; }
    return old.update(e);
  }
  public boolean hasEffect(MobEffect m) { return activeEffects.containsKey(m); }
  public MobEffectInstance getEffect(MobEffect m) { return activeEffects.get(m); }
  public boolean removeEffect(MobEffect m) { return activeEffects.remove(m) != null; }
  public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
  public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }
  protected void tickEffects() {
    activeEffects.values().removeIf(e -> !e.tick());
  }

  // ---- equipment / hands ----
  public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
  public ItemStack m_6844_(EquipmentSlot slot) { return getItemBySlot(slot); }
  public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
  public ItemStack getItemInHand(InteractionHand hand) {
    return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
  }
  public ItemStack m_21120_(InteractionHand hand) { return getItemInHand(hand); }
  public void setItemInHand(InteractionHand hand, ItemStack stack) {
    setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
  }
  public void m_21008_(InteractionHand hand, ItemStack stack) { setItemInHand(hand, stack); }
  public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
  public ItemStack m_21205_() { return getMainHandItem(); }
  public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
  public ItemStack m_21206_() { return getOffhandItem(); }
  /**
   * Always RIGHT here. Vanilla leaves this to subclasses: players follow their option, and mobs
   * can be left-handed.
   */
  public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
  public HumanoidArm m_5737_() { return getMainArm(); }

  public boolean isUsingItem() { return !useItem.isEmpty(); }
  public ItemStack getUseItem() { return useItem; }
  public InteractionHand getUsedItemHand() { return usedHand; }
  public InteractionHand m_7655_() { return getUsedItemHand(); }
  public int getUseItemRemainingTicks() { return useItemRemaining; }
  public int m_21212_() { return getUseItemRemainingTicks(); }
  /**
   * Forge's use-start event is not posted, so the use duration is always the item's own.
   */
  public void startUsingItem(InteractionHand hand) {
    ItemStack s = getItemInHand(hand);
    if (s.isEmpty() || isUsingItem()) return;
    useItem = s; usedHand = hand; useItemRemaining = s.getUseDuration();
  }
  public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
  public void releaseUsingItem() {
    if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
    stopUsingItem();
  }

  public void swing(InteractionHand hand) { swinging = f_20911_ = true; swingingArm = f_20912_ = hand; swingTime = 0; }
  /**
   * The boolean is ignored and nothing is sent to clients, unlike vanilla on the server.
   */
  public void swing(InteractionHand hand, boolean broadcast) { swing(hand); }
  public float getAttackAnim(float partial) { return oAttackAnim + (attackAnim - oAttackAnim) * partial; }
  public float m_21324_(float partial) { return getAttackAnim(partial); }

  // ---- misc state read by renderers ----
  @Override public float getYHeadRot() { return yHeadRot; }
  @Override public void setYHeadRot(float r) { yHeadRot = f_20885_ = r; }
  @Override public void setYBodyRot(float r) { yBodyRot = f_20883_ = r; }
  public boolean isBaby() { return false; }
  public boolean m_6162_() { return isBaby(); }
  public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
  public boolean m_5803_() { return isSleeping(); }
  /**
   * Always false; vanilla reads the shared fall-flying flag.
   */
  public boolean isFallFlying() { return false; }
  public boolean m_21255_() { return isFallFlying(); }
  public int getFallFlyingTicks() { return 0; }
  public int m_21256_() { return getFallFlyingTicks(); }
  public boolean isAutoSpinAttack() { return false; }
  public boolean m_21209_() { return isAutoSpinAttack(); }
  public Direction getBedOrientation() { return null; }
  public Direction m_21259_() { return getBedOrientation(); }
  public Vec3 getDeltaMovementLerped(float partial) { return getDeltaMovement(); }
  public Vec3 m_272267_(float partial) { return getDeltaMovementLerped(partial); }
  public float getSwimAmount(float partial) { return 0.0F; }
  public float m_20998_(float partial) { return getSwimAmount(partial); }
  public boolean isSwimming() { return getPose() == Pose.SWIMMING; }

  private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();
  public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }

  public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
  public LivingEntity m_21188_() { return getLastHurtByMob(); }

  // ---- damage and death ----
  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    if (level().isClientSide() || isInvulnerableTo(source) || isDeadOrDying()) return false;
    if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
    boolean full = true;
    if (invulnerableTime > 10) {
      if (amount <= lastHurt) return false;
      actuallyHurt(source, amount - lastHurt);
      lastHurt = amount;
      full = false;
    } else {
      lastHurt = amount;
      invulnerableTime = f_19802_ = 20;
      actuallyHurt(source, amount);
      hurtTime = f_20916_ = hurtDuration;
    }
    if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
    lastDamageSource = source;
    if (full) hurtMarked = f_19864_ = true;
    if (isDeadOrDying()) die(source);
    return true;
  }

  protected void actuallyHurt(DamageSource source, float amount) {
    if (isInvulnerableTo(source)) return;
    LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
    if (MinecraftForge.EVENT_BUS.post(hurt)) return;
    amount = hurt.getAmount();
    if (amount <= 0) return;
    // Unlike vanilla, no armor or magic reduction is applied before absorption, so only absorption
    // lessens the damage.
    float absorbed = Math.min(amount, getAbsorptionAmount());
    setAbsorptionAmount(getAbsorptionAmount() - absorbed);
    amount -= absorbed;
    LivingDamageEvent dmg = new LivingDamageEvent(this, source, amount);
    if (MinecraftForge.EVENT_BUS.post(dmg)) return;
    amount = dmg.getAmount();
    if (amount != 0.0F) setHealth(getHealth() - amount);
  }

  /** Death: Forge's LivingDeathEvent first (cancelable), then the entity is dead. */
  public void die(DamageSource source) {
    if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
    if (isRemoved() || dead) return;
    // The loot, experience and kill credit that vanilla gives on death are not handed out here.
    dead = true;
    lastDamageSource = source;
    setPose(Pose.DYING);
  }

  /** Forge's LivingTickEvent first: cancelled, the entity skips this tick. */
  @Override
  public void m_8119_() {
    if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) super.m_8119_();
  }

  @Override
  public void baseTick() {
    super.baseTick();
    yBodyRotO = f_20884_ = yBodyRot;
    yHeadRotO = f_20886_ = yHeadRot;
    if (hurtTime > 0) hurtTime--;
    f_20916_ = hurtTime;
    if (isDeadOrDying()) tickDeath();
    tickEffects();
    if (isUsingItem()) {
      useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
      if (--useItemRemaining <= 0) releaseUsingItem();
    }
    // A swing lasts a fixed 6 ticks; vanilla shortens it with Haste and lengthens it with Mining
    // Fatigue.
    if (swinging && ++swingTime >= 6) { swinging = f_20911_ = false; swingTime = 0; }
  }

  protected void tickDeath() {
    ++deathTime; f_20919_ = deathTime;
    if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
  }

  @Override
  public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

  @Override public boolean m_6087_() { return !isRemoved(); }

  /**
   * Deals the ATTACK_DAMAGE value directly. Vanilla's LivingEntity only records the target and
   * returns false, leaving real attacks to Mob.
   */
  public boolean doHurtTarget(Entity target) { return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE)); }

  static boolean isPlayer(Entity e) { return e instanceof Player; }
}
