// Stand-in for Minecraft's ItemProperties (net.minecraft.client.renderer.item): item model properties by item and id.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
  private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

  public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction f) {
    PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(id, f);
  }

  /**
   * Per-item only; Minecraft also falls back to its generic properties like damage.
   */
  public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation id) {
    Map<ResourceLocation, ClampedItemPropertyFunction> m = PROPERTIES.get(item);
    return m == null ? null : m.get(id);
  }

}
