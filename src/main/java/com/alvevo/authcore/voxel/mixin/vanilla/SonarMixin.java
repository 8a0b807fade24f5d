package com.alvevo.authcore.voxel.mixin.vanilla;

import com.alvevo.authcore.sonar.Sonar;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hears the game events the server level already emits and hands each one to {@link Sonar}, so no
 * separate event system is needed.
 */
@Mixin(ServerLevel.class)
public abstract class SonarMixin {
    /**
     * At HEAD without cancelling, every event reaches Sonar before vanilla dispatches it. The
     * source entity is null for events without one.
     */
    @Inject(method = "gameEvent", at = @At("HEAD"))
    private void sonar$heard(Holder<GameEvent> event, Vec3 where, GameEvent.Context context, CallbackInfo callback) {
        Sonar.heard((ServerLevel) (Object) this, event.value(), where, context.sourceEntity());
    }
}
