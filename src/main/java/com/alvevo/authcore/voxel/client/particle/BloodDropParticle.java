package com.alvevo.authcore.voxel.client.particle;

import com.alvevo.authcore.voxel.BloodShades;
import com.alvevo.authcore.voxel.common.BloodTintOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A drop of blood thrown from a wound: it flies with the velocity it was sent with, falls, and
 * stops where it lands. Its colour is one of the four BloodShades skin shades of its tint, picked
 * at random; the untinted drop uses the fixed red table.
 */
public final class BloodDropParticle extends TextureSheetParticle {

    private BloodDropParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, int tint, SpriteSet sprites) {
        // The base constructor gets zero motion, so the sent velocity is kept as it is.
        super(level, x, y, z, 0, 0, 0);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107226_ = 0.9f;
        this.f_172258_ = 0.98f;
        this.f_107219_ = true;
        // Size 0.035 to 0.07; lifetime 20 to 39 ticks.
        this.f_107663_ = 0.035f + f_107223_.m_188501_() * 0.035f;
        this.f_107225_ = 20 + f_107223_.m_188503_(20);
        int rgb = BloodShades.blood(tint, f_107223_.m_188503_(4));
        this.f_107227_ = ((rgb >> 16) & 0xFF) / 255f;
        this.f_107228_ = ((rgb >> 8) & 0xFF) / 255f;
        this.f_107229_ = (rgb & 0xFF) / 255f;
        m_108335_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // A landed drop lies still instead of sliding along the ground.
        if (this.f_107218_) {
            this.f_107215_ = 0;
            this.f_107217_ = 0;
        }
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new BloodDropParticle(level, x, y, z, vx, vy, vz, BloodShades.DEFAULT, sprites);
        }
    }

    /** Drops sent with a BloodTintOptions take their shades from its rgb. */
    public static final class TintedProvider implements ParticleProvider<BloodTintOptions> {
        private final SpriteSet sprites;
        public TintedProvider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(BloodTintOptions options, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new BloodDropParticle(level, x, y, z, vx, vy, vz, options.rgb(), sprites);
        }
    }
}
