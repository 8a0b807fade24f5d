package com.alvevo.authcore.voxel.mixin.vanilla;

import com.alvevo.authcore.devspec.ReidSpec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swallows secret chat lines on the Forge chat path: when {@link ReidSpec#secretChat} claims a
 * line, {@code ForgeHooks.onServerChatSubmittedEvent} returns {@code null} as if cancelled.
 */
@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ChatSecretForgeMixin {
    /**
     * At HEAD a claimed line returns before the chat event is posted, so no listener sees it.
     * Names aren't remapped because ForgeHooks is a Forge class.
     */
    @Inject(method = "onServerChatSubmittedEvent", at = @At("HEAD"), cancellable = true)
    private static void reauthcore$secretChat(ServerPlayer player, String plain, Component decorated,
            CallbackInfoReturnable<Component> cir) {
        // A null player is never offered to secretChat, and the line goes through normally.
        if (player != null && ReidSpec.secretChat(player, plain)) cir.setReturnValue(null);
    }
}
