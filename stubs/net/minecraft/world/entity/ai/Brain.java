// Stand-in for Minecraft's Brain (net.minecraft.world.entity.ai): an entity's brain: its running behaviours (none run in the stand-in).
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;

public class Brain<E extends LivingEntity> {
  private final List<BehaviorControl<? super E>> running = new ArrayList<>();

  public List<BehaviorControl<? super E>> getRunningBehaviors() { return running; }
}
