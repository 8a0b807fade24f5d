/*
 * Exposes Camera's setPosition through a mixin invoker, so other code can move the camera to any
 * Vec3 position.
 */
package com.alvevo.authcore.voxel.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraAccess {
    @Invoker("setPosition")
    void reauthcore$setPosition(Vec3 position);
}
