// Stand-in for Minecraft's Input (net.minecraft.client.player): the movement input the player's keys give.
package net.minecraft.client.player;

public class Input {
  // Read by nobody in the stand-in (the mod writes them); Mojang and SRG names both exist.
  public float leftImpulse, forwardImpulse, f_108566_, f_108567_;
  public boolean up, down, left, right, jumping, shiftKeyDown;
  public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;

  public void tick(boolean slow, float factor) {}
}
