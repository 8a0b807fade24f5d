/*
 * Reads and overwrites a Behavior's endTimestamp field when a Behavior is cast to this interface;
 * both methods target that same field.
 */
package com.alvevo.authcore.time.mixin;

import net.minecraft.world.entity.ai.behavior.Behavior;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Behavior's end timestamp. */
@Mixin(Behavior.class)
public interface BehaviorAccessor {

    @Accessor("endTimestamp")
    long reauthcore$end();

    @Accessor("endTimestamp")
    void reauthcore$setEnd(long end);
}
