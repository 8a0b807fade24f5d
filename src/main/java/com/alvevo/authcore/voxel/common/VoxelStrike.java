package com.alvevo.authcore.voxel.common;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Direction of a melee swing in progress: the arm sweeps forward along the attacker's view and
 * across its body, away from the swinging arm's side.
 */
public final class VoxelStrike {
    /** Share of the sideways sweep added to the unit view vector. */
    private static final double SWEEP = 0.5D;

    private VoxelStrike() {
    }

    /**
     * A unit vector, or null when the entity is not a living entity swinging an arm. A right arm
     * sweeps toward the left, a left arm toward the right.
     */
    public static Vec3 direction(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.f_20911_) {
            return null;
        }
        HumanoidArm arm = living.f_20912_ == InteractionHand.OFF_HAND ? living.m_5737_().m_20828_() : living.m_5737_();
        float yaw = living.m_146908_() * 0.017453292F;
        // The right-hand side of the facing: with yaw 0 the facing is +Z and the right is -X.
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        Vec3 across = arm == HumanoidArm.RIGHT ? right.m_82490_(-1.0D) : right;
        return living.m_20252_(1.0F).m_82549_(across.m_82490_(SWEEP)).m_82541_();
    }
}
