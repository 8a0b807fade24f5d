package com.alvevo.authcore.voxel.mixin.vanilla;

import com.alvevo.authcore.api.Plough;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link Plough} is active for an entity, {@code isInWall} always reports {@code false}, so
 * the entity is never treated as stuck inside solid blocks.
 */
@Mixin(Entity.class)
public abstract class PloughEntityMixin {
    /**
     * At HEAD with cancel, the vanilla check is skipped entirely while Plough is active. Otherwise
     * vanilla runs unchanged.
     */
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void reauthcore$plough(CallbackInfoReturnable<Boolean> cir) {
        if (Plough.active((Entity) (Object) this)) cir.setReturnValue(false);
    }
}
