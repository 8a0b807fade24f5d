// Stand-in for playerAnimator's KeyframeAnimation (dev.kosmx.playerAnim.core.data): timing and per-part enabled flags; no keyframes are interpolated.
package dev.kosmx.playerAnim.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyframeAnimation implements dev.kosmx.playerAnim.api.IPlayable {
  public final int beginTick, endTick, stopTick, returnToTick;
  public final boolean isInfinite;
  private final Map<String, Boolean> enabledParts;

  public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick,
                           Map<String, Boolean> enabledParts) {
    this.beginTick = beginTick;
    this.endTick = endTick;
    this.stopTick = stopTick;
    this.isInfinite = isInfinite;
    this.returnToTick = returnToTick;
    this.enabledParts = enabledParts;
  }

  public boolean isPartEnabled(String part) { return enabledParts.getOrDefault(part, true); }

  public AnimationBuilder mutableCopy() { return new AnimationBuilder(this); }

  public static final class AnimationBuilder {
    public int beginTick, endTick, stopTick, returnToTick;
    public boolean isInfinite;
    public final StateCollection head = new StateCollection("head"), body = new StateCollection("body"),
        rightArm = new StateCollection("rightArm"), leftArm = new StateCollection("leftArm"),
        rightLeg = new StateCollection("rightLeg"), leftLeg = new StateCollection("leftLeg"),
        torso = new StateCollection("torso");
    private final StateCollection[] all = {head, body, rightArm, leftArm, rightLeg, leftLeg, torso};

    public AnimationBuilder() {}

    AnimationBuilder(KeyframeAnimation a) {
      beginTick = a.beginTick;
      endTick = a.endTick;
      stopTick = a.stopTick;
      returnToTick = a.returnToTick;
      isInfinite = a.isInfinite;
      for (StateCollection s : all) s.enabled = a.isPartEnabled(s.name);
    }

    public KeyframeAnimation build() {
      Map<String, Boolean> parts = new LinkedHashMap<>();
      for (StateCollection s : all) parts.put(s.name, s.enabled);
      return new KeyframeAnimation(beginTick, endTick, stopTick, isInfinite, returnToTick, parts);
    }
  }

  /**
   * Holds just a name and an enabled flag; the library's StateCollection also carries the part's
   * per-axis keyframe tracks.
   */
  public static final class StateCollection {
    final String name;
    boolean enabled = true;

    StateCollection(String name) { this.name = name; }

    public void setEnabled(boolean e) { enabled = e; }
    public boolean isEnabled() { return enabled; }
  }
}
