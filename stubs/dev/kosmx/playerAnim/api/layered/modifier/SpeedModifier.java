// Stand-in for playerAnimator's SpeedModifier (dev.kosmx.playerAnim.api.layered.modifier): a speed factor.
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends AbstractModifier {
  public float speed;

  public SpeedModifier(float speed) { this.speed = speed; }

  public SpeedModifier() { this(1f); }
}
