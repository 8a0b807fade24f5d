/*
 * Mixin merges this interface into Display at load time, so any Display entity can be cast to
 * DisplayAccessor and these otherwise hidden setters called through it.
 */
package com.alvevo.authcore.voxel.mixin.vanilla;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for {@link Display}'s non-public transform, interpolation and
 * brightness setters.
 */
@Mixin(Display.class)
public interface DisplayAccessor {
    /**
     * The reauthcore$ prefix keeps the invoker from clashing with Display's own method names.
     */
    @Invoker("setTransformation")
    void reauthcore$setTransformation(Transformation transformation);

    /**
     * Duration is counted in game ticks.
     */
    @Invoker("setTransformationInterpolationDuration")
    void reauthcore$setInterpolationDuration(int duration);

    @Invoker("setTransformationInterpolationDelay")
    void reauthcore$setInterpolationDelay(int delay);

    @Invoker("setBrightnessOverride")
    void reauthcore$setBrightnessOverride(Brightness brightness);
}
