// Stand-in for Minecraft's Bootstrap (net.minecraft.server): loads the vanilla content classes so their registry entries exist.
package net.minecraft.server;

public final class Bootstrap {
  private static volatile boolean done;

  private Bootstrap() { }

  public static void bootStrap() {
    if (done) return;
    done = true;
    net.minecraft.world.level.block.Blocks.AIR.getClass();
    net.minecraft.world.item.Items.AIR.getClass();
    net.minecraft.world.entity.EntityType.PLAYER.getClass();
    net.minecraft.world.effect.MobEffects.INVISIBILITY.getClass();
  }
}
