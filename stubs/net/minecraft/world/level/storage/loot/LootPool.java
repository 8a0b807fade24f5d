// Stand-in for Minecraft's LootPool (net.minecraft.world.level.storage.loot): rolls, weighted entries, conditions, Forge name.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
  private final String name;
  private final List<LootPoolEntryContainer> entries;
  private final List<LootItemCondition> conditions;
  private final NumberProvider rolls;

  LootPool(String name, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
    this.name = name; this.entries = List.copyOf(entries); this.conditions = List.copyOf(conditions); this.rolls = rolls;
  }
  public String getName() { return name; }
  public List<LootPoolEntryContainer> entries() { return entries; }

  /** Rolls the pool: per roll one weighted entry among those whose conditions pass. */
  public void addRandomItems(Consumer<ItemStack> out, LootContext ctx) {
    for (LootItemCondition c : conditions) if (!c.test(ctx)) return;
    // Unlike vanilla, no bonus rolls scaled by luck are added to the roll count here.
    int n = rolls.getInt(ctx);
    for (int r = 0; r < n; r++) {
      List<LootPoolSingletonContainer> ok = new ArrayList<>();
      int total = 0;
      for (LootPoolEntryContainer e : entries) {
        // Only singleton entries count here, with their weight taken as is; vanilla also expands
        // composite entries and adjusts weight by quality and luck.
        if (e instanceof LootPoolSingletonContainer s && s.canRun(ctx) && s.getWeight() > 0) { ok.add(s); total += s.getWeight(); }
      }
      if (total == 0) continue;
      int pick = ctx.getRandom().nextInt(total);
      for (LootPoolSingletonContainer s : ok) {
        pick -= s.getWeight();
        if (pick < 0) {
          ItemStack st = s.createItemStack(ctx);
          if (!st.isEmpty()) out.accept(st);
          break;
        }
      }
    }
  }

  public static Builder lootPool() { return new Builder(); }
  public static Builder m_79043_() { return lootPool(); }

  public static class Builder implements ConditionUserBuilder<Builder> {
    private final List<LootPoolEntryContainer> entries = new ArrayList<>();
    private final List<LootItemCondition> conditions = new ArrayList<>();
    private NumberProvider rolls = ConstantValue.exactly(1.0F);
    private String name;

    public Builder name(String n) { name = n; return this; }
    public Builder setRolls(NumberProvider p) { rolls = p; return this; }
    public Builder m_165133_(NumberProvider p) { return setRolls(p); }
    public Builder add(LootPoolEntryContainer.Builder<?> e) { entries.add(e.build()); return this; }
    public Builder m_79076_(LootPoolEntryContainer.Builder<?> e) { return add(e); }
    @Override public Builder when(LootItemCondition.Builder c) { conditions.add(c.build()); return this; }
    @Override public Builder unwrap() { return this; }
    public LootPool build() { return new LootPool(name, entries, conditions, rolls); }
    public LootPool m_79082_() { return build(); }
  }
}
