// Stand-in for playerAnimator's AnimationApplier (dev.kosmx.playerAnim.impl.animation): reads a player's animation stack with a tick delta.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationApplier {
  private final IAnimation animation;
  private float tickDelta;

  public AnimationApplier(IAnimation animation) { this.animation = animation; }

  public boolean isActive() { return animation.isActive(); }
  public void setTickDelta(float d) { tickDelta = d; animation.setupAnim(d); }
  public Vec3f get3DTransform(String part, TransformType type, Vec3f value0) {
    return animation.get3DTransform(part, type, tickDelta, value0);
  }
  public Pair<Float, Float> getBend(String part) {
    Vec3f b = get3DTransform(part, TransformType.BEND, new Vec3f(0f, 0f, 0f));
    return new Pair<>(b.getX(), b.getY());
  }
  /**
   * Always false here; the library answers from the playing animation's first-person mode.
   */
  public boolean isFirstPersonAnimationPlaying() { return false; }
}
