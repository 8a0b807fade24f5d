// Stand-in for playerAnimator's AnimationStack (dev.kosmx.playerAnim.api.layered): layers by priority; the active top-most ones apply.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The first-person getters are not overridden, so the stack reports NONE; playerAnimator's stack
 * asks its top-most active layer.
 */
public class AnimationStack implements IAnimation {
  private final List<Layer> layers = new ArrayList<>();

  private record Layer(int priority, IAnimation animation) {}

  public boolean isActive() {
    for (Layer l : layers) if (l.animation.isActive()) return true;
    return false;
  }

  public void tick() { for (Layer l : layers) if (l.animation.isActive()) l.animation.tick(); }

  public void setupAnim(float tickDelta) { for (Layer l : layers) if (l.animation.isActive()) l.animation.setupAnim(tickDelta); }

  public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value) {
    for (Layer l : layers) if (l.animation.isActive()) value = l.animation.get3DTransform(part, type, tickDelta, value);
    return value;
  }

  public void addAnimLayer(int priority, IAnimation layer) {
    layers.add(new Layer(priority, layer));
    layers.sort(Comparator.comparingInt(Layer::priority));
  }

  public boolean removeLayer(IAnimation layer) { return layers.removeIf(l -> l.animation == layer); }

  public boolean removeLayer(int priority) { return layers.removeIf(l -> l.priority == priority); }
}
