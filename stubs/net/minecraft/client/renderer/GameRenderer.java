// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): holds the main camera; renders nothing; shader getters return null (no shaders loaded).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
  private final Minecraft minecraft;
  private final Camera mainCamera = new Camera();
  private final LightTexture lightTexture = new LightTexture();
  private PostChain postEffect;

  public GameRenderer(Minecraft mc) { this.minecraft = mc; }

  public Camera getMainCamera() { return mainCamera; }
  public LightTexture lightTexture() { return lightTexture; }
  public PostChain currentEffect() { return postEffect; }
  public void shutdownEffect() {
    if (postEffect != null) postEffect.close();
    postEffect = null;
  }
  public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16f; }
  public void pick(float partial) {}
  private void bobHurt(PoseStack pose, float partial) {}

  public static ShaderInstance getPositionShader() { return null; }
  public static ShaderInstance getPositionColorShader() { return null; }
  public static ShaderInstance getPositionTexShader() { return null; }
  public static ShaderInstance getPositionTexColorShader() { return null; }
  public static ShaderInstance getPositionColorTexShader() { return null; }
  public static ShaderInstance getRendertypeEntityTranslucentShader() { return null; }

  // SRG names (1.20.1)
  public Camera m_109153_() { return getMainCamera(); }
  public static ShaderInstance m_172811_() { return getPositionColorShader(); }
  public static ShaderInstance m_172817_() { return getPositionTexShader(); }
}
