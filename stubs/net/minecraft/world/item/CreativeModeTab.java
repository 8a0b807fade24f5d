// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item): title, icon, item list built by its generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
  private final Component displayName;
  private final Supplier<ItemStack> iconGenerator;
  private final DisplayItemsGenerator displayItemsGenerator;

  CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator gen) {
    this.displayName = displayName; this.iconGenerator = icon; this.displayItemsGenerator = gen;
  }

  /** Forge's no-argument builder. */
  public static Builder builder() { return new Builder(); }

  public Component getDisplayName() { return displayName; }
  /** Runs the tab's generator and returns what it put in. */
  public List<ItemStack> getDisplayItems() {
    List<ItemStack> out = new ArrayList<>();
    // Runs the generator again on every call, with empty parameters, and keeps every stack
    // whatever its visibility, count or duplication. Vanilla fills the list once when the tab's
    // contents are built, returns that list, and rejects duplicate stacks.
    displayItemsGenerator.accept(new ItemDisplayParameters(), (stack, vis) -> out.add(stack));
    return out;
  }

  public static class ItemDisplayParameters { }

  public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

  public interface Output {
    void accept(ItemStack stack, TabVisibility visibility);
    default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
    default void m_246326_(ItemLike item) { accept(item); }
  }

  @FunctionalInterface
  public interface DisplayItemsGenerator {
    void accept(ItemDisplayParameters params, Output output);
  }

  public static class Builder {
    private Component displayName = Component.empty();
    private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
    private DisplayItemsGenerator generator = (p, o) -> { };

    public Builder title(Component c) { displayName = c; return this; }
    public Builder m_257941_(Component c) { return title(c); }
    public Builder icon(Supplier<ItemStack> s) { icon = s; return this; }
    public Builder m_257737_(Supplier<ItemStack> s) { return icon(s); }
    public Builder displayItems(DisplayItemsGenerator g) { generator = g; return this; }
    public Builder m_257501_(DisplayItemsGenerator g) { return displayItems(g); }
    public CreativeModeTab build() { return new CreativeModeTab(displayName, icon, generator); }
    public CreativeModeTab m_257652_() { return build(); }
  }
}
