// Stand-in for Minecraft's BuiltInLootTables (net.minecraft.world.level.storage.loot): ids of the vanilla chest loot tables.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
  private static final List<ResourceLocation> LOCATIONS = new ArrayList<>();
  public static final ResourceLocation EMPTY = new ResourceLocation("empty");

  static {
    // Only chest tables are listed here, and all() gives a List; vanilla's set also holds entity,
    // gameplay and archaeology tables.
    for (String p : new String[] {
        "spawn_bonus_chest", "end_city_treasure", "simple_dungeon", "village/village_weaponsmith", "village/village_toolsmith",
        "village/village_armorer", "village/village_cartographer", "village/village_mason", "village/village_shepherd",
        "village/village_butcher", "village/village_fletcher", "village/village_fisher", "village/village_tannery",
        "village/village_temple", "village/village_desert_house", "village/village_plains_house", "village/village_taiga_house",
        "village/village_snowy_house", "village/village_savanna_house", "abandoned_mineshaft", "nether_bridge",
        "stronghold_library", "stronghold_crossing", "stronghold_corridor", "desert_pyramid", "jungle_temple",
        "jungle_temple_dispenser", "igloo_chest", "woodland_mansion", "underwater_ruin_small", "underwater_ruin_big",
        "buried_treasure", "shipwreck_map", "shipwreck_supply", "shipwreck_treasure", "pillager_outpost", "bastion_treasure",
        "bastion_other", "bastion_bridge", "bastion_hoglin_stable", "ancient_city", "ancient_city_ice_box", "ruined_portal"}) {
      LOCATIONS.add(new ResourceLocation("minecraft", "chests/" + p));
    }
  }

  public static List<ResourceLocation> all() { return Collections.unmodifiableList(LOCATIONS); }
}
