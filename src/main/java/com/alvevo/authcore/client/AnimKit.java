package com.alvevo.authcore.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Skill-animation helpers for PlayerAnimator layers.
 */
public final class AnimKit {
    private AnimKit() {}

    /** A speed checkpoint: past {@code time} ticks, the animation runs at {@code speed} ×. */
    public record Gear(float time, float speed) {}

    /** Speed-gear modifier — animations with charge-and-release timing. */
    public static final class Gears extends SpeedModifier {
        /**
         * Ticks since the last set(). Gear times are measured against this count.
         */
        private float elapsed;
        private List<Gear> gears = List.of();

        public void set(float baseSpeed, List<Gear> gears) {
            this.speed = baseSpeed;
            this.gears = gears;
            this.elapsed = 0f;
        }

        @Override
        public void tick() {
            super.tick();
            elapsed += 1f;
        }

        @Override
        public void setupAnim(float tickDelta) {
            // Every gear already passed assigns speed in turn, so the last passed gear in list
            // order wins. Only set() restores the base speed.
            float t = elapsed + tickDelta;
            for (Gear g : gears) {
                if (t > g.time()) speed = g.speed();
            }
            super.setupAnim(tickDelta);
        }
    }

    /** Bind animation + gears to the layer as one unit, stretched to {@code gameTicks}. */
    public static void play(ModifierLayer<IAnimation> layer, Gears speed,
                            KeyframeAnimation anim, int gameTicks, List<Gear> gears) {
        // Stretches the clip over gameTicks: a 40-tick clip over 20 game ticks plays at 2×.
        // Math.max keeps zero or negative gameTicks from dividing by zero or flipping the sign.
        float baseSpeed = (float) anim.endTick / Math.max(1, gameTicks);
        speed.set(baseSpeed, gears);
        // The fade-in lasts the clip's beginTick ticks.
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(anim.beginTick, Ease.INOUTSINE),
                new KeyframeAnimationPlayer(anim, 0));
    }

    /** Fade out the running animation and the aim modifier. */
    public static void stop(ModifierLayer<IAnimation> layer,
                            AdjustmentModifier adjust, int ticks) {
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(ticks, Ease.INOUTSINE), null);
        if (adjust != null) adjust.fadeOut(ticks);
    }

    /** Aim helper: pitch the named body parts by the supplied pitch each frame. */
    public static AdjustmentModifier aim(Supplier<Float> pitchDegrees, String... parts) {
        return new AdjustmentModifier(part -> {
            for (String p : parts) {
                if (p.equals(part)) {
                    // Pitch is read fresh each frame for each matching part. Other parts get an
                    // empty result and are left as animated.
                    float r = (float) Math.toRadians(pitchDegrees.get());
                    return Optional.of(
                            new AdjustmentModifier.PartModifier(new Vec3f(r, 0, 0), Vec3f.ZERO));
                }
            }
            return Optional.empty();
        });
    }

    /** Rotation transform shortcut. */
    public static final TransformType ROTATION = TransformType.ROTATION;
}
