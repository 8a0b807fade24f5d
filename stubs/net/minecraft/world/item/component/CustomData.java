// Stand-in for Minecraft 1.21's CustomData (net.minecraft.world.item.component): a stack's custom NBT — here the 1.20.1 stack tag itself.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
  public static final CustomData EMPTY = new CustomData(new CompoundTag());
  private final CompoundTag tag;

  private CustomData(CompoundTag tag) { this.tag = tag; }
  public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
  public CompoundTag copyTag() { return tag.copy(); }
  public boolean isEmpty() { return tag.isEmpty(); }

  /** Edits the stack's custom data in place (the stand-in keeps it as the stack's NBT tag; the component type is CUSTOM_DATA). */
  public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
    CompoundTag t = stack.getOrCreateTag().copy();
    edit.accept(t);
    stack.setTag(t.isEmpty() ? null : t);
  }
}
