// Stand-in for Minecraft's SwordItem (net.minecraft.world.item): the swords' item kind.
package net.minecraft.world.item;

public class SwordItem extends Item {
  public SwordItem(Properties p) { super(p); }
}
