// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): holds the main camera and runs the frame the host asks for
// after each client tick (pick, camera, viewport events, the level, the hand, the GUI, the open screen); nothing is rasterised;
// shader getters return null (no shaders loaded).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class GameRenderer {
  private final Minecraft minecraft;
  private final Camera mainCamera = new Camera();
  private final LightTexture lightTexture = new LightTexture();
  private PostChain postEffect;
  /** Where the (headless) pointer rests on the GUI; the host's console moves it. */
  public int mouseX, mouseY;
  private List<String> lastFrame = List.of();
  private String lastScreen;

  public GameRenderer(Minecraft mc) { this.minecraft = mc; }

  public Camera getMainCamera() { return mainCamera; }
  public LightTexture lightTexture() { return lightTexture; }
  public PostChain currentEffect() { return postEffect; }
  public void shutdownEffect() {
    if (postEffect != null) postEffect.close();
    postEffect = null;
  }
  public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16f; }

  /** One frame: the level (with a level and a player), then the GUI and the open screen; keeps the texts it drew. */
  public void render(float partial, long nanos, boolean renderLevel) {
    Font.takeDrawn();
    if (renderLevel && minecraft.level != null && minecraft.player != null) renderLevel(partial, nanos, new PoseStack());
    GuiGraphics g = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
    if (renderLevel && minecraft.level != null && minecraft.player != null && !minecraft.options.hideGui) {
      minecraft.gui.render(g, partial);
    }
    if (minecraft.screen != null) ForgeHooksClient.drawScreen(minecraft.screen, g, mouseX, mouseY, partial);
    g.flush();
    lastScreen = minecraft.screen == null ? null : minecraft.screen.getClass().getName();
    lastFrame = Font.takeDrawn();
  }

  /** Host hook: the texts the last frame drew, in draw order. */
  public List<String> lastFrame() { return lastFrame; }
  /** Host hook: the class of the screen open in the last frame, or null. */
  public String lastScreen() { return lastScreen; }

  public void renderLevel(float partial, long nanos, PoseStack pose) {
    pick(partial);
    Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
    CameraType type = minecraft.options.getCameraType();
    mainCamera.setup(minecraft.level, viewer, !type.isFirstPerson(), type.isMirrored(), partial);
    ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partial,
        mainCamera.getYRot(), mainCamera.getXRot(), 0f);
    MinecraftForge.EVENT_BUS.post(angles);
    mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
    pose.mulPose(Axis.ZP.rotationDegrees(angles.getRoll()));
    pose.mulPose(Axis.XP.rotationDegrees(mainCamera.getXRot()));
    pose.mulPose(Axis.YP.rotationDegrees(mainCamera.getYRot() + 180f));
    Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partial, true));
    bobHurt(pose, partial);
    minecraft.levelRenderer.renderLevel(pose, partial, nanos, false, mainCamera, this, lightTexture, projection);
    renderItemInHand(pose, mainCamera, partial);
  }

  public double getFov(Camera camera, float partial, boolean useConfigured) {
    double fov = useConfigured ? minecraft.options.fov().get() : 70.0;
    ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(this, camera, partial, fov, useConfigured);
    MinecraftForge.EVENT_BUS.post(event);
    return event.getFOV();
  }

  public Matrix4f getProjectionMatrix(double fov) {
    return new Matrix4f().perspective((float) Math.toRadians(fov),
        minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight(), 0.05f, getRenderDistance() * 4f);
  }

  private void renderItemInHand(PoseStack pose, Camera camera, float partial) {
    if (!minecraft.options.getCameraType().isFirstPerson() || camera.isDetached() || minecraft.options.hideGui
        || minecraft.player.isSpectator()) return;
    minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partial, new PoseStack(),
        minecraft.renderBuffers().bufferSource(), minecraft.player, LightTexture.FULL_BRIGHT);
  }

  /** What the crosshair points at: the nearest pickable entity within reach, else a miss at the reach's end. */
  public void pick(float partial) {
    Entity viewer = minecraft.getCameraEntity();
    if (viewer == null || minecraft.level == null || minecraft.gameMode == null) return;
    double reach = minecraft.gameMode.getPickRange();
    Vec3 eye = viewer.getEyePosition(partial);
    Vec3 view = viewer.getViewVector(1f);
    Vec3 end = eye.add(view.scale(reach));
    EntityHitResult hit = ProjectileUtil.getEntityHitResult(viewer, eye, end,
        viewer.getBoundingBox().expandTowards(view.scale(reach)).inflate(1.0), e -> !e.m_5833_() && e.m_6087_(),
        reach * reach);
    // Blocks: a plain ray march from the eye; the first block that is not air within reach, hit on the face crossed.
    BlockHitResult block = BlockHitResult.miss(end, Direction.getNearest(view.x, view.y, view.z), BlockPos.containing(end.x, end.y, end.z));
    BlockPos last = BlockPos.containing(eye.x, eye.y, eye.z);
    for (double d = 0; d <= reach; d += 0.05) {
      Vec3 at = eye.add(view.scale(d));
      BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
      if (!minecraft.level.getBlockState(pos).isAir()) {
        block = new BlockHitResult(at, Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ()), pos, false);
        break;
      }
      last = pos;
    }
    if (hit != null && block.getType() == BlockHitResult.Type.BLOCK
        && eye.distanceToSqr(hit.getLocation()) > eye.distanceToSqr(block.getLocation())) hit = null;
    minecraft.hitResult = minecraft.f_91077_ = hit != null ? hit : block;
    minecraft.crosshairPickEntity = minecraft.f_91076_ = hit != null ? hit.getEntity() : null;
  }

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
