// Stand-in for Minecraft's TextureSheetParticle (net.minecraft.client.particle): a quad particle with a sprite from its SpriteSet.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
  protected TextureAtlasSprite f_108321_;

  protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

  protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
    super(level, x, y, z, vx, vy, vz);
  }

  protected void setSprite(TextureAtlasSprite s) { f_108321_ = s; }
  public void pickSprite(SpriteSet set) { setSprite(set.get(f_107223_)); }
  public void setSpriteFromAge(SpriteSet set) { if (isAlive()) setSprite(set.get(f_107224_, f_107225_)); }

  // SRG names (1.20.1)
  public void m_108335_(SpriteSet set) { pickSprite(set); }
}
