// Stand-in for playerAnimator's AbstractFadeModifier (dev.kosmx.playerAnim.api.layered.modifier): a fade of a length and ease.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

/**
 * Transforms pass through unchanged; playerAnimator's fade blends the old and new animations by
 * getAlpha.
 */
public abstract class AbstractFadeModifier extends AbstractModifier {
  protected final int length;
  protected int time;

  protected AbstractFadeModifier(int length) { this.length = length; }

  public boolean isActive() { return time <= length; }
  public void tick() { time++; }

  protected abstract float getAlpha(String part, float progress);

  public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
    return new AbstractFadeModifier(length) {
      protected float getAlpha(String part, float progress) { return ease.invoke(progress); }
    };
  }

  public static AbstractFadeModifier functionalFadeIn(int length, java.util.function.BiFunction<String, Float, Float> f) {
    return new AbstractFadeModifier(length) {
      protected float getAlpha(String part, float progress) { return f.apply(part, progress); }
    };
  }
}
