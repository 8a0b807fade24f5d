package com.alvevo.authcore.voxel.mixin.vanilla;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker to set the block state on a vanilla {@link Display.BlockDisplay},
 * which doesn't expose a public way to swap its block.
 */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {
    /**
     * The string must match the vanilla method name; the prefixed interface name avoids clashing
     * with other mixins on the same class.
     */
    @Invoker("setBlockState")
    void reauthcore$setBlockState(BlockState state);
}
