// Stand-in for Forge's ForgeGui (net.minecraftforge.client.gui.overlay): the HUD as handed to overlays.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {
    public ForgeGui(Minecraft mc) {
        super(mc);
    }
}
