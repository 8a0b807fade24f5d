// Stand-in for Minecraft's LootDataManager (net.minecraft.world.level.storage.loot): loads the loot tables (firing Forge's LootTableLoadEvent) and looks them up.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;

public class LootDataManager {
  private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();

  /**
   * The vanilla tables (no vanilla data here, so they start with no pools) each go through LootTableLoadEvent,
   * as Forge's loader does, and are then frozen.
   */
  public void reload(ResourceManager resources) {
    tables.clear();
    for (ResourceLocation id : BuiltInLootTables.all()) {
      LootTableLoadEvent event = new LootTableLoadEvent(id, new LootTable());
      LootTable t = MinecraftForge.EVENT_BUS.post(event) ? LootTable.EMPTY : event.getTable();
      t.freeze();
      tables.put(id, t);
    }
  }

  public LootTable getLootTable(ResourceLocation id) { return tables.getOrDefault(id, LootTable.EMPTY); }
}
