// Stand-in for Minecraft's LootPoolSingletonContainer (net.minecraft.world.level.storage.loot.entries): a weighted entry making one stack.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
  /**
   * Only a weight is kept here; vanilla entries also have a quality that shifts the weight with
   * luck.
   */
  protected final int weight;
  protected final List<LootItemFunction> functions;

  protected LootPoolSingletonContainer(int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
    super(conditions);
    this.weight = weight;
    this.functions = List.copyOf(functions);
  }
  public int getWeight() { return weight; }
  /** The stack this entry gives (empty for EmptyLootItem), after its functions. */
  public ItemStack createItemStack(LootContext ctx) {
    ItemStack s = baseStack(ctx);
    for (LootItemFunction f : functions) s = f.apply(s, ctx);
    return s;
  }
  protected abstract ItemStack baseStack(LootContext ctx);

  public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
    protected int weight = 1;
    protected final List<LootItemFunction> functions = new ArrayList<>();
    public T setWeight(int w) { weight = w; return getThis(); }
    public T m_79707_(int w) { return setWeight(w); }
    public T apply(LootItemFunction.Builder f) { functions.add(f.build()); return getThis(); }
    public T m_79078_(LootItemFunction.Builder f) { return apply(f); }
  }
}
