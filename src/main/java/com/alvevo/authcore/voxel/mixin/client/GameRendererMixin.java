/*
 * After the renderer's pick step runs, targeting is checked again against precise player hitboxes,
 * and the client's hit result and targeted entity may be replaced. A ray is cast from the camera
 * entity's m_20299_ position along its m_20252_ vector. PreciseHitboxHelper is then asked for the
 * nearest player hit within the distance the existing hit sets. The outcome is one of three: a far
 * player hit turns into a block result, the existing hit is kept, or the player hit is installed.
 * The code reads and overwrites the f_91077_ and f_91076_ fields that pick has just set.
 */
package com.alvevo.authcore.voxel.mixin.client;

import com.alvevo.authcore.voxel.common.PreciseHitboxHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "pick", at = @At("TAIL"))
    private void entityDamage$pickPrecisePlayers(float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity cameraEntity = minecraft.m_91288_();
        // Returns early when any of the three objects the ray needs is null, which leaves the
        // result from pick untouched.
        if (cameraEntity == null || minecraft.f_91073_ == null || minecraft.f_91072_ == null) {
            return;
        }

        double reach = minecraft.f_91072_.m_105286_();
        double maxEntityDistance = reach;
        boolean limitedRange = false;
        // When m_105291_ is true, the ray and entity distance are forced to 6 blocks with no range
        // limit. Otherwise a reach above 3 sets limitedRange. For example, reach 4.5 casts a
        // 4.5-block ray but later turns player hits past 3 blocks into a block result.
        if (minecraft.f_91072_.m_105291_()) {
            reach = 6.0D;
            maxEntityDistance = 6.0D;
        } else if (reach > 3.0D) {
            limitedRange = true;
        }

        Vec3 start = cameraEntity.m_20299_(partialTick);
        Vec3 view = cameraEntity.m_20252_(1.0F);
        Vec3 end = start.m_82549_(view.m_82490_(reach));
        HitResult currentHit = minecraft.f_91077_;
        // Recorded before anything changes, so that a player hit already chosen by pick can be
        // overridden even when the precise hit is no closer.
        boolean currentPlayerHit = currentHit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof Player;
        // This value is a squared distance, passed to the helper as its limit. It is the distance
        // to the existing hit point, or the reach squared when there is no hit: reach 3 gives 9.0.
        double bestDistance = currentHit != null
                ? start.m_82557_(currentHit.m_82450_())
                : maxEntityDistance * maxEntityDistance;
        EntityHitResult precisePlayerHit = PreciseHitboxHelper.findNearestPlayerHit(
                minecraft.f_91073_,
                cameraEntity,
                start,
                end,
                entity -> !entity.m_5833_()
                        && entity.m_6087_(),
                bestDistance
        );

        if (precisePlayerHit == null) {
            return;
        }

        Vec3 preciseHitPos = precisePlayerHit.m_82450_();
        double preciseDistance = start.m_82557_(preciseHitPos);
        // Squared distance: hits farther than 3 blocks become a miss
        if (limitedRange && preciseDistance > 9.0D) {
            // Example: a precise hit at squared distance 12.25 (3.5 blocks) exceeds 9, so it is
            // replaced by a BlockHitResult at the same point. Its face comes from the view vector
            // and its BlockPos from the hit position, and the targeted entity is cleared.
            minecraft.f_91077_ = BlockHitResult.m_82426_(
                    preciseHitPos,
                    Direction.m_122366_(view.f_82479_, view.f_82480_, view.f_82481_),
                    BlockPos.m_274446_(preciseHitPos)
            );
            minecraft.f_91076_ = null;
            return;
        }
        // A non-player hit from pick is kept when it is at least as near as the precise hit. A
        // player hit from pick is always replaced.
        if (!currentPlayerHit && currentHit != null && preciseDistance >= bestDistance) {
            return;
        }

        Entity entity = precisePlayerHit.m_82443_();
        minecraft.f_91077_ = precisePlayerHit;
        // Only living entities and item frames become f_91076_. For any other entity, the field
        // keeps whatever pick left in it.
        if (entity instanceof LivingEntity || entity instanceof ItemFrame) {
            minecraft.f_91076_ = entity;
        }
    }

}
