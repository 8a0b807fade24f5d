// Stand-in for Minecraft's GameEvent (net.minecraft.world.level.gameevent): a vibration-type event and its context.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
  private final String name;
  private final int notificationRadius;

  public GameEvent(String name, int notificationRadius) { this.name = name; this.notificationRadius = notificationRadius; }
  public String getName() { return name; }

  public record Context(Entity sourceEntity, BlockState affectedState) {
    public static Context of(Entity e) { return new Context(e, null); }
    public static Context of(Entity e, BlockState s) { return new Context(e, s); }
    public static Context of(BlockState s) { return new Context(null, s); }
  }
}
