// Stand-in for Minecraft's MobEffectInstance (net.minecraft.world.effect): effect + duration + amplifier, ticking down.
package net.minecraft.world.effect;

public class MobEffectInstance {
  private final MobEffect effect;
  private int duration;
  private int amplifier;
  private boolean ambient, visible, showIcon;

  public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
  public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
  public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
  public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
    this(effect, duration, amplifier, ambient, visible, visible);
  }
  public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
    this.effect = effect; this.duration = duration; this.amplifier = amplifier;
    this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
  }

  public MobEffect getEffect() { return effect; }
  public boolean isVisible() { return visible; }
  public boolean showIcon() { return showIcon; }

  /** Counts down; false once the effect has run out. */
  public boolean tick() {
    if (duration == -1) return true;
    return --duration > 0;
  }

  /** Merges a newer instance of the same effect, as vanilla does (stronger or longer wins). */
  public boolean update(MobEffectInstance other) {
    boolean changed = false;
    // Unlike vanilla, a weaker but longer incoming instance is simply dropped here, rather than
    // kept as a hidden effect that takes over when the stronger one runs out.
    if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
    else if (other.amplifier == amplifier && other.duration > duration) { duration = other.duration; changed = true; }
    if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
    if (other.visible != visible) { visible = other.visible; changed = true; }
    if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
    return changed;
  }
}
