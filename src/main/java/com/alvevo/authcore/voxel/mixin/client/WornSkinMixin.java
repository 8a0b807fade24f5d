/*
 * Lets a client player show another player's skin. Both the skin texture lookup and the model name
 * lookup first ask ClientWornSkins for a PlayerInfo keyed by this player's m_20148_ value. When
 * one is found, its texture and model replace the player's own and the original method is skipped.
 * With no entry, the original methods run unchanged.
 */
package com.alvevo.authcore.voxel.mixin.client;

import com.alvevo.authcore.client.ClientWornSkins;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class WornSkinMixin {
    @Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
    private void reauthcore$wornSkin(CallbackInfoReturnable<ResourceLocation> cir) {
        PlayerInfo worn = ClientWornSkins.of(((AbstractClientPlayer) (Object) this).m_20148_());
        if (worn != null) {
            cir.setReturnValue(worn.m_105337_());
        }
    }

    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void reauthcore$wornModel(CallbackInfoReturnable<String> cir) {
        PlayerInfo worn = ClientWornSkins.of(((AbstractClientPlayer) (Object) this).m_20148_());
        if (worn != null) {
            // The model name comes from the same PlayerInfo as the texture, so the skin layout
            // matches the worn texture.
            cir.setReturnValue(worn.m_105336_());
        }
    }
}
