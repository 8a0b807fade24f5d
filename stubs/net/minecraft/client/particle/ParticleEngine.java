// Stand-in for Minecraft's ParticleEngine (net.minecraft.client.particle): providers by particle type; particles are created and ticked, never drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
  private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
  private final List<Particle> particles = new ArrayList<>();

  public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
    providers.put(type, provider);
  }

  public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
    register(type, new ParticleProvider<T>() {
      public Particle createParticle(T o, net.minecraft.client.multiplayer.ClientLevel l, double x, double y, double z, double vx, double vy, double vz) {
        TextureSheetParticle p = sprite.createParticle(o, l, x, y, z, vx, vy, vz);
        if (p != null) p.pickSprite(new PlaceholderSprites());
        return p;
      }
    });
  }

  public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> reg) {
    // The game hands each registration the type's sprite set loaded from resources; here every
    // type shares one blank sprite.
    register(type, reg.create(new PlaceholderSprites()));
  }

  /** Launcher entry point: registers what Forge's RegisterParticleProvidersEvent collected (getSpriteSets()). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void registerAll(Map<ParticleType<?>, SpriteParticleRegistration<?>> spriteSets) {
    spriteSets.forEach((type, reg) -> register((ParticleType) type, (SpriteParticleRegistration) reg));
  }

  @SuppressWarnings("unchecked")
  public Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
    ParticleProvider<ParticleOptions> p = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
    Minecraft mc = Minecraft.getInstance();
    if (p == null || mc == null || mc.level == null) return null;
    Particle particle = p.m_6966_(options, mc.level, x, y, z, vx, vy, vz);
    if (particle != null) add(particle);
    return particle;
  }

  /**
   * Adds at once and without a limit; the game's engine queues new particles until its next tick
   * and caps each render type's count, dropping the oldest.
   */
  public void add(Particle p) { particles.add(p); }

  public void tick() {
    for (Particle p : new ArrayList<>(particles)) tickParticle(p);
    particles.removeIf(p -> !p.m_107276_());
  }

  private void tickParticle(Particle p) { p.m_5989_(); }

  /** The frame's particle pass: particles have no looks in the stand-in, so nothing is drawn. */
  public void render(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers,
                     net.minecraft.client.renderer.LightTexture light, net.minecraft.client.Camera camera, float partial,
                     net.minecraft.client.renderer.culling.Frustum frustum) {}

  public String countParticles() { return String.valueOf(particles.size()); }
  public void clearParticles() { particles.clear(); }

  // SRG names (1.20.1)
  public Particle m_107370_(ParticleOptions o, double x, double y, double z, double vx, double vy, double vz) {
    return createParticle(o, x, y, z, vx, vy, vz);
  }
  public String m_107403_() { return countParticles(); }

  @FunctionalInterface
  public interface SpriteParticleRegistration<T extends ParticleOptions> {
    ParticleProvider<T> create(SpriteSet sprites);
  }

  /** Sprites are blank placeholders (nothing is drawn). */
  static final class PlaceholderSprites implements SpriteSet {
    private final TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("minecraft", "missingno"));
    public TextureAtlasSprite get(int age, int lifetime) { return sprite; }
    public TextureAtlasSprite get(RandomSource r) { return sprite; }
  }
}
