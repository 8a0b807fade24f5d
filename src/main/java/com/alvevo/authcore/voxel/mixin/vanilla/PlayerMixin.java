/*
 * Works like the mob melee hook, but for player-versus-player attacks. At the start of a player's
 * attack on another player, the hit region is resolved and stored as pending on the target. The
 * attack itself goes ahead unchanged.
 */
package com.alvevo.authcore.voxel.mixin.vanilla;

import com.alvevo.authcore.voxel.common.PreciseHitboxHelper;
import com.alvevo.authcore.voxel.common.VoxelHitResolver;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void entityDamage$storePrecisePlayerMeleeHit(Entity target, CallbackInfo ci) {
        Player attacker = (Player) (Object) this;
        // Same guard as the mob hook: does nothing when m_5776_ is true for the attacker's level
        // or the target is not a player.
        if (attacker.m_9236_().m_5776_() || !(target instanceof Player playerTarget)) {
            return;
        }

        VoxelHitResolver.ResolvedHit hit = PreciseHitboxHelper.resolveMeleeHit(playerTarget, attacker);
        if (hit != null) {
            PreciseHitboxHelper.storePendingHit(playerTarget, attacker, hit);
        }
    }
}
