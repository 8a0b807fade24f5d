// Stand-in for Minecraft 1.21's DataComponentType (net.minecraft.core.component): the key of one typed item-stack component (version-B files).
package net.minecraft.core.component;

public final class DataComponentType<T> {
  private final String name;
  public DataComponentType(String name) { this.name = name; }
  @Override public String toString() { return "minecraft:" + name; }
}
