// Stand-in for Minecraft's Input (net.minecraft.client.player): the movement input the player's keys give.
package net.minecraft.client.player;

public class Input {
  // Mojang and SRG names both exist; LocalPlayer.aiStep reads them after Forge's event.
  public float leftImpulse, forwardImpulse, f_108566_, f_108567_;
  public boolean up, down, left, right, jumping, shiftKeyDown;
  public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;

  /** As the keyboard input: the held keys give the impulses (both names), scaled by factor when slow (sneaking). */
  public void tick(boolean slow, float factor) {
    forwardImpulse = f_108567_ = (up == down ? 0 : up ? 1 : -1) * (slow ? factor : 1);
    leftImpulse = f_108566_ = (left == right ? 0 : left ? 1 : -1) * (slow ? factor : 1);
  }
}
