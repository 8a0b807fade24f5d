// Stand-in for playerAnimator's AdjustmentModifier (dev.kosmx.playerAnim.api.layered.modifier): per-part rotation/offset added to the animation.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.Optional;
import java.util.function.Function;

public class AdjustmentModifier extends AbstractModifier {
  public boolean enabled = true;
  protected final Function<String, Optional<PartModifier>> source;
  private int fadeOut = -1;

  public AdjustmentModifier(Function<String, Optional<PartModifier>> source) { this.source = source; }

  public void fadeOut(int ticks) { fadeOut = ticks; }

  public void tick() {
    if (fadeOut > 0 && --fadeOut == 0) enabled = false;
  }

  public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value0) {
    if (!enabled) return value0;
    Optional<PartModifier> m = source.apply(part);
    if (m.isEmpty()) return value0;
    return switch (type) {
      // Added in full; playerAnimator scales the adjustment down while it fades out.
      case ROTATION -> value0.add(m.get().rotation());
      case POSITION -> value0.add(m.get().offset());
      default -> value0;
    };
  }

  public record PartModifier(Vec3f rotation, Vec3f offset) {}
}
