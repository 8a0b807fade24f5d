// Stand-in for Forge's ForgeHooksClient (net.minecraftforge.client): client hooks the mod calls.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** Draws the open screen between ScreenEvent.Render Pre (which may cancel it) and Post. */
    public static void drawScreen(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partial) {
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, mouseX, mouseY, partial))) return;
        screen.m_88315_(g, mouseX, mouseY, partial);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mouseX, mouseY, partial));
    }

    /** The armor texture path; Forge lets the item replace it, and no item in the stand-in does, so the default stands. */
    public static String getArmorTexture(Entity entity, ItemStack armor, String _default, EquipmentSlot slot, String type) {
        return _default;
    }
}
