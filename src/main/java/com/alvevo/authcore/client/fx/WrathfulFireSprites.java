/*
 * Picks the fire sprite to draw: the material's own sprite normally, or one of two custom sprites
 * looked up in the block atlas when the fire is wrathful.
 */
package com.alvevo.authcore.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class WrathfulFireSprites {
    private static final ResourceLocation FIRE_0 = ResourceLocation.tryParse("reauthcore:block/wrathful_fire_0");
    private static final ResourceLocation FIRE_1 = ResourceLocation.tryParse("reauthcore:block/wrathful_fire_1");

    private WrathfulFireSprites() {}

    public static TextureAtlasSprite pick(Material material, boolean wrathful) {
        if (!wrathful) return material.sprite();
        // Only the vanilla first fire material maps to the first custom sprite; every other
        // material gets the second.
        ResourceLocation id = material.equals(ModelBakery.FIRE_0) ? FIRE_0 : FIRE_1;
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
    }
}
