// Stand-in for Minecraft 1.21's DataComponents (net.minecraft.core.component): the component keys the version-B files use.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
  private DataComponents() {}
  public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
}
