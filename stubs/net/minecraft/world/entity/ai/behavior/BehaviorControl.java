// Stand-in for Minecraft's BehaviorControl (net.minecraft.world.entity.ai.behavior): a brain behaviour.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

public interface BehaviorControl<E extends LivingEntity> {
}
