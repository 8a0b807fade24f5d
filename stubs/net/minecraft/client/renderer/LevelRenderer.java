// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): renderLevel runs a frame's level pass (fog, Forge's
// RenderLevelStageEvent at each stage, each entity in view through its renderer, particles); nothing is rasterised; light
// queries answer full bright.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer {
  private final Minecraft minecraft;
  private PostChain entityEffect;
  private int ticks;

  public LevelRenderer(Minecraft mc) { this.minecraft = mc; }

  /**
   * Full bright for every position in this stub, unlike Minecraft, which packs the block and sky
   * light read from the level.
   */
  public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }

  /**
   * Empty body, unlike Minecraft, which emits the box's edges as line vertices into the consumer.
   */
  public static void renderLineBox(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {}

  public void tick() { ticks++; }

  public void renderLevel(PoseStack pose, float partial, long finishNanos, boolean outline, Camera camera,
                          GameRenderer gameRenderer, LightTexture light, Matrix4f projection) {
    Vec3 cam = camera.getPosition();
    // Sky, terrain, block entities and weather are never drawn in this stub; only fog setup, the
    // stage events, entities and particles run.
    Frustum frustum = new Frustum(pose.last().pose(), projection);
    frustum.prepare(cam.x, cam.y, cam.z);
    float far = gameRenderer.getRenderDistance();
    FogRenderer.setupColor(camera, partial, minecraft.level, minecraft.options.getEffectiveRenderDistance(), 0f);
    FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, far, false, partial);
    stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, partial, camera, frustum);
    FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, far, false, partial);
    stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, pose, projection, partial, camera, frustum);
    MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
    EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
    for (Entity e : minecraft.level.entitiesForRendering()) {
      // The camera's own entity shows only from outside; another local player never.
      if (e == camera.getEntity() && !camera.isDetached() || e instanceof LocalPlayer && e != camera.getEntity()) continue;
      if (!dispatcher.shouldRender(e, frustum, cam.x, cam.y, cam.z)) continue;
      renderEntity(e, cam.x, cam.y, cam.z, partial, pose, buffers);
    }
    buffers.endBatch();
    stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, projection, partial, camera, frustum);
    if (entityEffect != null) entityEffect.process(partial);
    stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS, pose, projection, partial, camera, frustum);
    minecraft.particleEngine.render(pose, buffers, light, camera, partial, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, projection, partial, camera, frustum);
    stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, partial, camera, frustum);
  }

  private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partial, Camera camera,
                     Frustum frustum) {
    MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, projection, ticks, partial, camera, frustum));
  }

  private void renderEntity(Entity e, double camX, double camY, double camZ, float partial, PoseStack pose,
                            MultiBufferSource buffers) {
    double x = Mth.lerp(partial, e.xOld, e.getX());
    double y = Mth.lerp(partial, e.yOld, e.getY());
    double z = Mth.lerp(partial, e.zOld, e.getZ());
    float yaw = Mth.lerp(partial, e.yRotO, e.getYRot());
    EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
    dispatcher.render(e, x - camX, y - camY, z - camZ, yaw, partial, pose, buffers, dispatcher.getPackedLightCoords(e, partial));
  }

  /**
   * Empty body, unlike Minecraft, which rebuilds every chunk section.
   */
  public void allChanged() {}

  // SRG names (1.20.1)
  public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { return getLightColor(level, pos); }
  public static void m_109646_(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {
    renderLineBox(pose, vc, box, r, g, b, a);
  }
}
