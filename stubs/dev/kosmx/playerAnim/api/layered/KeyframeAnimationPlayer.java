// Stand-in for playerAnimator's KeyframeAnimationPlayer (dev.kosmx.playerAnim.api.layered): counts ticks through a KeyframeAnimation; parts keep their pose (no keyframes).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
  private final KeyframeAnimation data;
  private int currentTick;
  private boolean isRunning = true;
  private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
  private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration();

  public KeyframeAnimationPlayer(KeyframeAnimation data, int startTick) {
    this.data = data;
    this.currentTick = startTick;
  }

  public KeyframeAnimationPlayer(KeyframeAnimation data) { this(data, 0); }

  public KeyframeAnimation getData() { return data; }
  public int getTick() { return currentTick; }
  public void stop() { isRunning = false; }

  public boolean isActive() { return isRunning; }

  public void tick() {
    if (!isRunning) return;
    currentTick++;
    if (data.isInfinite && currentTick > data.endTick) currentTick = data.returnToTick;
    if (!data.isInfinite && currentTick >= data.stopTick) isRunning = false;
  }

  public void setupAnim(float tickDelta) {}

  /**
   * Returns the input unchanged; playerAnimator's player applies the keyframe pose for the part at
   * the current tick.
   */
  public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value0) { return value0; }

  public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode m) { firstPersonMode = m; return this; }
  public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration c) { firstPersonConfiguration = c; return this; }
  public FirstPersonMode getFirstPersonMode(float tickDelta) { return firstPersonMode; }
  public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) { return firstPersonConfiguration; }
}
