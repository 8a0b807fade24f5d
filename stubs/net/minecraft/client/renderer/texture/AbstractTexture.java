// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.renderer.texture): a texture with no GL id (0).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
  protected int id = -1;

  public int getId() { return 0; }
  public void bind() {}
  public void setFilter(boolean blur, boolean mipmap) {}
  public void releaseId() {}
  public void close() {}

  // SRG names (1.20.1)
  public int m_117963_() { return getId(); }
}
