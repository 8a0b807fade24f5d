// Stand-in for playerAnimator's ModifierLayer (dev.kosmx.playerAnim.api.layered): holds an animation and its modifiers; fades swap at once (no blending is drawn).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
  private final List<AbstractModifier> modifiers = new ArrayList<>();
  private T animation;

  public ModifierLayer() { this(null); }

  @SafeVarargs
  public ModifierLayer(T animation, AbstractModifier... mods) {
    this.animation = animation;
    for (AbstractModifier m : mods) addModifierLast(m);
  }

  public T getAnimation() { return animation; }
  public void setAnimation(T animation) { this.animation = animation; }
  public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation) { setAnimation(newAnimation); }
  public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation, boolean fadeFromNothing) { setAnimation(newAnimation); }

  /**
   * Modifiers are not linked here; in playerAnimator, adding one chains each modifier's anim to
   * the next, ending at the animation.
   */
  public void addModifier(AbstractModifier m, int idx) { modifiers.add(idx, m); }
  public void addModifierBefore(AbstractModifier m) { modifiers.add(0, m); }
  public void addModifierLast(AbstractModifier m) { modifiers.add(m); }
  public void removeModifier(int idx) { modifiers.remove(idx); }
  public int size() { return modifiers.size(); }

  public boolean isActive() { return animation != null && animation.isActive(); }

  public void tick() {
    for (AbstractModifier m : modifiers) m.tick();
    if (animation != null) animation.tick();
  }

  public void setupAnim(float tickDelta) {
    for (AbstractModifier m : modifiers) m.setupAnim(tickDelta);
    if (animation != null) animation.setupAnim(tickDelta);
  }

  public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value) {
    if (animation != null) value = animation.get3DTransform(part, type, tickDelta, value);
    for (AbstractModifier m : modifiers) value = m.get3DTransform(part, type, tickDelta, value);
    return value;
  }
}
