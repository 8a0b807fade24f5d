// Stand-in for Forge's IClientItemExtensions (net.minecraftforge.client.extensions.common): client-side hooks of an item (its custom renderer).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** Null means the game's own item renderer draws it. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
