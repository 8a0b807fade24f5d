// Stand-in for playerAnimator's AbstractModifier (dev.kosmx.playerAnim.api.layered.modifier): passes transforms through.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractModifier implements IAnimation {
  protected IAnimation anim;

  public void setAnim(IAnimation anim) { this.anim = anim; }
  public boolean isActive() { return anim == null || anim.isActive(); }
  public void tick() {}
  public void setupAnim(float tickDelta) {}
  /**
   * Nothing is forwarded to anim here; playerAnimator's modifier passes each call through it.
   */
  public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value0) { return value0; }
}
