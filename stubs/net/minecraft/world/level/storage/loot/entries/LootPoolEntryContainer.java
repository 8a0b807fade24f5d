// Stand-in for Minecraft's LootPoolEntryContainer (net.minecraft.world.level.storage.loot.entries): a pool entry with conditions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootPoolEntryContainer {
  protected final List<LootItemCondition> conditions;

  protected LootPoolEntryContainer(List<LootItemCondition> conditions) { this.conditions = List.copyOf(conditions); }
  public final boolean canRun(LootContext ctx) {
    for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
    return true;
  }
  public List<LootItemCondition> conditions() { return conditions; }

  public abstract static class Builder<T extends Builder<T>> implements ConditionUserBuilder<T> {
    protected final List<LootItemCondition> conditions = new ArrayList<>();
    protected abstract T getThis();
    @Override public T when(LootItemCondition.Builder c) { conditions.add(c.build()); return getThis(); }
    @Override public final T unwrap() { return getThis(); }
    public abstract LootPoolEntryContainer build();
  }
}
