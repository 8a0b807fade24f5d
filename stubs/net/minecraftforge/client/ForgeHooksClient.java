// Stand-in for Forge's ForgeHooksClient (net.minecraftforge.client): client hooks the mod calls.
package net.minecraftforge.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** The armor texture path; Forge lets the item replace it, and no item in the stand-in does, so the default stands. */
    public static String getArmorTexture(Entity entity, ItemStack armor, String _default, EquipmentSlot slot, String type) {
        return _default;
    }
}
