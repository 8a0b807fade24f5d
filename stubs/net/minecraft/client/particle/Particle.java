// Stand-in for Minecraft's Particle (net.minecraft.client.particle): position, motion, age and colour that tick like the game's (no block collision); nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
  protected final ClientLevel f_107208_;
  // position: Mojang names (the mod's accessor mixin reads x/y/z)
  protected double xo, yo, zo;
  protected double x, y, z;
  // SRG names: xd, yd, zd, hasPhysics, random, age, lifetime, gravity, r, g, b, alpha, roll, oRoll, friction
  protected double f_107215_, f_107216_, f_107217_;
  protected boolean f_107218_;
  protected boolean f_107219_ = true;
  protected boolean f_107220_;
  protected final RandomSource f_107223_ = RandomSource.create();
  protected int f_107224_, f_107225_;
  protected float f_107226_;
  protected float f_107227_ = 1f, f_107228_ = 1f, f_107229_ = 1f, f_107230_ = 1f;
  protected float f_107231_, f_107204_;
  protected float f_172258_ = 0.98f;
  private boolean removed;

  protected Particle(ClientLevel level, double x, double y, double z) {
    this.f_107208_ = level;
    setPos(x, y, z);
    this.xo = x;
    this.yo = y;
    this.zo = z;
    this.f_107225_ = (int) (4.0F / (f_107223_.nextFloat() * 0.9F + 0.1F));
  }

  public Particle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
    this(level, x, y, z);
    this.f_107215_ = vx + (Math.random() * 2.0 - 1.0) * 0.4;
    this.f_107216_ = vy + (Math.random() * 2.0 - 1.0) * 0.4;
    this.f_107217_ = vz + (Math.random() * 2.0 - 1.0) * 0.4;
    double speed = (Math.random() + Math.random() + 1.0) * 0.15;
    double len = Math.sqrt(f_107215_ * f_107215_ + f_107216_ * f_107216_ + f_107217_ * f_107217_);
    if (len > 0) {
      f_107215_ = f_107215_ / len * speed * 0.4;
      f_107216_ = f_107216_ / len * speed * 0.4 + 0.1;
      f_107217_ = f_107217_ / len * speed * 0.4;
    }
  }

  public void tick() {
    xo = x;
    yo = y;
    zo = z;
    if (f_107224_++ >= f_107225_) {
      remove();
      return;
    }
    f_107216_ -= 0.04 * f_107226_;
    move(f_107215_, f_107216_, f_107217_);
    f_107215_ *= f_172258_;
    f_107216_ *= f_172258_;
    f_107217_ *= f_172258_;
  }

  public void move(double dx, double dy, double dz) { setPos(x + dx, y + dy, z + dz); }

  public void setPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void remove() { removed = true; }
  public boolean isAlive() { return !removed; }
  public void setLifetime(int t) { f_107225_ = t; }
  public int getLifetime() { return f_107225_; }
  public void setColor(float r, float g, float b) { f_107227_ = r; f_107228_ = g; f_107229_ = b; }
  protected void setAlpha(float a) { f_107230_ = a; }
  /**
   * Ignores the factor in this stub; the game's Particle.scale also resizes the particle's
   * bounding box.
   */
  public Particle scale(float s) { return this; }
  public Particle setPower(float p) {
    f_107215_ *= p;
    f_107216_ = (f_107216_ - 0.1) * p + 0.1;
    f_107217_ *= p;
    return this;
  }
  /**
   * A fixed value here whatever the position; the game's version reads the level's light at the
   * particle's block.
   */
  protected int getLightColor(float partial) { return 15728880; }
  public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }

  // SRG names (1.20.1): the host calls these; they reach the Mojang-named ones unless overridden
  public void m_5989_() { tick(); }
  public boolean m_107276_() { return isAlive(); }
  protected int m_6355_(float partial) { return getLightColor(partial); }
  public ParticleRenderType m_7556_() { return getRenderType(); }
}
