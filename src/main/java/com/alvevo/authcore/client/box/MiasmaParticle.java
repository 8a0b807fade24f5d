package com.alvevo.authcore.client.box;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A slowly turning, swelling smoke puff. One in four is a full-bright violet wisp;
 * the rest are dark, denser smoke.
 */
public final class MiasmaParticle extends TextureSheetParticle {

    private final boolean lit;
    private final float spin, size0, alpha0;
    private final double sway;

    private MiasmaParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites) {
        // The base constructor gets zero motion. The three fields below are then set from the
        // given velocity plus a small random jitter.
        super(level, x, y, z, 0, 0, 0);
        this.f_107215_ = vx + (f_107223_.m_188500_() - 0.5) * 0.01;
        this.f_107216_ = vy + 0.004 + f_107223_.m_188500_() * 0.01;
        this.f_107217_ = vz + (f_107223_.m_188500_() - 0.5) * 0.01;
        this.f_172258_ = 0.94f;   // glides then stalls: miasma settles
        this.f_107226_ = -0.002f;  // faint upward drift
        this.f_107219_ = false;

        // One roll drives both size and lifetime: bigger puffs live longer.
        float k = f_107223_.m_188501_();
        // Size spans 0.12 to 0.34. Lifetime is 34 + 0..39 + 0..9, so 34 to 82 ticks.
        float sz = 0.12f + k * 0.22f;
        this.size0 = sz;
        this.f_107663_ = size0;
        this.f_107225_ = 34 + (int) (k * 40f) + f_107223_.m_188503_(10);

        // Two personalities: lit (25%) violet wisps, otherwise near-black smoke.
        this.lit = f_107223_.m_188501_() < 0.25f;
        if (lit) {
            float t = f_107223_.m_188501_();
            f_107227_ = Mth.m_14179_(t, 0.36f, 0.62f);
            f_107228_ = Mth.m_14179_(t, 0.16f, 0.36f);
            f_107229_ = Mth.m_14179_(t, 0.62f, 1.00f);
            this.alpha0 = 0.38f;
        } else {
            float t = f_107223_.m_188501_();
            f_107227_ = Mth.m_14179_(t, 0.07f, 0.20f);
            f_107228_ = Mth.m_14179_(t, 0.03f, 0.07f);
            f_107229_ = Mth.m_14179_(t, 0.12f, 0.30f);
            this.alpha0 = 0.55f;  // dense cloud
        }
        f_107230_ = 0f; // alpha only comes from tick(): puffs are born invisible

        // Both roll fields start at the same random angle in [0, 2π), so the first frame has no
        // interpolation jump.
        this.f_107231_ = f_107204_ = f_107223_.m_188501_() * 6.2831855f;
        this.spin = (f_107223_.m_188501_() - 0.5f) * 0.06f;
        this.sway = f_107223_.m_188500_() * Math.PI * 2;
        m_108335_(sprites);
    }

    @Override
    protected int m_6355_(float partialTick) {
        // Lit puffs render at full brightness regardless of the surrounding light.
        return lit ? 0xF000F0 : super.m_6355_(partialTick);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The previous roll is copied before advancing, so partial-tick interpolation spans
        // exactly one spin step.
        f_107204_ = f_107231_;
        f_107231_ += spin;
        // Life runs from 0 at birth to 1 at death.
        float life = (float) f_107224_ / f_107225_;
        // Gentle lateral sway around the drift.
        double phase = sway + this.f_107224_ * 0.11;
        f_107215_ += Math.cos(phase) * 0.0012;
        f_107217_ += Math.sin(phase) * 0.0012;
        // Fast swell, then a languid dissipation.
        f_107663_ = size0 * (1f + 1.6f * (1f - (1f - life) * (1f - life)));
        // Quick fade in; squared fade out over the last third of life.
        float fadeIn  = Math.min(1f, life * 7f);
        // Fade-out runs from 1 at life 0.66 to 0 at life 1. It is squared below, so at life 0.83
        // alpha is scaled by 0.25.
        float fadeOut = life < 0.66f ? 1f : 1f - (life - 0.66f) / 0.34f;
        f_107230_ = alpha0 * fadeIn * fadeOut * fadeOut;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new MiasmaParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
