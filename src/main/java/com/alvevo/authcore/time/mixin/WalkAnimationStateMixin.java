/*
 * Mixes Zone.WalkAccess into WalkAnimationState, so a WalkAnimationState cast to that interface
 * exposes its speedOld, speed and position fields through the er$ getters and can have all three
 * overwritten at once through er$set.
 */
package com.alvevo.authcore.time.mixin;

import com.alvevo.authcore.time.Zone;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes WalkAnimationState's three floats so Zone can read and restore
 * them.
 */
@Mixin(WalkAnimationState.class)
public abstract class WalkAnimationStateMixin implements Zone.WalkAccess {
    @Shadow private float speedOld;
    @Shadow private float speed;
    @Shadow private float position;

    @Override public float er$position() { return this.position; }
    @Override public float er$speed()    { return this.speed; }
    @Override public float er$speedOld() { return this.speedOld; }

    /**
     * The argument order is speedOld, speed, position, which differs from the getter order.
     */
    @Override public void er$set(float speedOld, float speed, float position) {
        this.speedOld = speedOld;
        this.speed    = speed;
        this.position = position;
    }
}
