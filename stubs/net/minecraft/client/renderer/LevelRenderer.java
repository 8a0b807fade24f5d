// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): renders nothing; light queries answer full bright.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class LevelRenderer {
  private final Minecraft minecraft;
  private PostChain entityEffect;

  public LevelRenderer(Minecraft mc) { this.minecraft = mc; }

  public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }

  public static void renderLineBox(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {}

  // Called by nothing in the headless client; kept for the mod's mixins (post chain call inside, as in the game).
  public void renderLevel(PoseStack pose, float partial, long finishNanos, boolean outline, Camera camera,
                          GameRenderer gameRenderer, LightTexture light, Matrix4f projection) {
    if (entityEffect != null) entityEffect.process(partial);
  }

  private void renderEntity(Entity e, double camX, double camY, double camZ, float partial, PoseStack pose,
                            MultiBufferSource buffers) {}

  public void allChanged() {}

  // SRG names (1.20.1)
  public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { return getLightColor(level, pos); }
  public static void m_109646_(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {
    renderLineBox(pose, vc, box, r, g, b, a);
  }
}
