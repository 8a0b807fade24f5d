// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): an open container screen's server side.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
  public abstract boolean stillValid(Player player);
  public void removed(Player player) { }
}
