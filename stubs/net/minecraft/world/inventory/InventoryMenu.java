// Stand-in for Minecraft's InventoryMenu (net.minecraft.world.inventory): the player's own inventory menu; block atlas id.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
  public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");

  @Override public boolean stillValid(Player player) { return true; }
}
