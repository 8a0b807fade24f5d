// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): item + count + NBT tag, hover name.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
  public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
  public static final ItemStack f_41583_ = EMPTY;

  private final Item item;
  private int count;
  private CompoundTag tag;

  public ItemStack(ItemLike item) { this(item, 1); }
  public ItemStack(ItemLike item, int count) {
    this.item = item == null ? null : item.asItem();
    this.count = count;
  }

  public Item getItem() { return isEmpty() ? Items.AIR : item; }
  public Item m_41720_() { return getItem(); }
  public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
  public boolean m_41619_() { return isEmpty(); }
  public boolean is(Item i) { return getItem() == i; }
  public boolean m_150930_(Item i) { return is(i); }
  public int getCount() { return isEmpty() ? 0 : count; }
  public void setCount(int c) { if (this != EMPTY) count = c; }
  public void grow(int n) { setCount(count + n); }
  public void shrink(int n) { grow(-n); }
  public void m_41774_(int n) { shrink(n); }
  public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(); }
  public Rarity getRarity() { return isEmpty() ? Rarity.COMMON : item.getRarity(this); }

  public ItemStack split(int n) {
    int take = Math.min(n, getCount());
    ItemStack out = copyWithCount(take);
    shrink(take);
    return out;
  }
  public ItemStack copy() {
    if (isEmpty()) return EMPTY;
    ItemStack c = new ItemStack(item, count);
    if (tag != null) c.tag = tag.copy();
    return c;
  }
  public ItemStack copyWithCount(int n) {
    if (isEmpty()) return EMPTY;
    ItemStack c = copy();
    c.setCount(n);
    return c;
  }

  // ---- NBT ----
  public CompoundTag getTag() { return tag; }
  public CompoundTag m_41783_() { return getTag(); }
  public CompoundTag getOrCreateTag() {
    if (tag == null) tag = new CompoundTag();
    return tag;
  }
  public CompoundTag m_41784_() { return getOrCreateTag(); }
  public void setTag(CompoundTag t) { tag = t; }

  public static boolean isSameItemSameTags(ItemStack a, ItemStack b) { return a.is(b.getItem()) && Objects.equals(a.tag, b.tag); }
  public static boolean matches(ItemStack a, ItemStack b) { return a.getCount() == b.getCount() && isSameItemSameTags(a, b); }

  /** 1.21 data components: CUSTOM_DATA is this stack's NBT tag; other components are not kept here. */
  @SuppressWarnings("unchecked")
  public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
    // Only CUSTOM_DATA is answered, with a copy of the tag. Any other component type gives the
    // fallback, even where a real stack would hold a value.
    if (type == DataComponents.CUSTOM_DATA) return tag == null || isEmpty() ? fallback : (T) CustomData.of(tag);
    return fallback;
  }

  // ---- names ----
  public Component getHoverName() {
    CompoundTag display = tag == null ? null : tag.getCompound("display");
    if (display != null && display.contains("Name", 8)) {
      try {
        // Only a top-level text or translate key is read, so style and extra parts are dropped.
        // JSON that cannot be parsed is left in place and the item name is shown, whereas vanilla
        // removes a Name it cannot parse.
        JsonObject o = JsonParser.parseString(display.getString("Name")).getAsJsonObject();
        if (o.has("text")) return Component.literal(o.get("text").getAsString());
        if (o.has("translate")) return Component.translatable(o.get("translate").getAsString());
      } catch (RuntimeException ignored) { }
    }
    return getItem().getName(this);
  }
  /** Stores the name's text as {"text": ...} JSON under display.Name, like vanilla's custom name. */
  public ItemStack setHoverName(Component name) {
    CompoundTag display = getOrCreateTag().getCompound("display");
    if (name == null) { display.remove("Name"); }
    else {
      JsonObject o = new JsonObject();
      // Only the flattened text is stored, so the name's formatting and translation key are lost.
      // Vanilla serialises the whole component.
      o.addProperty("text", name.getString());
      display.putString("Name", o.toString());
    }
    getOrCreateTag().put("display", display);
    return this;
  }
  public String getDescriptionId() { return getItem().getDescriptionId(this); }

  /** Forge: the food this stack is, or null. */
  public net.minecraft.world.food.FoodProperties getFoodProperties(LivingEntity entity) { return isEmpty() ? null : getItem().getFoodProperties(this, entity); }

  // ---- use ----
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
  public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
  public UseAnim m_41780_() { return getUseAnimation(); }
  public int getUseDuration() { return getItem().getUseDuration(this); }
  public void releaseUsing(Level level, LivingEntity user, int remaining) { getItem().releaseUsing(this, level, user, remaining); }
  public void inventoryTick(Level level, net.minecraft.world.entity.Entity holder, int slot, boolean selected) {
    if (!isEmpty()) getItem().inventoryTick(this, level, holder, slot, selected);
  }

  @Override public String toString() { return getCount() + " " + getItem(); }
}
