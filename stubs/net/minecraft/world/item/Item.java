// Stand-in for Minecraft's Item (net.minecraft.world.item): properties, use, tooltip, inventory tick.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.core.registries.BuiltInRegistries;

public class Item implements ItemLike {
  private final int maxStackSize;
  private final int maxDamage;
  private final Rarity rarity;

  private final net.minecraft.world.food.FoodProperties food;

  public Item(Properties p) {
    this.food = p.food;
    this.maxStackSize = p.maxStackSize;
    this.maxDamage = p.maxDamage;
    this.rarity = p.rarity;
    initializeClient(e -> renderProperties = e); // Forge: the item's client extensions, taken once
  }

  private Object renderProperties;
  /** Forge: hands the item's client extensions (e.g. its custom renderer) to the consumer. */
  public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) { }

  @Override public Item asItem() { return this; }
  public Item m_5456_() { return asItem(); }
  public int getMaxStackSize() { return maxStackSize; }
  public Rarity getRarity(ItemStack stack) { return rarity; }
  public ItemStack getDefaultInstance() { return new ItemStack(this); }
  public ItemStack m_7968_() { return getDefaultInstance(); }

  public String getDescriptionId() {
    ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
    return "item." + (key == null ? "unregistered_sadface" : key.getNamespace() + "." + key.getPath());
  }
  public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
  public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

  /** Right-click with the item; SRG name holds the code so mod overrides run. */
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    return InteractionResultHolder.pass(player.getItemInHand(hand));
  }
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return m_7203_(level, player, hand); }
  /** Each tick for a stack in a player's inventory. */
  public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) { }
  public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) { m_6883_(stack, level, holder, slot, selected); }
  public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { }
  public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
  public UseAnim getUseAnimation(ItemStack stack) { return m_6164_(stack); }
  public int m_8105_(ItemStack stack) { return getUseDuration(stack, null); }
  public int getUseDuration(ItemStack stack) { return m_8105_(stack); }
  /** 1.21 form (B files override this one). */
  public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
  /** Each tick while the item is being used. */
  public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) { }
  /** Forge (IForgeItem): false keeps the player from dropping the stack. */
  public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }
  /** Forge (IForgeItem): the food the stack is, or null. */
  public net.minecraft.world.food.FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return food; }
  /** Forge (IForgeItem): runs each tick for the stack as an item entity; true skips the entity's own tick. */
  public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity) { return false; }
  public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) { }
  public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) { m_5551_(stack, level, user, remaining); }

  @Override public String toString() { return getDescriptionId(); }

  public static class Properties {
    int maxStackSize = 64;
    int maxDamage;
    Rarity rarity = Rarity.COMMON;
    boolean fireResistant;
    net.minecraft.world.food.FoodProperties food;
    public Properties food(net.minecraft.world.food.FoodProperties f) { food = f; return this; }

    public Properties stacksTo(int n) { maxStackSize = n; return this; }
    public Properties m_41487_(int n) { return stacksTo(n); }
    public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
    public Properties rarity(Rarity r) { rarity = r; return this; }
    public Properties m_41497_(Rarity r) { return rarity(r); }
    public Properties fireResistant() { fireResistant = true; return this; }
  }
}
