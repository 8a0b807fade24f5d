// Stand-in for Minecraft's Behavior (net.minecraft.world.entity.ai.behavior): a timed brain behaviour (mixin accessor target: endTimestamp).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
  private long endTimestamp;
}
