// Stand-in for Minecraft's LootTable (net.minecraft.world.level.storage.loot): pools (Forge addPool/getPool) and a roll.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
  public static final LootTable EMPTY = new LootTable();

  private final List<LootPool> pools = new ArrayList<>();
  private boolean frozen;

  public LootTable() { }

  /** Forge: adds a pool; a second pool with the same name is refused, as Forge does. */
  public void addPool(LootPool pool) {
    if (frozen) throw new RuntimeException("Attempted to modify LootTable after being finalized!");
    for (LootPool p : pools) {
      if (p == pool || p.getName() != null && p.getName().equals(pool.getName()))
        throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
    }
    pools.add(pool);
  }
  public LootPool getPool(String name) {
    for (LootPool p : pools) if (name.equals(p.getName())) return p;
    return null;
  }
  public List<LootPool> pools() { return pools; }
  public void freeze() { frozen = true; }

  public List<ItemStack> getRandomItems(LootContext ctx) {
    List<ItemStack> out = new ArrayList<>();
    for (LootPool p : pools) p.addRandomItems(out::add, ctx);
    return out;
  }
}
