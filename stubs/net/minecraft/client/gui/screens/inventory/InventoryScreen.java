// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screens.inventory): the player's inventory screen; entity drawing does nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends Screen {
  /**
   * The player is ignored and no inventory menu or slots are built.
   */
  public InventoryScreen(Player player) { super(Component.translatable("container.crafting")); }

  /**
   * Draws nothing, unlike vanilla, which renders the entity facing the mouse.
   */
  public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x, int y, int scale, float mx, float my, LivingEntity e) {}

  // 1.20.2+ form, for the version-B files
  public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate, Quaternionf pose,
                                             Quaternionf camera, LivingEntity e) {}

  public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mx, float my, LivingEntity e) {
    renderEntityInInventoryFollowsMouse(g, x, y, scale, mx, my, e);
  }
}
