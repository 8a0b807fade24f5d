// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): profile, inventory, abilities, messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
  private final GameProfile gameProfile;
  private final Inventory inventory = new Inventory(this);
  private final Abilities abilities = new Abilities();
  private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);
  public final InventoryMenu inventoryMenu = new InventoryMenu();
  public AbstractContainerMenu containerMenu = inventoryMenu;
  private int attackStrengthTicker;

  public Player(Level level, GameProfile profile) {
    super(EntityType.PLAYER, level);
    this.gameProfile = profile;
    this.uuid = profile.getId();
  }

  public GameProfile getGameProfile() { return gameProfile; }
  public GameProfile m_36316_() { return getGameProfile(); }
  @Override public Component getName() { return Component.literal(gameProfile.getName()); }
  @Override public String getScoreboardName() { return gameProfile.getName(); }
  public Inventory getInventory() { return inventory; }
  public Inventory m_150109_() { return getInventory(); }
  public Abilities getAbilities() { return abilities; }
  public Abilities m_150110_() { return getAbilities(); }
  public abstract boolean isCreative();
  /**
   * Every part counts as shown here; vanilla reads a synced byte that starts at zero, so it shows
   * none until the client sends its skin settings.
   */
  public boolean isModelPartShown(PlayerModelPart part) { return shownParts.contains(part); }
  public boolean m_36170_(PlayerModelPart part) { return isModelPartShown(part); }

  @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
    return switch (slot) {
      case MAINHAND -> inventory.getSelected();
      case OFFHAND -> inventory.offhand.get(0);
      default -> inventory.armor.get(slot.ordinal() - 2);
    };
  }
  @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    switch (slot) {
      case MAINHAND -> inventory.items.set(inventory.f_35977_, stack);
      case OFFHAND -> inventory.offhand.set(0, stack);
      default -> inventory.armor.set(slot.ordinal() - 2, stack);
    }
  }

  @Override public EntityDimensions getDimensions(Pose pose) {
    return switch (pose) {
      case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F);
      case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F);
      case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F);
      default -> super.getDimensions(pose);
    };
  }
  /**
   * A sleeping player gets 1.62 here, while vanilla gives a sleeping entity 0.2.
   */
  @Override public float getEyeHeight(Pose pose) {
    return switch (pose) {
      case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
      case CROUCHING -> 1.27F;
      default -> 1.62F;
    };
  }

  private int score;
  public int getScore() { return score; }
  /** Abilities changed: the server would send them to the client; nothing to do without a connection. */
  public void onUpdateAbilities() { }
  /** Creative/spectator players take only void and /kill damage. */
  @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
    // Vanilla checks this flag in hurt instead, and here also skips the drowning, fall, fire and
    // freeze damage game rules.
    if (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
        && !source.is(net.minecraft.world.damagesource.DamageTypes.OUT_OF_WORLD)) return true;
    return super.isInvulnerableTo(source);
  }
  public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
  public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

  /** Chat/system line for this player; the server player prints it through its hook. */
  public void sendSystemMessage(Component message) { }
  public void m_213846_(Component message) { sendSystemMessage(message); }
  /** Action-bar (true) or chat (false) message. */
  public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
  public void m_5661_(Component message, boolean actionBar) { displayClientMessage(message, actionBar); }
  public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }
  public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { playNotifySound(sound, source, volume, pitch); }

  /** Throws a stack out as an item entity in front of the player. */
  public ItemEntity drop(ItemStack stack, boolean randomly) {
    if (stack.isEmpty()) return null;
    // Spawns the item with no throw velocity or pickup delay, unlike vanilla, which tosses it
    // forward.
    ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
    if (!level().isClientSide()) level().addFreshEntity(e);
    return e;
  }
  public ItemEntity m_36176_(ItemStack stack, boolean randomly) { return drop(stack, randomly); }

  /** Melee attack (mixin target "attack"): hurts the target with the attack-damage attribute. */
  public void attack(Entity target) {
    // Uses the raw attribute; vanilla scales it by attack strength and adds critical, enchantment,
    // knockback and sweep effects.
    float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
    target.hurt(damageSources().playerAttack(this), damage);
  }

  /** Forge's PlayerTickEvent START/END around the tick; the inventory's stacks tick in between. */
  @Override public void m_8119_() {
    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
    super.m_8119_();
    // Only the 36 main slots tick here; vanilla's inventory tick also covers armour and offhand.
    for (int i = 0; i < inventory.items.size(); i++) inventory.items.get(i).inventoryTick(level(), this, i, inventory.f_35977_ == i);
    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
  }
}
