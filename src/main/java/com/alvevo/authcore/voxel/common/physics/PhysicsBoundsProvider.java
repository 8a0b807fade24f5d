/*
 * Exposes the axis-aligned box that an object's physics currently occupies.
 */
package com.alvevo.authcore.voxel.common.physics;

import net.minecraft.world.phys.AABB;

public interface PhysicsBoundsProvider
{
    AABB physicsBounds();
}
